/*
 * Builds the now-playing panel once its view exists. initViews finds the views, routes all six
 * buttons to the single onClick dispatcher, fills cover art and like state from the shared
 * PlayerState, then starts the native ad load. Favorites are kept as one comma-terminated id
 * string in shared preferences. updateCurrentSong and updateLikeButton read that string, and
 * toggleFavorite rewrites it. Several handlers cast the host activity to MainActivity for ads, the
 * audio session, the panel and change notices. Playlist choices come back through the
 * PlaylistDialog listener methods, which write through MediaQueries and then notify the activity.
 */
package com.music.video.player.hdxo.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bsoft.core.NativeAdLoader;
import com.bsoft.core.StoreUtils;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.media.AppLog;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.DialogUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.media.ToastUtil;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.view.CircleImageView;

/**
 * Screen for the track now playing: cover art, like state, volume, equalizer, share, playlist add
 * and a native ad. It reads the current track from PlayerState and refuses to act when
 * PlayerState.currentIndex falls outside PlayerState.songs.
 */
public class PlaybackFragment extends Fragment implements View.OnClickListener, PlaylistDialog.PlaylistListener {
    /**
     * Container the native ad is inflated into; it is set to null again in onDestroyView.
     */
    private FrameLayout nativeAdHolder;
    private ImageView likeButton;
    /**
     * Holds the favorites string under "pref_list_favorites"; it is fetched in onCreate so it
     * already exists when onViewCreated reaches updateCurrentSong.
     */
    private SharedPreferences favoritesPrefs;
    private CircleImageView songThumb;
    /**
     * Background that spins with rotateAnimation; setRotating starts and clears the spin.
     */
    private View songBackground;
    private Animation rotateAnimation;
    /**
     * Placeholder icon that two code paths change: a found cover makes it INVISIBLE, a loaded ad
     * makes it GONE, and a failed ad load shows it again.
     */
    private View musicIcon;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favoritesPrefs = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /*init all controllers of view - set listeners of click events*/
    private void initViews(View mainView) {

        nativeAdHolder = mainView.findViewById(R.id.native_ad_holder);
        songThumb = mainView.findViewById(R.id.song_thumb);
        // Loaded once here and reused by every later setRotating call.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        songBackground = mainView.findViewById(R.id.song_background);
        musicIcon = mainView.findViewById(R.id.ic_music);

        likeButton = mainView.findViewById(R.id.btn_like);
        likeButton.setOnClickListener(this);

        View eqButton = mainView.findViewById(R.id.btn_equalizer);
        eqButton.setOnClickListener(this);

        View volumeButton = mainView.findViewById(R.id.btn_volume);
        volumeButton.setOnClickListener(this);

        View addPlaylistBtn = mainView.findViewById(R.id.btn_add_to_playlist);
        addPlaylistBtn.setOnClickListener(this);

        View shareButton = mainView.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);

        View removeAds = mainView.findViewById(R.id.btn_remove_ads);
        removeAds.setOnClickListener(this);

