package com.music.video.player.hdxo.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.btbapps.core.FullScreenAds;
import com.music.video.player.hdxo.MyApplication;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.fragment.DetailFragment;
import com.music.video.player.hdxo.fragment.MainFragment;
import com.music.video.player.hdxo.fragment.PlaySongFragment;
import com.music.video.player.hdxo.fragment.SettingFragment;
import com.music.video.player.hdxo.fragment.VideoTabsFragment;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.service.PlaybackService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Host of the music and video screens: a drawer (Music, Video, Download, Settings), the
 * content_layout container for the screens, and the sliding player panel holding PlaySongFragment.
 * mainHandler carries PlaybackService's messages to the panel and the song lists.
 */
public class MainActivity extends BaseActivity {

    /**
     * Sent by the notification and, through SplashActivity, by the widget to open the panel.
     */
    private static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";
    /**
     * Lets onActivityResult recognise DownloadActivity's result among others.
     */
    private static final int REQUEST_DOWNLOAD = 100;
    /**
     * PlaybackService's messageHandler code that asks for the current position and duration.
     */
    private static final int MSG_REPORT_POSITION = 9;
    /**
     * findMainFragment looks the music screen up by this tag. A fragment found without a view is
     * treated as not showing.
     */
    private static final String TAG_MUSIC = "MainFragment";
    private static final String TAG_VIDEO = "VideoTabsFragment";

    /**
     * Receives PlaybackService's MSG_* messages while this activity exists; null otherwise.
     */
    public static Handler mainHandler;

    /**
     * Set each time the activity comes to the foreground; the first song tapped after that
     * consumes it (clears it) and shows a full-screen ad.
     */
    public static boolean isInForeground = false;

