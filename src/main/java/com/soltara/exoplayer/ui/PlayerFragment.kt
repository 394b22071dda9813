/*
 * Keeps one ExoPlayer only while the view exists: onViewCreated builds it and attaches it to the
 * StyledPlayerView, and onDestroyView releases it. The item comes from the arguments in onCreate,
 * and setMediaItem replaces it later. Both go through play, which does nothing while there is no
 * player. Player events and button taps go out through the PlayerListener. The activity calls
 * updateLayout, onHeadsetChanged and onVolumeKey.
 */
package com.soltara.exoplayer.ui

import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.music.video.player.hdxo.R
import com.soltara.exoplayer.model.MediaItem
import java.io.File
import com.google.android.exoplayer2.MediaItem as ExoMediaItem

/**
 * Plays one MediaItem with ExoPlayer: the downloaded file at its path, or, for an item that is not
 * downloaded (isNotDownloaded), its uri. Below the player a row of buttons calls the listener:
 * the playlist menu (only with a playlist), info, share and copy link.
 */
class PlayerFragment : Fragment() {
    /**
     * Set by setListener, or in onAttach from the host context. Every call on it is null-safe, so
     * with no listener the events are simply dropped.
     */
    private var listener: PlayerListener? = null
    private var player: ExoPlayer? = null
    private var playerView: StyledPlayerView? = null
    private var titleView: TextView? = null
    private var mediaItem: MediaItem? = null

    fun setListener(listener: PlayerListener) {
        this.listener = listener
    }

    fun getPlayer(): ExoPlayer? = player

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener already given through setListener wins. A context that does not implement
        // PlayerListener leaves this null.
        if (listener == null) listener = context as? PlayerListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when the fragment has no arguments, so it has to be made through
        // newInstance. A null item is stored as null, and play skips it.
        mediaItem = requireArguments().getParcelable(ARG_ITEM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playerView = view.findViewById(R.id.player_view)
        titleView = view.findViewById(R.id.player_title)
        val menuButton = view.findViewById<View>(R.id.btn_player_menu)
        // GONE also removes the button's space from the row when there is no playlist.
        menuButton.visibility = if (requireArguments().getBoolean(ARG_HAS_PLAYLIST)) View.VISIBLE else View.GONE
        menuButton.setOnClickListener { listener?.showMenu() }
        view.findViewById<View>(R.id.btn_player_info).setOnClickListener { listener?.showDownloadInfo() }
        view.findViewById<View>(R.id.btn_player_share).setOnClickListener { listener?.shareMedia() }
        view.findViewById<View>(R.id.btn_player_copy_link).setOnClickListener { listener?.copyToClipboard() }

        // A new player is built each time the view is created and released in onDestroyView, so a
        // recreated view starts the item again from the beginning.
        val exoPlayer = ExoPlayer.Builder(requireContext()).build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                listener?.onPlayingChanged(isPlaying)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Fires each time playback reaches STATE_ENDED, so every item that plays to its
                // end asks for an ad once.
                if (playbackState == Player.STATE_ENDED) listener?.showAdIfNeeded()
            }
        })
        player = exoPlayer
        playerView?.player = exoPlayer
        // Plays the item read in onCreate, or the one given to setMediaItem if that call came
        // before the view existed.
        play(mediaItem)
    }

    override fun onPause() {
        // Keeps the player, its item and its position; only playWhenReady is turned off.
        player?.pause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The view is detached before the player is released, so the view never holds a released
        // player. Nulling the fields makes play and onHeadsetChanged do nothing until a new view
        // exists.
        playerView?.player = null
        player?.release()
        player = null
        playerView = null
        titleView = null
        super.onDestroyView()
    }

    /** Plays item in place of the current one. */
    fun setMediaItem(item: MediaItem?) {
        // The item is stored before play, so a view created later still plays it. The arguments
        // are not changed, so a fragment recreated from them goes back to the argument item.
        mediaItem = item
        play(item)
    }

    /** Full screen in landscape: the system bars are hidden; portrait shows them again. */
    fun updateLayout() {
        // Returns when the fragment is not attached to an activity.
        val window = activity?.window ?: return
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // With this behavior, a swipe from the screen edge shows the bars for a moment, and
            // they hide again on their own.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /** Plugging or unplugging a headset pauses, so sound never jumps to the speaker. */
    fun onHeadsetChanged() {
        player?.pause()
    }

    /**
     * The activity keeps the volume keys from the system; this shows the media volume panel so the
     * user can set it there.
     */
    fun onVolumeKey() {
        // Returns when the fragment has no context (detached) or the service is not an
        // AudioManager.
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // ADJUST_SAME leaves the volume unchanged, so the only effect is FLAG_SHOW_UI showing the
        // panel.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
    }

    private fun play(item: MediaItem?) {
        val exoPlayer = player ?: return
        item ?: return
        titleView?.text = item.title
        val path = item.path
        // A downloaded item with a non-empty path plays from a file uri, for example
        // "/sdcard/a.mp4". An item marked not downloaded, or one with a null or empty path, plays
        // from its uri instead.
        val source = if (!item.isNotDownloaded && !path.isNullOrEmpty()) Uri.fromFile(File(path)) else Uri.parse(item.uri ?: "")
        // setMediaItem replaces whatever the player had. prepare and playWhenReady then start
        // playback as soon as enough is buffered.
        exoPlayer.setMediaItem(ExoMediaItem.fromUri(source))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    companion object {
        private const val ARG_ITEM = "arg_item"
        private const val ARG_HAS_PLAYLIST = "arg_has_playlist"

        /**
         * A null item is allowed: nothing plays until setMediaItem supplies one.
         */
        fun newInstance(item: MediaItem?, hasPlaylist: Boolean): PlayerFragment {
            val fragment = PlayerFragment()
            fragment.arguments = Bundle().apply {
                putParcelable(ARG_ITEM, item)
                putBoolean(ARG_HAS_PLAYLIST, hasPlaylist)
            }
            return fragment
        }
    }
}