        // Runs only after every lookup above, since it writes to songThumb, musicIcon and
        // likeButton; the ad load comes last, and its callbacks may change musicIcon again later.
        updateCurrentSong();
        loadNativeAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isPaused true clears the spin and false restarts it, so the background turns only while
        // playback is not paused.
        setRotating(PlayerState.isPaused);
    }

    /*update current song information*/
    private void updateCurrentSong() {
        // The three tests together keep the get() call in range; if the index is out of range,
        // nothing on screen changes.
        if (PlayerState.currentIndex >= 0 && PlayerState.songs.size() > 0
                && PlayerState.currentIndex < PlayerState.songs.size()) {
            SongItem currentSongItem = PlayerState.songs.get(PlayerState.currentIndex);
            long albumId = currentSongItem.getAlbumId();
            // Cleared first so no earlier cover stays in the view whatever the load returns.
            songThumb.setImageBitmap(null);
            // Loads the art synchronously on the calling thread, keyed by the album art URI
            // string; null means no art, and the else branch then hides the thumbnail but leaves
            // musicIcon as it was.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaQueries.getAlbumArtUri(albumId).toString());
            if (bitmap != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(bitmap);
            } else {
                songThumb.setVisibility(View.GONE);
            }

            String favoriteList = favoritesPrefs.getString("pref_list_favorites", "");
            // The match is on ",id," so that an id inside a longer id does not count. The button
            // is only ever switched on here, never reset.
            if (!TextUtils.isEmpty(favoriteList) && ("," + favoriteList).contains("," + currentSongItem.getId() + ",")) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            }
        }
    }

    /**
     * Applies the same show or hide rule as updateCurrentSong to a bitmap passed in by the caller;
     * any exception is caught and printed, so a call made before initViews, while songThumb is
     * still null, leaves the screen as it is.
     */
    void setThumbnail(Bitmap bitmap, String title) {
        try {
            songThumb.setImageBitmap(null);
            if (bitmap != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(bitmap);
            } else {
                songThumb.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadNativeAd() {
        // Binds the loader to nativeAdHolder with the ad layout and unit id from resources;
        // requireContext throws if the fragment is not attached.
        NativeAdLoader nativeAd = new NativeAdLoader.Builder(requireContext())
                .setAdContainer(nativeAdHolder)
                .setLayoutId(R.layout.layout_ad_native)
                .setAdUnitId(getString(R.string.native_ad_id))
                .build();

        // The callbacks only toggle musicIcon: hidden once an ad shows, visible again when loading
        // fails.
        nativeAd.setAdListener(new NativeAdLoader.AdListener() {
            @Override
            public void onAdLoaded() {
                musicIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailed(int errorCode) {
                musicIcon.setVisibility(View.VISIBLE);
            }
        });
        nativeAd.load();
    }

    /**
     * The null check covers a call made before initViews has set songBackground; paused stops the
     * spin, otherwise the rotate animation starts again from its beginning.
     */
    void setRotating(boolean paused) {
        if (songBackground != null)
            if (paused) songBackground.clearAnimation();
            else songBackground.startAnimation(rotateAnimation);
    }

    @Override
    public void onClick(View v) {
        // Picks the action by view id for the six buttons registered in initViews.
        switch (v.getId()) {
            // equalizer button is clicked
            case R.id.btn_equalizer:
                openEqualizer();
                break;
            // like button is clicked
            case R.id.btn_like:
                toggleFavorite();
                break;
            // remove ad
            case R.id.btn_remove_ads:
                StoreUtils.openStore(requireActivity(), "com.music.video.player.hdxo.pro");
                break;
            // share button is clicked
            case R.id.btn_share:
                // Same bounds check as updateCurrentSong; out of range, the share click does
                // nothing.
                if (PlayerState.currentIndex >= 0 && PlayerState.songs.size() > 0
                        && PlayerState.currentIndex < PlayerState.songs.size())
                    AppUtils.shareFile(getActivity(), PlayerState.songs.get(PlayerState.currentIndex).getPath());
                break;
            // volume button is clicked
            case R.id.btn_volume:
                showVolumeDialog();
                // Shows the full-screen ad when the millisecond clock is even, so on roughly one
                // click in two; the volume dialog is shown first either way.
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showFullAd();
                }
                break;
            // add to play list button is clicked
            case R.id.btn_add_to_playlist:
                if (PlayerState.currentIndex >= 0 && PlayerState.songs.size() > 0
                        && PlayerState.currentIndex < PlayerState.songs.size()) {
                    // The dialog gets this fragment as its PlaylistListener, so its result comes
                    // back through onPlaylistSelected or onPlaylistCreated below.
                    PlaylistDialog.newInstance(PlayerState.songs.get(PlayerState.currentIndex).getId(), this)
                            .show(requireActivity().getSupportFragmentManager(), null);
                }
                break;
            default:
                break;
        }
    }

    /*show Volume seekbar dialog with animation*/
    private void showVolumeDialog() {
        // Reads the music stream range once; the bar runs 0..maxVolume, so one bar unit equals one
        // volume step.
        AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);
        SeekBar seekBarVol = dialogView.findViewById(R.id.seek_bar_volume);
        seekBarVol.setMax(maxVolume);
        seekBarVol.setProgress(currentVolume);
        seekBarVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Value the stream was last moved to, starting at the volume read when the dialog
            // opened.
            int lastVolume = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moves the stream by single raise or lower steps, one per unit of difference:
                // from 5 to 8 it raises three times, from 8 to 6 it lowers twice, and equal values
                // loop zero times; FLAG_REMOVE_SOUND_AND_VIBRATE keeps each step silent.
                if (progress > lastVolume) {
                    for (int i = 0; i < progress - lastVolume; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastVolume - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }

                }
                lastVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        View upButton = dialogView.findViewById(R.id.btn_volume_up);
        // The buttons only move the bar; setProgress fires onProgressChanged above, which then
        // changes the stream, so the buttons and dragging share one adjustment rule.
        upButton.setOnClickListener(v -> stepVolumeUp(seekBarVol, maxVolume, v));

        View downButton = dialogView.findViewById(R.id.btn_volume_down);
        downButton.setOnClickListener(v -> stepVolumeDown(seekBarVol, v));

        Dialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(dialogView)
                .create();

        // getWindow can return null, so the animation style is set only when a window exists, and
        // before show().
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Stops at maxVolume, so a click at full volume changes nothing.
     */
    private static void stepVolumeUp(SeekBar volumeBar, int maxVolume, View v) {
        int progress = volumeBar.getProgress();
        if (progress < maxVolume) {
            progress++;
            volumeBar.setProgress(progress);
        }
    }

    /**
     * Stops at 0, so a click at silence leaves the bar unchanged.
     */
    private static void stepVolumeDown(SeekBar volumeBar, View v) {
        int progress = volumeBar.getProgress();
        if (progress > 0) {
            progress--;
            volumeBar.setProgress(progress);
        }
    }

    private void openEqualizer() {
        try {
            // Asks the system for an audio effect panel bound to the player's audio session, which
            // MainActivity supplies.
            Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            eqIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MainActivity) requireActivity()).getAudioSessionId());
            startActivityForResult(eqIntent, 666);
        } catch (ActivityNotFoundException e) {
            AppLog.errorLog(e.toString());
            if (PlayerState.useInAppEqualizer) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).collapsePanel();
                }
            } else {
                ToastUtil.showToast(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * toggle from "LIKE" to "UNlike" state in the playback screen
     */
    private void toggleFavorite() {
        // Favorites live in one string of ids, each followed by a comma, such as "12,40,". The
        // match is on ",id," so that "4," matches neither "40," nor "14,".
        if (PlayerState.songs.size() > PlayerState.currentIndex && PlayerState.currentIndex >= 0) {
            // Stays true for an empty list and for an append; it turns false only when the id is
            // removed.
            boolean favoriteChange = true;
            String newFavoriteId = PlayerState.songs.get(PlayerState.currentIndex).getId() + ",";
            String oldFavoriteId = favoritesPrefs.getString("pref_list_favorites", "");

            if (!"".equals(oldFavoriteId)) {
                // With "12,40," and id 40, ",12,40," contains ",40,", the replace gives ",12," and
                // substring(1) drops the added comma, so "12," is saved; replace removes every
                // copy of the id. With no match, id 7 is appended, giving "12,40,7,".
                if (("," + oldFavoriteId).contains("," + newFavoriteId)) {
                    newFavoriteId = ("," + oldFavoriteId).replace("," + newFavoriteId, ",").substring(1);
                    favoriteChange = false;
                } else {
                    newFavoriteId = oldFavoriteId + newFavoriteId;
                }
            }
            // The icon is set from the new state directly rather than by reading preferences
            // again.
            if (favoriteChange) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
            // Saves asynchronously, then tells the activity the favorites changed so other views
            // can refresh.
            favoritesPrefs.edit().putString("pref_list_favorites", newFavoriteId).apply();
            ((MainActivity) requireActivity()).onFavoritesChanged();
        }
    }


    /**
     * Sets the icon either way from the saved string, and shows the plain icon for an out-of-range
     * index; likeButton can still be null before the view exists.
     */
    void updateLikeButton() {
        if (PlayerState.currentIndex >= 0 && PlayerState.currentIndex < PlayerState.songs.size()) {
            String newFavoriteId = PlayerState.songs.get(PlayerState.currentIndex).getId() + ",";
            String oldFavoriteId = favoritesPrefs.getString("pref_list_favorites", "");
            if (likeButton != null) {
                // ",id," is matched without an empty-string check, since "," contains no ",id,".
                if (("," + oldFavoriteId).contains("," + newFavoriteId)) {
                    likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                } else {
                    likeButton.setImageResource(R.drawable.ic_btn_like);
                }
            }
        } else {
            if (likeButton != null) likeButton.setImageResource(R.drawable.ic_btn_like);
        }
    }

    /**
     * asks whether the existing playlist should be overwritten
     */
    @Override
    public void onPlaylistSelected(long playlistId, String playlistName, long songId) {
        // Nothing changes unless the user confirms; only then does overwritePlaylist run.
        DialogUtils.showConfirmCancelDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), () -> overwritePlaylist(playlistId, playlistName, songId));
    }

    private void overwritePlaylist(long playlistId, String playlistName, long songId) {
        // The playlist is cleared before the add, so the song goes into the emptied list; the
        // activity is told about the change afterwards.
        MediaQueries.clearPlaylist(getActivity(), playlistId);
        MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }

    /**
     * add the selected song to this playlist
     */
    @Override
    public void onPlaylistCreated(String playlistName, long songId) {
        // The chance of an ad applies only when the add reports success; the activity is told
        // playlists changed either way.
        if (MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId)) {
            if (System.currentTimeMillis() % 2 == 0) {
                ((MainActivity) requireActivity()).showFullAd();
            }
        }
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }

    @Override
    public void onDestroyView() {
        // Drops the ad container reference before the view hierarchy is torn down, so the fragment
        // does not keep the destroyed view.
        nativeAdHolder = null;
        super.onDestroyView();
    }
}