    /**
     * Kept so onDestroy can tell whether the static mainHandler still belongs to this activity.
     */
    private Handler ownHandler;
    private DrawerLayout drawerLayout;
    private SlidingUpPanelLayout slidingLayout;
    /**
     * Null until the binding connects and after it drops; getAudioSessionId falls back to 0 then.
     */
    private PlaybackService playbackService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type leaves the field null rather than throwing
            // ClassCastException.
            playbackService = service instanceof PlaybackService.PlaybackBinder ? ((PlaybackService.PlaybackBinder) service).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackService = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        slidingLayout = findViewById(R.id.sliding_layout);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Panel callbacks can come before PlaySongFragment has a view; such calls are
                // skipped.
                PlaySongFragment nowPlaying = findShownNowPlaying();
                if (nowPlaying != null) {
                    nowPlaying.onPanelSlide(slideOffset);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                PlaySongFragment nowPlaying = findShownNowPlaying();
                if (nowPlaying != null) {
                    nowPlaying.onPanelStateChanged(newState);
                }
            }
        });

        findViewById(R.id.nav_music).setOnClickListener(this::onNavItemClick);
        findViewById(R.id.nav_video).setOnClickListener(this::onNavItemClick);
        findViewById(R.id.nav_download).setOnClickListener(this::onNavItemClick);
        findViewById(R.id.nav_setting).setOnClickListener(this::onNavItemClick);

        // Created before the fragments exist. routePlaybackMessage null-checks every target, so
        // messages that arrive this early are dropped.
        createMainHandler();

        // After a recreation the fragment manager and the panel restore their own state.
        if (savedInstanceState == null) {
            // Only the launching intent is read here; later intents arrive through onNewIntent.
            boolean expanded = ACTION_EXPANDED_PANEL.equals(getIntent().getAction());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_layout, MainFragment.newInstance(), TAG_MUSIC)
                    .replace(R.id.play_song_container, PlaySongFragment.newExpandedInstance(expanded))
                    .commit();
            // commit() runs later, so a callback from this call finds no PlaySongFragment view.
            // The fragment gets the same state through newExpandedInstance.
            slidingLayout.setPanelState(expanded ? SlidingUpPanelLayout.PanelState.EXPANDED
                    : SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

        // BIND_AUTO_CREATE: the panel sends to the service's handler and the timer dialog's
        // settings must not meet the service's first onCreate, so it exists while this screen is up.
        bindService(new Intent(this, PlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @SuppressLint("HandlerLeak")
    private void createMainHandler() {
        // Bound to the main looper because handleMessage touches views, whichever thread posts the
        // message.
        ownHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                routePlaybackMessage(msg);
            }
        };
        // Static so PlaybackService can post without holding the activity. Each new MainActivity
        // overwrites it.
        mainHandler = ownHandler;
    }

    /**
     * Progress, song changes and pauses go to the panel; the playing row goes to the song list on
     * screen (the music tabs or a detail screen); history changes reload the History tab.
     */
    private void routePlaybackMessage(Message msg) {
        // Each lookup returns null for a screen that is not showing, so every case below checks
        // before calling.
        PlaySongFragment nowPlaying = findShownNowPlaying();
        MainFragment mainFragment = findMainFragment();
        DetailFragment detailFragment = findDetailFragment();
        // Codes not listed here are ignored.
        switch (msg.what) {
            case PlaybackService.MSG_PROGRESS:
                // For MSG_PROGRESS, msg.obj must be a long[]; any other object throws
                // ClassCastException.
                if (nowPlaying != null) nowPlaying.updateProgress((long[]) msg.obj);
                break;
            case PlaybackService.MSG_PLAY_STARTED:
                if (nowPlaying != null) nowPlaying.refreshCurrentSong();
                if (mainFragment != null) mainFragment.updateCurrentFragment();
                if (detailFragment != null) detailFragment.handleSongMessage(msg);
                break;
            case PlaybackService.MSG_PLAY_UPDATED:
                if (nowPlaying != null) nowPlaying.refreshCurrentSongKeepList();
                if (mainFragment != null) mainFragment.notifyCurrentChanged();
                if (detailFragment != null) detailFragment.refreshSongList();
                break;
            case PlaybackService.MSG_PAUSED:
                if (nowPlaying != null) nowPlaying.onPlaybackPaused();
                if (mainFragment != null) mainFragment.notifyCurrentChanged();
                if (detailFragment != null) detailFragment.refreshSongList();
                break;
            case PlaybackService.MSG_HISTORY_UPDATED:
                if (mainFragment != null) mainFragment.refreshHistory();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls now see this intent instead of the one that first started the
        // activity.
        setIntent(intent);
        // This can only expand the panel; other actions leave its state as it is.
        if (ACTION_EXPANDED_PANEL.equals(intent.getAction())) {
            setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on every onStart and cleared in onStop. A song tap in between consumes it.
        isInForeground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The panel shows the position of a song that kept playing while the screen was away.
        if (PlaybackService.messageHandler != null) {
            PlaybackService.messageHandler.sendEmptyMessage(MSG_REPORT_POSITION);
        }
    }

    @Override
    protected void onStop() {
        isInForeground = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // After the last binding goes, a service created by BIND_AUTO_CREATE may be destroyed
        // unless it was also started.
        unbindService(serviceConnection);
        playbackService = null;
        // A newer MainActivity may already have put its own handler there.
        if (mainHandler == ownHandler) {
            mainHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes things in this order: the drawer, then the expanded panel, then the video
        // search, then the default.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // closeSearch returning true consumes the back press.
        if (content instanceof VideoTabsFragment && ((VideoTabsFragment) content).closeSearch()) {
            return;
        }
        // Pops Settings if it is on the back stack; otherwise the activity finishes.
        super.onBackPressed();
    }

    private void onNavItemClick(View view) {
        // The drawer closes for every item, even when that screen is already showing.
        drawerLayout.closeDrawer(GravityCompat.START);
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        int id = view.getId();
        if (id == R.id.nav_music) {
            // Choosing the screen already shown does nothing, so it keeps its state.
            if (!(content instanceof MainFragment)) {
                showScreen(MainFragment.newInstance(), TAG_MUSIC);
            }
        } else if (id == R.id.nav_video) {
            if (!(content instanceof VideoTabsFragment)) {
                showScreen(VideoTabsFragment.newInstance(), TAG_VIDEO);
            }
        } else if (id == R.id.nav_download) {
            // The outcome is handled in onActivityResult under REQUEST_DOWNLOAD.
            startActivityForResult(new Intent(this, DownloadActivity.class), REQUEST_DOWNLOAD);
        } else if (id == R.id.nav_setting) {
            // Settings goes on the back stack: its back arrow pops it.
            if (!(content instanceof SettingFragment)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, SettingFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    /**
     * Music and Video are the two top screens: switching drops whatever was opened above them.
     */
    private void showScreen(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every back stack entry synchronously before the replace, so no Settings entry is
        // left underneath the new top screen. An empty back stack is a no-op.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.content_layout, fragment, tag)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // New downloads are new videos: the video screen, if showing, is built again to list them.
        if (requestCode == REQUEST_DOWNLOAD && resultCode == RESULT_OK) {
            Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_layout);
            if (content instanceof VideoTabsFragment) {
                // A new instance replaces the old one, so the video screen starts again from its
                // initial state.
                showScreen(VideoTabsFragment.newInstance(), TAG_VIDEO);
            }
        }
    }

    // --- Members the screens call ---

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        slidingLayout.setPanelState(state);
    }

    public void collapsePanel() {
        setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * The full-screen ad, unless the pro version removed ads.
     */
    public void showFullAd() {
        // Reflects the pro check made when the process started.
        if (!MyApplication.adsDisabled) {
            FullScreenAds.show(this);
        }
    }

    /**
     * The audio session id of the music player, which the system equalizer is opened on; 0 (the
     * output mix) while the service does not exist.
     */
    public int getAudioSessionId() {
        return playbackService != null ? playbackService.getAudioSessionId() : 0;
    }

    /**
     * A song was removed (deleted) or changed (renamed) from the queue page: the song list on
     * screen drops or updates it.
     */
    public void showTrack(SongItem song, boolean removed) {
        MainFragment mainFragment = findMainFragment();
        if (mainFragment != null) {
            // Both screens are offered the change; a screen not showing is null and is skipped.
            mainFragment.sendItem(song, removed);
        }
        DetailFragment detailFragment = findDetailFragment();
        if (detailFragment != null) {
            detailFragment.updateSong(song, removed);
        }
    }

    /**
     * A playlist was created or overwritten: the Playlists tab reloads.
     */
    public void onPlaylistsChanged() {
        MainFragment mainFragment = findMainFragment();
        if (mainFragment != null) {
            mainFragment.refreshPlaylists();
        }
    }

    /**
     * The playing song was liked or unliked: the Favorites tab reloads.
     */
    public void onFavoritesChanged() {
        MainFragment mainFragment = findMainFragment();
        if (mainFragment != null) {
            mainFragment.refreshFavorites();
        }
    }

    /**
     * An album's art was replaced: art the image loader still holds is dropped, so the next load
     * reads the new picture.
     */
    public void onAlbumArtChanged() {
        // Both caches are cleared completely, so every image is read again, not just the changed
        // album's art.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    /**
     * The queue changed: the queue page in the panel reloads.
     */
    public void refreshNowPlaying() {
        PlaySongFragment nowPlaying = findShownNowPlaying();
        if (nowPlaying != null) {
            nowPlaying.refreshCurrentSong();
        }
    }

    public PlaySongFragment getNowPlaying() {
        // Unlike findShownNowPlaying, this may return a fragment whose view is gone, or null
        // before the first commit has run.
        return (PlaySongFragment) getSupportFragmentManager().findFragmentById(R.id.play_song_container);
    }

    // --- Lookups of the screens that receive updates; null when not showing ---

    @Nullable
    private PlaySongFragment findShownNowPlaying() {
        PlaySongFragment nowPlaying = getNowPlaying();
        // The view check keeps updates off a fragment whose view is not created yet or already
        // destroyed.
        return nowPlaying != null && nowPlaying.getView() != null ? nowPlaying : null;
    }

    @Nullable
    private MainFragment findMainFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_MUSIC);
        return fragment instanceof MainFragment && fragment.getView() != null ? (MainFragment) fragment : null;
    }

    @Nullable
    private DetailFragment findDetailFragment() {
        // Looked up by container rather than tag, so it counts only while it is the current
        // content.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        return fragment instanceof DetailFragment && fragment.getView() != null ? (DetailFragment) fragment : null;
    }
}
