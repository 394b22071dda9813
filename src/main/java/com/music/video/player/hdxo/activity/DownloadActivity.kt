/*
 * Hosts the downloader screen and serves as the DownloaderHost that downloader fragments call back
 * into for navigation, ads and opening files. onCreate attaches to DownloadHelper, registers for
 * EventBus, restarts the download service when it is not found among running services, and shows
 * DownloadFragment. Download events fill a shared progress map keyed by save path, which onDestroy
 * clears. Pressing back on DownloadFragment finishes the activity, returning RESULT_OK only when
 * exitPending was set.
 */
package com.music.video.player.hdxo.activity

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.soltara.sdownloader.DownloadManagerService
import com.soltara.sdownloader.ui.frag.DownloaderHost
import com.soltara.sdownloader.utils.DownloadHelper
import com.soltara.sdownloader.utils.DownloaderUtils
import com.facebook.shimmer.ShimmerFrameLayout
import com.music.video.player.hdxo.MyApplication
import com.music.video.player.hdxo.R
import com.music.video.player.hdxo.fragment.download.DownloadFragment
import com.music.video.player.hdxo.fragment.download.DownloadOptionsFragment
import com.music.video.player.hdxo.service.MyDownloadService
import com.music.video.player.hdxo.utils.FileOpener
import java.io.File
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadActivity : BaseActivity(), DownloaderHost {

    companion object {
        /**
         * Shared by all instances, so any instance's onDestroy clears it. Maps a save path to the
         * latest event code.
         */
        val progressMap = HashMap<String, Int>()
        /**
         * A one-shot flag consumed by onBackPressed.
         */
        val exitPending = AtomicBoolean(false)
    }

    /**
     * Matches running services by class name. Any exception counts as not running, which makes
     * onCreate restart the service.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val list = am.getRunningServices(Integer.MAX_VALUE)
            for (item in list) {
                if (serviceClass.name == item.service.className) {
                    return true
                }
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    @SuppressLint("CommitTransaction")
    override fun replaceContainerFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (addToBackStack) {
            // Animations apply only when addToBackStack is true. The transaction is pushed to the
            // back stack either way, tagged with the fragment's simple class name.
            transaction.setCustomAnimations(
                R.anim.ac_open_enter,
                R.anim.ac_open_exit,
                R.anim.ac_close_enter,
                R.anim.ac_close_exit
            )
        }
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(fragment.javaClass.simpleName)
        transaction.commitAllowingStateLoss()
    }

    override fun showDownloadOptions(addToBackStack: Boolean) {
        // Nothing is shown when DownloaderUtils.shouldSkip() returns true.
        if (DownloaderUtils.shouldSkip()) return
        // Always adds with back stack, so the options fragment sits above the current one and back
        // pops it.
        addContainerFragment(DownloadOptionsFragment.newInstance(addToBackStack, this), true)
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is DownloadFragment) {
            // compareAndSet checks and clears in one step. With the flag true, this press returns
            // RESULT_OK and resets it to false, so a later press just finishes.
            if (exitPending.compareAndSet(true, false)) {
                setResult(RESULT_OK, Intent())
                finish()
                overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit)
            } else {
                finish()
                overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit)
            }
        } else {
            // Other fragments, such as added options, are popped by default back handling.
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)

        DownloadHelper.attach(this)
        // Registration must precede events reaching onMessageEvent. It is undone in onDestroy
        // before super.
        EventBus.getDefault().register(this)
        if (!isServiceRunning(MyDownloadService::class.java)) {
            DownloadHelper.restartService()
        }

        val downloadFragment = DownloadFragment.newInstance(this)
        // Plain commit is used here, since onCreate runs before state is saved.
        supportFragmentManager.beginTransaction().replace(R.id.container, downloadFragment).commit()

        events.ScreenEvents.onCreated()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        progressMap.clear()
        super.onDestroy()
    }

    override fun addContainerFragment(frag: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (addToBackStack) {
            transaction.setCustomAnimations(
                R.anim.ac_open_enter,
                R.anim.ac_open_exit,
                R.anim.ac_close_enter,
                R.anim.ac_close_exit
            )
        }
        // Adds rather than replaces, keeping the fragment beneath alive.
        transaction.add(R.id.container, frag)
        transaction.addToBackStack(frag.javaClass.simpleName)
        transaction.commitAllowingStateLoss()
    }

    override fun openFile(file: File) {
        FileOpener.open(file, this)
    }

    override fun showAds(fragment: Fragment, viewAds: FrameLayout, shimmer: ShimmerFrameLayout) {
        MyApplication.showNativeAd(fragment, viewAds, shimmer)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DownloadManagerService.DownloadEvent) {
        // Runs on the main thread. A later event for the same path overwrites the earlier code.
        progressMap[event.pathSave] = event.code
    }

}
