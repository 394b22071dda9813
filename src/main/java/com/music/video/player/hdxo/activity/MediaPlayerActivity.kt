/*
 * Plays one media item in a PlayerFragment and serves as that fragment's PlayerListener for menu,
 * sharing, info, clipboard and ad requests. The current item comes from the launching intent and
 * can later be replaced from the options dialog. All later actions read that replacement. Headset
 * plug broadcasts and volume keys are passed to the fragment found in R.id.layout_container.
 * Registering the headset receiver in onCreate pairs with unregistering it in onDestroy. The
 * companion launcher starts the screen, may run PlayerOpenHook, and then broadcasts a stop-play
 * action.
 */
package com.music.video.player.hdxo.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.soltara.exoplayer.model.MediaItem
import com.soltara.exoplayer.ui.PlayerFragment
import com.soltara.exoplayer.ui.PlayerListener
import com.soltara.sdownloader.sql.DownloadStatus
import com.soltara.sdownloader.ui.frag.dialog.InfoDialog
import com.soltara.sdownloader.utils.ClipboardUtils
import com.soltara.sdownloader.utils.DownloadFlags
import com.soltara.sdownloader.utils.DownloadUtils
import com.btbapps.core.FullScreenAds
import com.music.video.player.hdxo.MyApplication
import com.music.video.player.hdxo.R
import com.music.video.player.hdxo.fragment.download.OptionsDialog
import com.music.video.player.hdxo.receiver.NoisyAudioStreamReceiver
import com.music.video.player.hdxo.utils.AppConfig
import com.music.video.player.hdxo.utils.DownloadRepository
import com.music.video.player.hdxo.utils.FileOpener
import hooks.PlayerOpenHook
import java.io.File

