/*
 * Shows TutorialFragment in container_view and blocks back presses through a BackCallback tied to
 * this activity's lifecycle.
 */
package com.music.video.player.hdxo.activity

import android.os.Bundle
import com.music.video.player.hdxo.R
import com.music.video.player.hdxo.databinding.ActivityTutorialBinding
import com.music.video.player.hdxo.fragment.TutorialFragment

class TutorialActivity : BaseActivity() {
    lateinit var binding: ActivityTutorialBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTutorialBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The callback is enabled and does nothing, so back never leaves this screen while the
        // activity is started.
        onBackPressedDispatcher.addCallback(this, BackCallback())
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_view, TutorialFragment())
            .commitAllowingStateLoss()
    }
}
