/*
 * Runs the main player screen: a three-page ViewPager holding a visualizer, an album-art page and
 * a song list, plus a small bar of controls and a full player that are cross-faded as the sliding
 * panel moves. Song, pause, shuffle and repeat state is read from and written to the static fields
 * of PlayerState. Commands reach PlaybackService through PlaybackCommands, service start intents
 * or numbered messages on PlaybackService.messageHandler. Shuffle and repeat choices are saved to
 * SharedPreferences, and home-screen widgets are then told to redraw. Child pages are looked up by
 * the tags FragmentPagerAdapter gives them, so any of them may be absent and every call to one is
 * null-checked.
 */
package com.music.video.player.hdxo.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.playback.PlaybackCommands;
import com.music.video.player.hdxo.receiver.MusicWidgetProvider;
import com.music.video.player.hdxo.service.PlaybackService;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.DialogUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.view.CircleImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import me.relex.circleindicator.CircleIndicator;

/**
 * PlaySongFragment - Main player screen with a three-page pager and playback controls
 */
public class PlaySongFragment extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Argument key read in onCreate that decides whether the full player is shown from the start
     * instead of the mini controls.
     */
    private static final String PANEL_EXPANDED_KEY = "panelExpanded";
    private static final int PAGE_COUNT = 3;
    /**
     * These page constants are both the pager positions used by PlayPagerAdapter and the suffixes
     * of the child fragment tags looked up by the accessor methods below, so they must stay 0, 1
     * and 2 in that order.
     */
    private static final int PAGE_VISUALIZER = 0;
    private static final int PAGE_SONG = 1;
    private static final int PAGE_QUEUE = 2;

    private ImageView playPauseButton;
    private ImageView playbackPlayPauseButton;
    private TextView songTitle;
    private TextView playbackSongTitle;
    private TextView songArtist;
    private TextView playbackSongArtist;
    private CircleImageView playbackThumbnail;
    private View playbackControlsLayout;
    private View playSongLayout;
    private View songBackground;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private SeekBar seekBar;
    private TextView currentDurationText;
    private TextView durationText;
    private ProgressBar progressBar;

    private Animation rotateAnimation;
    /**
     * Copied from the arguments in onCreate and applied once in bindViews; false when the fragment
     * was built with newInstance.
     */
    private boolean expandedOnStart = false;
    /**
     * Total length from the last updateProgress call, used to turn seek bar positions back into
     * times; it stays 0 until the first update arrives.
     */
    private long duration = 0;
    private SharedPreferences prefs;

    public static PlaySongFragment newInstance() {
        return new PlaySongFragment();
    }

    /**
     * Stores the flag in the argument Bundle, so it is still available when the fragment is
     * recreated and onCreate runs again.
     */
    public static PlaySongFragment newExpandedInstance(boolean expanded) {
        Bundle args = new Bundle();
        args.putBoolean(PANEL_EXPANDED_KEY, expanded);
        PlaySongFragment fragment = new PlaySongFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            expandedOnStart = getArguments().getBoolean(PANEL_EXPANDED_KEY);
        }
        // Loaded in onCreate because toggleRepeat and toggleShuffle write to it on every click.
        prefs = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        bindViews(rootView);
    }

    /**
     * Wires up every view, and its order matters: rotateAnimation must be loaded before
     * refreshCurrentSong, because updatePlayPauseIcons starts that animation on songBackground.
     */
    private void bindViews(View rootView) {
        // ViewPager with 3 tabs
        ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        // The child fragment manager owns the three pages, which is why the accessors search
        // getChildFragmentManager for their tags.
        PlayPagerAdapter pagerAdapter = new PlayPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        CircleIndicator pageIndicator = rootView.findViewById(R.id.circle_page_indicator);
        pageIndicator.setViewPager(viewPager);

        // Start on song page
        viewPager.setCurrentItem(PAGE_SONG);

        // Find views
        playPauseButton = rootView.findViewById(R.id.iv_play_pause);
        playbackPlayPauseButton = rootView.findViewById(R.id.iv_play_pause_playback);

        songTitle = rootView.findViewById(R.id.song_title);
        playbackSongTitle = rootView.findViewById(R.id.playback_song_title);

        songArtist = rootView.findViewById(R.id.song_artist);
        playbackSongArtist = rootView.findViewById(R.id.playback_song_artist);

        playbackThumbnail = rootView.findViewById(R.id.playback_song_thumbnail);
        playbackControlsLayout = rootView.findViewById(R.id.playback_controls_layout);
        playSongLayout = rootView.findViewById(R.id.play_song_layout);
        songBackground = rootView.findViewById(R.id.song_background);
        progressBar = rootView.findViewById(R.id.song_progress_normal);

        shuffleButton = rootView.findViewById(R.id.iv_shuffle);
        repeatButton = rootView.findViewById(R.id.iv_repeat);

        seekBar = rootView.findViewById(R.id.seek_bar_duration);
        currentDurationText = rootView.findViewById(R.id.text_current_duration);
        durationText = rootView.findViewById(R.id.text_duration);

        // Selecting the title view lets it run as a marquee when its layout enables that.
        playbackSongTitle.setSelected(true);
        seekBar.setOnSeekBarChangeListener(this);

        // Click listeners
        rootView.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        rootView.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_timer).setOnClickListener(this);
        rootView.findViewById(R.id.btn_next_song).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        rootView.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        rootView.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        rootView.findViewById(R.id.btn_repeat).setOnClickListener(this);
        rootView.findViewById(R.id.ll_playback_control).setOnClickListener(this);

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        // Fills titles, art and icons from PlayerState before the panel state is applied.
        refreshCurrentSong();

        // When not expanded, only the full player is hidden here; the mini controls keep their
        // layout alpha until onPanelStateChanged or onPanelSlide changes them.
        if (expandedOnStart) {
            onPanelStateChanged(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            playSongLayout.setAlpha(0f);
        }

        // Called again after refreshCurrentSong, which already does this when a song exists, so
        // the like button is also updated when the song list is empty.
        refreshLikeButton();
    }

    /**
     * Does nothing to the views if the list is empty or currentIndex is at or past its end; a
     * negative index counts as no selection and is reset to song 0. For example, with three songs
     * and currentIndex -1, the index becomes 0 and the service is started before the first song is
     * shown.
     */
    public void refreshCurrentSong() {
        if (!PlayerState.songs.isEmpty() &&
                PlayerState.currentIndex < PlayerState.songs.size()) {

            // Selecting the first song also sets lastSongId and starts the service with
            // "action_init_player", so the service and PlayerState agree on which song is current.
            if (PlayerState.currentIndex < 0) {
                PlayerState.currentIndex = 0;
                PlayerState.lastSongId = PlayerState.songs.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");
                requireActivity().startService(intent);
            }

            SongItem song = PlayerState.songs.get(PlayerState.currentIndex);
            songTitle.setText(song.getTitle());
            playbackSongTitle.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            playbackSongArtist.setText(song.getArtist());

            PlaybackFragment artFrag = getAlbumArtFragment();
            // loadImageSync blocks the calling thread until the image is decoded and returns null
            // on failure, which hides the small thumbnail; the art page is given the same bitmap,
            // null included.
            Bitmap artBitmap = ImageLoader.getInstance().loadImageSync(
                    MediaQueries.getAlbumArtUri(song.getAlbumId()).toString());

            if (artBitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(artBitmap);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }

            if (artFrag != null) {
                artFrag.setThumbnail(artBitmap, song.getTitle());
            }

            updatePlayPauseIcons();
            refreshLikeButton();
            updateShuffleIcon();
        }

        // Refresh the song list page
        MusicListFragment queueFrag = getQueueFragment();
        if (queueFrag != null) {
            queueFrag.refreshList();
        }
    }

    /**
     * Does the same work as refreshCurrentSong; the only difference is that the list page keeps
     * its contents and has just its playing highlight reset.
     */
    public void refreshCurrentSongKeepList() {
        if (!PlayerState.songs.isEmpty() &&
                PlayerState.currentIndex < PlayerState.songs.size()) {

            if (PlayerState.currentIndex < 0) {
                PlayerState.currentIndex = 0;
                PlayerState.lastSongId = PlayerState.songs.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");
                requireActivity().startService(intent);
            }

            SongItem song = PlayerState.songs.get(PlayerState.currentIndex);
            songTitle.setText(song.getTitle());
            playbackSongTitle.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            playbackSongArtist.setText(song.getArtist());

            PlaybackFragment artFrag = getAlbumArtFragment();
            Bitmap artBitmap = ImageLoader.getInstance().loadImageSync(
                    MediaQueries.getAlbumArtUri(song.getAlbumId()).toString());

            if (artBitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(artBitmap);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }

            if (artFrag != null) {
                artFrag.setThumbnail(artBitmap, song.getTitle());
            }

            updatePlayPauseIcons();
            refreshLikeButton();
            updateShuffleIcon();
        }

        // Reset the highlight in the song list page
        MusicListFragment queueFrag = getQueueFragment();
        if (queueFrag != null) {
            queueFrag.resetPlayingHighlight();
        }
    }

    /**
     * Only acts when the art page exists; if it has not been created yet, nothing happens.
     */
    private void refreshLikeButton() {
        PlaybackFragment artFrag = getAlbumArtFragment();
        if (artFrag != null) {
            artFrag.updateLikeButton();
        }
    }

    /**
     * Calls highlightPlayingSong on the list page and redraws all three toggle icons, repeat
     * included, which refreshCurrentSong does not update.
     */
    public void onPlaybackPaused() {
        MusicListFragment queueFrag = getQueueFragment();
        if (queueFrag != null) {
            queueFrag.highlightPlayingSong();
        }
        updatePlayPauseIcons();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * The play and pause icons on both the mini controls and the full player are kept in step with
     * PlayerState.isPaused, along with the rotation on the art page.
     */
    private void updatePlayPauseIcons() {
        // When isPaused is true the pause drawable is shown and the background rotation is
        // cleared; otherwise the play drawable is shown and rotateAnimation is restarted on
        // songBackground.
        if (PlayerState.isPaused) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);
            songBackground.clearAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_play);
            songBackground.startAnimation(rotateAnimation);
        }

        PlaybackFragment artFrag = getAlbumArtFragment();
        if (artFrag != null) {
            // The art page receives the raw isPaused value and decides for itself what that means
            // for its rotation.
            artFrag.setRotating(PlayerState.isPaused);
        }
    }

    // --- Fragment accessors ---

    private VisualizerFragment getVisualizerFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + PAGE_VISUALIZER);
        if (fragment instanceof VisualizerFragment) {
            return (VisualizerFragment) fragment;
        }
        return null;
    }

    private PlaybackFragment getAlbumArtFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + PAGE_SONG);
        if (fragment instanceof PlaybackFragment) {
            return (PlaybackFragment) fragment;
        }
        return null;
    }

    private MusicListFragment getQueueFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + PAGE_QUEUE);
        if (fragment instanceof MusicListFragment) {
            return (MusicListFragment) fragment;
        }
        return null;
    }

    // --- Panel state ---

    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlsLayout.setAlpha(0f);
            playbackControlsLayout.setVisibility(View.GONE);
            playSongLayout.setAlpha(1f);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlsLayout.setAlpha(1f);
            playSongLayout.setAlpha(0f);
        }
    }

    /**
     * slideOffset runs from 0 when collapsed to 1 when expanded, and the two layouts cross-fade
     * against it: at 0.25 the mini controls get alpha 0.75 and the full player 0.25. The mini
     * controls are made visible again first, because EXPANDED sets them to GONE.
     */
    public void onPanelSlide(float slideOffset) {
        if (playbackControlsLayout.getVisibility() == View.GONE) {
            playbackControlsLayout.setVisibility(View.VISIBLE);
        }
        playbackControlsLayout.setAlpha(1f - slideOffset);
        playSongLayout.setAlpha(slideOffset);
    }

    // --- Click handling ---

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The activity is cast without a check here, unlike the ll_playback_control case. The
            // ad is shown only when the current millisecond count is divisible by 5, which happens
            // on about one press in five.
            case R.id.btn_back:
                ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                if ((System.currentTimeMillis() % 5) == 0) {
                    ((MainActivity) requireActivity()).showFullAd();
                }
                break;
            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackCommands.next(getActivity());
                break;
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                if (PlayerState.isPaused) {
                    // This branch is chosen by the state of PlayerState.isPaused at the moment of
                    // the click.
                    PlaybackCommands.play(getActivity());
                } else {
                    PlaybackCommands.pause(getActivity());
                }
                break;
            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackCommands.previous(getActivity());
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_timer:
                DialogUtils.showTimerDialog(getActivity());
                // Shown when the millisecond count is even, which happens on about half of the
                // presses.
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showFullAd();
                }
                break;
            // Tapping the mini control bar expands the panel, but only when the host is
            // MainActivity and there is at least one song to show.
            case R.id.ll_playback_control:
                if (getActivity() instanceof MainActivity) {
                    if (!PlayerState.songs.isEmpty()) {
                        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
                break;
        }
    }

    // --- Repeat & Shuffle ---

    private void toggleRepeat() {
        if (PlayerState.repeatAll) {
            if (PlayerState.repeatOne) {
                PlayerState.repeatAll = false;
                PlayerState.repeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                PlaybackService.messageHandler.sendMessage(
                        PlaybackService.messageHandler.obtainMessage(
                                10, false));
            } else {
                PlayerState.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                PlaybackService.messageHandler.sendMessage(
                        PlaybackService.messageHandler.obtainMessage(
                                10, true));
            }
        } else {
            PlayerState.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        }

        // Both flags are saved on every step, and apply writes them asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", PlayerState.repeatOne);
        editor.putBoolean("pref_repeat_all", PlayerState.repeatAll);
        editor.apply();
        // Widgets are refreshed so their repeat state matches after the flags change.
        notifyWidget();
    }

    private void toggleShuffle() {
        // The new flag is saved before rebuildShuffleOrder runs, so that the queue is rebuilt
        // under the updated setting.
        PlayerState.shuffleEnabled = !PlayerState.shuffleEnabled;
        prefs.edit().putBoolean("pref_shuffle", PlayerState.shuffleEnabled).apply();
        PlayerState.rebuildShuffleOrder();
        updateShuffleIcon();
        notifyWidget();
    }

    private void updateShuffleIcon() {
        if (PlayerState.shuffleEnabled) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_non_shuffle);
        }
    }

    /**
     * Repeat one is shown only when both flags are true, matching the states toggleRepeat
     * produces; repeatOne set while repeatAll is false shows the no-repeat icon.
     */
    private void updateRepeatIcon() {
        if (PlayerState.repeatOne && PlayerState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlayerState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE with every id of this app's MusicWidgetProvider so each placed
     * widget redraws; it is skipped when the fragment has no context.
     */
    private void notifyWidget() {
        if (getContext() != null) {
            ComponentName widgetComponent = new ComponentName(getContext(),
                    MusicWidgetProvider.class);
            int[] widgetIds = AppWidgetManager.getInstance(getContext())
                    .getAppWidgetIds(widgetComponent);
            Intent refreshIntent = new Intent(getContext(), MusicWidgetProvider.class);
            refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            requireActivity().sendBroadcast(refreshIntent);
        }
    }

    @Override
    public void onResume() {
        // The icons are redrawn from the shared PlayerState flags every time the fragment resumes,
        // and the visualizer page is restarted if it has been created.
        super.onResume();
        updateShuffleIcon();
        updateRepeatIcon();

        VisualizerFragment visualizerFrag = getVisualizerFragment();
        if (visualizerFrag != null) {
            visualizerFrag.startVisualizer();
        }
    }

    // --- Seek bar ---

    public void updateProgress(long[] timeInfo) {
        duration = timeInfo[1];

        currentDurationText.setText(AppUtils.formatTime(timeInfo[0]));
        durationText.setText(AppUtils.formatTime(timeInfo[1]));

        int progress = AppUtils.getProgress(timeInfo[0], duration);
        // Setting the progress also fires onProgressChanged, which recomputes the current time
        // text from the bar position and duration.
        seekBar.setProgress(progress);
        progressBar.setProgress(progress);
    }

    /**
     * Runs for both user drags and programmatic updates; it reads the bar's own progress, which
     * equals the progress argument, and converts it back to a time using the stored duration.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        long currentTime = AppUtils.getTimeFromProgress(
                seekBar.getProgress(), (int) duration);
        currentDurationText.setText(AppUtils.formatTime(currentTime));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // At the start of a drag, message code 8 is sent with the current bar position as arg1,
        // but only while the service is running and has no playback error.
        if (!PlaybackService.playbackError && PlaybackService.isServiceRunning) {
            PlaybackService.messageHandler.sendMessage(
                    PlaybackService.messageHandler.obtainMessage(
                            8,
                            this.seekBar.getProgress(), 0));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // At the end of a drag, message code 7 is sent with the final bar position as arg1 when
        // the service is running; the time text is still updated when the service is stopped, and
        // nothing happens after a playback error.
        if (!PlaybackService.playbackError) {
            if (PlaybackService.isServiceRunning) {
                PlaybackService.messageHandler.sendMessage(
                        PlaybackService.messageHandler.obtainMessage(
                                7,
                                this.seekBar.getProgress(), 0));
            }
            long currentTime = AppUtils.getTimeFromProgress(
                    this.seekBar.getProgress(), (int) duration);
            currentDurationText.setText(AppUtils.formatTime(currentTime));
        }
    }

    // --- Pager adapter ---

    private class PlayPagerAdapter extends FragmentPagerAdapter {

        PlayPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // getItem is only called for positions below getCount, so every call matches one of
            // the three cases and fragment is never left null.
            Fragment fragment = null;
            switch (position) {
                case PAGE_VISUALIZER:
                    fragment = new VisualizerFragment();
                    break;
                case PAGE_SONG:
                    fragment = PlaybackFragment.newInstance();
                    break;
                case PAGE_QUEUE:
                    fragment = MusicListFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