class MediaPlayerActivity : BaseActivity(), PlayerListener {
    /**
     * Other classes can read the item but not replace it; only this activity updates it, from the
     * intent and from the options dialog.
     */
    var mediaItem: MediaItem? = null
        private set
    /**
     * Kept after the dialog is shown so playing-state changes can be forwarded to it while it is
     * attached.
     */
    private var optionsDialog: OptionsDialog? = null
    private val headsetPlugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == AudioManager.ACTION_HEADSET_PLUG) {
                // Plug states 0 and 1 both make the same call, and any other value or a missing
                // extra (-1) is ignored.
                when (intent.getIntExtra("state", -1)) {
                    0 -> {
                        (supportFragmentManager.findFragmentById(R.id.layout_container) as? PlayerFragment)?.onHeadsetChanged()
                    }
                    1 -> {
                        (supportFragmentManager.findFragmentById(R.id.layout_container) as? PlayerFragment)?.onHeadsetChanged()
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_player)
        // May be null if the extra is absent; the fragment is still created with that null item.
        mediaItem = intent.getParcelableExtra(EXTRA_MEDIA_ITEM)
        showPlayerFragment(mediaItem)
        registerReceiver(headsetPlugReceiver, IntentFilter(AudioManager.ACTION_HEADSET_PLUG))
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, matching the registration done in onCreate.
        unregisterReceiver(headsetPlugReceiver)
        super.onDestroy()
    }

    private fun showPlayerFragment(mediaItem: MediaItem?) {
        // The second argument is whether the repository holds more than one entry, e.g. true for 2
        // entries and false for 0 or 1.
        val fragment = PlayerFragment.newInstance(mediaItem, DownloadRepository.count() > 1)
        fragment.setListener(this)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.layout_container, fragment)
            .commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Both volume keys are reported as handled even when no PlayerFragment is attached, so
            // the default key handling never runs for them.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                (supportFragmentManager.findFragmentById(R.id.layout_container) as? PlayerFragment)?.onVolumeKey()
                true
            }
            else -> {
                super.onKeyDown(keyCode, event)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after returning from the options dialog, so a landscape
        // layout is reapplied.
        refreshOrientation()
    }

    private fun refreshOrientation() {
        val player = supportFragmentManager.findFragmentById(R.id.layout_container)
        if (player is PlayerFragment) {
            // In portrait nothing is done; only landscape triggers a layout update.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                player.updateLayout()
            }
        }
    }

    override fun showMenu() {
        // Does nothing while DownloadFlags reports busy.
        if (DownloadFlags.isBusy()) return
        // Falls back to true when there is no fragment or player yet.
        val isPlaying = (supportFragmentManager.findFragmentById(R.id.layout_container) as? PlayerFragment)?.getPlayer()?.isPlaying ?: true
        // The first callback receives the chosen download entry and turns it into a MediaItem. The
        // second callback reruns the orientation check.
        optionsDialog = OptionsDialog.newInstance(isPlaying, {
            val newItem = MediaItem(
                it.title,
                it.path,
                it.uri,
                it.duration,
                isNotDownloaded = it.state != DownloadStatus.DOWNLOADED,
                isVideo = DownloadUtils.isVideoFile(it.fileName),
            )
            // Replaces the current item so later share, info and copy actions use the chosen entry
            // rather than the launch item.
            mediaItem = newItem
            (supportFragmentManager.findFragmentById(R.id.layout_container) as? PlayerFragment)?.setMediaItem(mediaItem)
        }, {
            refreshOrientation()
        })
        optionsDialog?.show(supportFragmentManager, OptionsDialog::class.java.simpleName)
    }

    override fun onPlayingChanged(isPlaying: Boolean) {
        // Skips the update when no dialog was created or it is no longer added.
        if (optionsDialog != null && optionsDialog!!.isAdded) {
            optionsDialog?.setPlaying(isPlaying)
        }
    }

    override fun showDownloadInfo() {
        val path = mediaItem?.path ?: return
        DownloadUtils.findByPath(path) {
            // An unknown path yields null, and then no dialog is shown.
            it ?: return@findByPath
            InfoDialog.newInstance(it).show(supportFragmentManager, InfoDialog::class.simpleName)
        }
    }

    override fun showAdIfNeeded() {
        if (!MyApplication.adsDisabled) {
            FullScreenAds.show(this)
        }
    }

    override fun shareMedia() {
        val mediaItem = mediaItem
        if (mediaItem != null) {
            // Items that are not downloaded, and video files, are shared by sending their uri as
            // plain text through a chooser. Downloaded non-video files are opened through
            // FileOpener instead.
            if (mediaItem.isNotDownloaded || mediaItem.isVideo) {
                val intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, mediaItem.uri)
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                startActivity(Intent.createChooser(intent, null))
            } else {
                // A null path makes this a no-op.
                mediaItem.path?.let { FileOpener.open(File(it), this) }
            }
        }
    }

    override fun copyToClipboard() {
        val paths = DownloadRepository.all().map { it -> it.path }
        // The index in all() is reused with the indexed get, so both must list entries in the same
        // order. Example: paths [a, b, c] with the current path b gives position 1, and the url of
        // DownloadRepository[1] is copied.
        val position = paths.indexOf(mediaItem?.path)
        if (position != -1) {
            val download = DownloadRepository[position]
            ClipboardUtils.copy(this, download.url)
            Toast.makeText(this, getString(R.string.copy_successful), Toast.LENGTH_SHORT).show()
        }
    }

    companion object Launcher {
        const val EXTRA_MEDIA_ITEM = "media_item"

        @JvmStatic
        fun launch(context: Context, mediaItem: MediaItem) {
            val intent = Intent(context, MediaPlayerActivity::class.java)
            // MediaItem is put as a parcelable extra, read back with getParcelableExtra in
            // onCreate.
            intent.putExtra(EXTRA_MEDIA_ITEM, mediaItem)
            context.startActivity(intent)
            // Runs the hook unless AppConfig disables it.
            if (!AppConfig.playerOpenHookDisabled) {
                PlayerOpenHook.onPlayerOpened(context)
            }
            // The stop-play broadcast is sent after startActivity returns. startActivity does not
            // wait for the new screen to open.
            val stopPlayIntent = Intent()
            stopPlayIntent.action = NoisyAudioStreamReceiver.ACTION_STOP_PLAY
            context.sendBroadcast(stopPlayIntent)
        }
    }

    override fun onBackPressed() {
        if (!MyApplication.adsDisabled) {
            // Shows the full-screen ad before super.onBackPressed performs the usual back
            // handling.
            FullScreenAds.show(this)
        }
        super.onBackPressed()
    }
}
