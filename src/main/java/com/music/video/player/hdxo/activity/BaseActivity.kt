/*
 * Wraps the attached base context with LocaleWrapper while keeping the unwrapped context for
 * getOriginContext, and records in an atomic flag whether the activity is between onResume and
 * onPause. It also gives subclasses a lazily created main-looper Handler and a fragment-replace
 * helper.
 */
package com.music.video.player.hdxo.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.btbapps.core.activity.BActivity
import com.music.video.player.hdxo.utils.LocaleWrapper
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseActivity : BActivity() {
    /**
     * Set true after super.onResume and false before super.onPause.
     */
    var resumed: AtomicBoolean = AtomicBoolean(false)

    // Falls back to this activity until a base context has been attached.
    fun getOriginContext(): Context {
        return if (::originContext.isInitialized) originContext else this
    }

    private lateinit var originContext: Context

    protected val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    override fun attachBaseContext(newBase: Context?) {
        // With a null newBase, super.attachBaseContext is skipped and originContext stays
        // uninitialized.
        newBase?.let {
            originContext = it
            super.attachBaseContext(LocaleWrapper.wrap(it))
        }
    }

    override fun onPause() {
        resumed.set(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed.set(true)
    }

    @SuppressLint("CommitTransaction")
    open fun replaceFragment(
        fragment: Fragment,
        containerViewId: Int,
        backStackTag: String? = null,
    ) {
        val transaction = supportFragmentManager.beginTransaction()
        if (backStackTag != null) {
            transaction.addToBackStack(backStackTag)
        }
        // commitAllowingStateLoss does not throw after state is saved, but the change can be lost
        // on restore.
        transaction.replace(containerViewId, fragment)
            .commitAllowingStateLoss()
    }
}
