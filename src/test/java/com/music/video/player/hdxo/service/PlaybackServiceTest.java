/*
 * Drives PlaybackService under Robolectric through the routes the app itself uses: taps in
 * MainActivity's song list and panel, PlaybackCommands intents, widget and notification actions,
 * headset clicks and system broadcasts. Started-service intents collect in the shadow application
 * until pump hands them to one ServiceController. SystemBinding creates that controller when
 * MainActivity binds, and pump creates it on the first intent when nothing bound first. setUp
 * resets PlayerState's statics and seeds three songs, and each check reads the shadow
 * MediaPlayer's data source and playing flag. Time passes only while the main looper is idled, so
 * every action is followed by an idle.
 */
package com.music.video.player.hdxo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.music.video.player.hdxo.MediaFixture;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.activity.MediaPlayerActivity;
import com.music.video.player.hdxo.activity.SplashActivity;
import com.music.video.player.hdxo.fragment.PlaySongFragment;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.playback.PlaybackCommands;
import com.music.video.player.hdxo.receiver.MusicWidgetProvider;
import com.soltara.exoplayer.model.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 5, 6, 15, 17 and 18: PlaybackService driven by the intents PlaybackCommands, the panel and the widget send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackServiceTest.SystemBinding.class)
public class PlaybackServiceTest {
    /**
     * Each fixture song's length; the completion and repeat tests idle the looper by multiples of
     * it.
     */
    private static final int SONG_MS = 180_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);
    private ServiceController<PlaybackService> service;
    /**
     * The most recent MediaPlayer the service created, captured by the create listener.
     */
    private MediaPlayer player;
    private MainActivity activity;

    @Before
    public void setUp() {
        MediaFixture.install();
        // Runs AsyncTask work inline, so background queries finish within the call that starts
        // them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device's player answers getDuration with 0 before its first song; Robolectric's needs a media info for it.
        DataSource noSong = DataSource.toDataSource("no song");
        // The placeholder source has a duration of 0 and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(noSong, new ShadowMediaPlayer.MediaInfo(0, 0));
        // Each new player is recorded and given the placeholder source, so getDuration answers 0
        // until the service sets a song.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            player = p;
            shadow.doSetDataSource(noSong);
        });
        // These PlayerState fields and the error flag are static and would carry one test's queue
        // and modes into the next.
        PlayerState.songs.clear();
        PlayerState.shuffleOrder.clear();
        PlayerState.currentIndex = -1;
        PlayerState.lastSongId = -1;
        PlayerState.isPaused = true;
        PlayerState.shuffleEnabled = PlayerState.repeatAll = PlayerState.repeatOne = false;
        PlaybackService.playbackError = false;
        // Clears MainActivity's static handler, which an earlier test's activity may have set.
        MainActivity.mainHandler = null;
        // Lets SystemBinding create a fresh service on this test's first auto-create bind.
        SystemBinding.created = null;
        addSongs(3);
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set the field to null, so it is not destroyed
        // twice.
        if (service != null) service.destroy();
    }

    @Test
    public void aTappedSongPlaysAndThePanelShowsItPausesResumesSkipsAndSeeks() {
        startMain();
        // Tab 0 of the view pager is found by the tag format "android:switcher:<pager
        // id>:<position>".
        RecyclerView list = fragment(R.id.content_layout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":0").requireView().findViewById(R.id.rv_list_songs);
        // The tap goes through the list's own click handling, and pump then delivers the resulting
        // play intent.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_song).performClick();
        pump();
        assertPlaying(1);
        // A single play stores that song's id followed by a comma as the whole history.
        assertEquals(PlayerState.songs.get(1).getId() + ",", prefs.getString("pref_list_history", ""));
        assertEquals("Song 1", panelText(R.id.song_title));
        assertEquals("Artist 1", panelText(R.id.playback_song_artist));

        clickPanel(R.id.btn_play_pause);
        assertFalse(player.isPlaying());
        assertTrue(PlayerState.isPaused);
        ImageView playPause = fragment(R.id.play_song_container).requireView().findViewById(R.id.iv_play_pause);
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        clickPanel(R.id.btn_play_pause);
        assertPlaying(1);
        clickPanel(R.id.btn_next_song);
        assertPlaying(2);
        assertEquals("Song 2", panelText(R.id.song_title));
        clickPanel(R.id.btn_pre_song);
        assertPlaying(1);

        PlaySongFragment panel = (PlaySongFragment) fragment(R.id.play_song_container);
        SeekBar seekBar = panel.requireView().findViewById(R.id.seek_bar_duration);
        // 50 of 100 maps to half of 180 000 ms; the seek is triggered by calling
        // onStopTrackingTouch directly, since no real touch ends.
        seekBar.setProgress(50);
        panel.onStopTrackingTouch(seekBar);
        idle();
        // The 1 000 ms tolerance absorbs playback that advances while the looper idles.
        assertEquals(SONG_MS / 2, player.getCurrentPosition(), 1000);
        // The duration label shows the song's full 3 minutes, not the 90-second position.
        assertEquals("03:00", panelText(R.id.text_duration));
    }

    @Test
    public void shuffleFromThePanelPlaysEverySongOncePerPassAndRepeatOneReplays() {
        startMain();
        play(0);
        // With shuffle on from song 0, each pass of three slots must reach three distinct ids.
        clickPanel(R.id.btn_shuffle);
        for (int pass = 0; pass < 2; pass++) {
            Set<Long> played = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                // Only the first slot of the first pass is the song already playing; every other
                // slot follows a next click.
                if (pass + i > 0) clickPanel(R.id.btn_next_song);
                played.add(PlayerState.lastSongId);
            }
            assertEquals(3, played.size());
        }
        // From off, two clicks reach repeat one; three clicks return to off, as the next test
        // checks.
        clickPanel(R.id.btn_repeat);
        clickPanel(R.id.btn_repeat);
        long song = PlayerState.lastSongId;
        // Two song lengths let completion fire, and the same song is still loaded and playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS * 2));
        assertTrue(player.isPlaying());
        assertEquals(song, PlayerState.lastSongId);
    }

    @Test
    public void onAFreshStartRepeatCyclesAndASleepTimerSetBeforeTheFirstSongStopsIt() {
        startMain();
        // No song has played yet, and three repeat clicks bring both flags back to off.
        for (int i = 0; i < 3; i++) clickPanel(R.id.btn_repeat);
        assertFalse(PlayerState.repeatAll || PlayerState.repeatOne);
        clickPanel(R.id.btn_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first SeekBar in depth-first order sets the countdown in minutes.
        SeekBar minutes = (SeekBar) find(dialog.getWindow().getDecorView(), SeekBar.class);
        minutes.setProgress(1);
        assertEquals(app.getString(R.string.text_time_music) + " 1 " + app.getString(R.string.minutes),
                ((TextView) ((ViewGroup) minutes.getParent()).getChildAt(0)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Uptime at confirmation; the idle below is measured from here, so time spent in pump and
        // play is subtracted.
        long set = SystemClock.uptimeMillis();
        pump();
        assertEquals(1, prefs.getInt("pref_time_countdown", 0));
        play(0);
        // One second before the minute ends the music still plays; two seconds later it is paused
        // and the timer preference is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(set + 59_000 - SystemClock.uptimeMillis()));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying());
        assertTrue(PlayerState.isPaused);
        assertFalse(prefs.getBoolean("pref_enable_timer", true));
    }

    @Test
    public void aZeroCountdownWithNoTimerKeepsPlayingAndTheDestroyedServiceStopsItsProgress() {
        play(0);
        prefs.edit().putInt("pref_time_countdown", 0).apply();
        // A saved countdown of 0 is started directly, with no timer enabled, and playback must
        // continue.
        PlaybackCommands.startSleepTimer(app);
        pump();
        assertPlaying(0);
        service.destroy();
        service = null;
        // The idle runs any callbacks still queued after destroy; the test passes if none of them
        // throws.
        idle();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatAllWraps() {
        // From the last of three songs, next stays on 2 while repeat all is off. With repeat all
        // on, next wraps to 0 and previous wraps back to 2. With it off again, previous stops at
        // 0.
        play(2);
        command(PlaybackCommands::next, 2);
        PlayerState.repeatAll = true;
        command(PlaybackCommands::next, 0);
        command(PlaybackCommands::previous, 2);
        PlayerState.repeatAll = false;
        command(PlaybackCommands::previous, 1);
        command(PlaybackCommands::previous, 0);
        command(PlaybackCommands::previous, 0);
    }

    @Test
    public void completionPlaysTheNextSongAndStopsAfterTheLast() {
        play(1);
        // 100 ms past the song length lets completion fire and start the next song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 100));
        assertPlaying(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 100));
        assertFalse(player.isPlaying());
        // After the last song completes, the service leaves the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void oneHeadsetClickTogglesTwoSkipAndMediaKeysReachTheService() throws Exception {
        play(0);
        // The session field is private, so it is read by reflection.
        MediaSessionCompat session = (MediaSessionCompat) field(service.get(), PlaybackService.class, "mediaSession");
        // One click pauses, a second click resumes, and two clicks in a row skip to the next song.
        headsetClicks(session, 1);
        assertFalse(player.isPlaying());
        headsetClicks(session, 1);
        assertPlaying(0);
        headsetClicks(session, 2);
        assertPlaying(1);
        // A media-button broadcast carrying a NEXT key reaches the service, and pump delivers any
        // intent it starts.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        pump();
        assertPlaying(2);
    }

    @Test
    public void unpluggingAndOpeningTheDownloadPlayerPauseTheMusic() {
        play(0);
        // The framework sends this broadcast when audio output is about to switch to the speaker,
        // for example when headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        pump();
        assertFalse(player.isPlaying());
        command(PlaybackCommands::play, 0);
        // Opening the player for a clip from a bare Activity must pause the music too.
        MediaPlayerActivity.Launcher.launch(Robolectric.buildActivity(Activity.class).get(), new MediaItem("Clip", "/clip.mp4", "", 0, true, false, false));
        pump();
        assertFalse(player.isPlaying());
        assertTrue(PlayerState.isPaused);
    }

    @Test
    public void historyIsNewestFirstCappedAndThePlayRestoresItAfterARestart() {
        // indexOf fails unless ids 1, 2, 3 and 11 exist, so the fixture numbers the songs it adds.
        addSongs(11);
        prefs.edit().putInt("pref_num_of_song_history", 3).apply();
        // Four plays with a cap of 3 keep the newest three, newest first (2, 1, 11), and drop 3.
        for (long id : new long[]{3, 11, 1, 2}) play(indexOf(id));
        assertEquals("2,1,11,", prefs.getString("pref_list_history", ""));

        // After pausing on song 2, the service and the queue are dropped, as on a restart.
        command(PlaybackCommands::pause, indexOf(2));
        service.destroy();
        service = null;
        PlayerState.songs.clear();
        PlayerState.currentIndex = -1;
        // With an empty queue and index -1, play must rebuild the queue from saved state and
        // resume song 2.
        PlaybackCommands.play(app);
        pump();
        assertEquals(2, PlayerState.lastSongId);
        assertPlaying(indexOf(2));
    }

    @Test
    public void widgetShowsThePlayingSongAndItsButtonsActOnTheService() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget is inflated from the provider's layout, and each widgetView call sends a
        // fresh update before reading.
        int widget = shadowOf(manager).createWidget(MusicWidgetProvider.class, R.layout.music_widget_provider_layout);
        assertEquals(app.getString(R.string.no_song_selected), widgetText(widget, R.id.song_title));
        play(0);
        assertEquals("Song 0", widgetText(widget, R.id.song_title));
        assertEquals(View.VISIBLE, widgetView(widget, R.id.btn_pause).getVisibility());
        assertEquals(View.GONE, widgetView(widget, R.id.btn_play).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());

        clickWidget(widget, R.id.btn_pause);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, widgetView(widget, R.id.btn_play).getVisibility());
        clickWidget(widget, R.id.btn_next_song);
        assertPlaying(1);
        assertEquals("Song 1", widgetText(widget, R.id.song_title));
        clickWidget(widget, R.id.btn_repeat);
        assertTrue(PlayerState.repeatAll);

        // The thumbnail opens SplashActivity with the expanded-panel action rather than acting on
        // the service.
        widgetView(widget, R.id.song_thumbnail).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("action_expanded_panel", open.getAction());
    }

    @Test
    public void notificationCarriesTheSongAndThePreviousPlayPauseNextActions() {
        play(0);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification uses the service's channel, and that channel must exist in the
        // NotificationManager.
        assertEquals(PlaybackService.CHANNEL_ID, notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(PlaybackService.CHANNEL_ID));
        assertEquals("Song 0", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist 0", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The actions are listed in slot order; after a pause the middle slot switches from pause
        // to play.
        String[] actions = {"action_previous", "action_pause", "action_next"};
        assertEquals(3, notification.actions.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], shadowOf(notification.actions[i].actionIntent).getSavedIntent().getAction());
        }
        command(PlaybackCommands::pause, 0);
        notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("action_play", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
    }

    private void addSongs(int count) {
        // Counting starts at the songs already present, so a later call adds only the missing
        // ones.
        for (int i = MediaQueries.querySongs(app, null).size(); i < count; i++) {
            // Titles and artists are numbered by index, and all songs share one album.
            MediaFixture.addSong(app, new File(app.getFilesDir(), "s" + i + ".mp3"), "Song " + i, "Artist " + i, "Album", SONG_MS);
        }
    }

    /** The queue and state as SongListFragment's PrepareSongTask writes them for a tap on row position, then its play command. */
    private void play(int position) {
        PlayerState.songs.clear();
        PlayerState.songs.addAll(MediaQueries.querySongs(app, null));
        PlayerState.isPaused = false;
        PlayerState.currentIndex = position;
        PlayerState.lastSongId = PlayerState.songs.get(position).getId();
        PlayerState.songType = 7;
        PlaybackCommands.play(app);
        pump();
        assertPlaying(position);
    }

    private int indexOf(long id) {
        List<SongItem> songs = MediaQueries.querySongs(app, null);
        // The AssertionError carries the missing id.
        for (int i = 0; i < songs.size(); i++) if (songs.get(i).getId() == id) return i;
        throw new AssertionError(id);
    }

    private void command(java.util.function.Consumer<Application> send, int expectedIndex) {
        send.accept(app);
        pump();
        assertEquals(expectedIndex, PlayerState.currentIndex);
        // Checks that the player received the song's path, not only that the index moved.
        assertEquals(source(expectedIndex), shadowOf(player).getDataSource());
    }

    /** Hands every intent started so far to the one service instance, as the system does. */
    private void pump() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Started intents without an action are skipped.
            if (intent.getAction() == null) continue;
            // The first intent with an action creates the service when none was bound; later
            // intents reuse the same controller.
            if (service == null) service = Robolectric.buildService(PlaybackService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
            idle();
        }
    }

    private void idle() {
        // Advances the main looper by 600 ms of simulated time, and playback position advances
        // with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void assertPlaying(int index) {
        assertTrue(player.isPlaying());
        assertFalse(PlayerState.isPaused);
        assertEquals(index, PlayerState.currentIndex);
        assertEquals(source(index), shadowOf(player).getDataSource());
    }

    private static DataSource source(int index) {
        return DataSource.toDataSource(PlayerState.songs.get(index).getPath());
    }

    private void startMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Adopts the bound service, so pump routes intents to the same instance.
        service = SystemBinding.created;
    }

    /** The system's side of bindService: BIND_AUTO_CREATE creates the service and the connection gets its binder. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SystemBinding extends ShadowContextImpl {
        /**
         * Static so startMain can read it after the bind; setUp resets it.
         */
        static ServiceController<PlaybackService> created;

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Created at most once per test, and only for auto-create binds.
            if ((flags & Context.BIND_AUTO_CREATE) != 0 && created == null) {
                created = Robolectric.buildService(PlaybackService.class, intent).create();
                // Registers the service's binder for this component, so the connection receives
                // it.
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), created.get().onBind(intent));
            }
            return super.bindService(intent, connection, flags);
        }
    }

    private Fragment fragment(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private String panelText(int id) {
        return ((TextView) fragment(R.id.play_song_container).requireView().findViewById(id)).getText().toString();
    }

    private void clickPanel(int id) {
        fragment(R.id.play_song_container).requireView().findViewById(id).performClick();
        pump();
    }

    /** The widget as the launcher shows it after the system's next update broadcast. */
    private View widgetView(int widget, int id) {
        // Sends an update broadcast to the provider for this widget id only, then reads the view
        // the shadow manager holds.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, MusicWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
        idle();
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id);
    }

    private String widgetText(int widget, int id) {
        return ((TextView) widgetView(widget, id)).getText().toString();
    }

    private void clickWidget(int widget, int id) {
        widgetView(widget, id).performClick();
        pump();
    }

    /** Clicks of the headset button as the system dispatches them to the framework session behind the service's session. */
    private void headsetClicks(MediaSessionCompat session, int count) throws Exception {
        // The framework session's callback stub is found by field name, and its onMediaButton is
        // found by method name, since its parameter list is read at run time.
        Object stub = field(session.getMediaSession(), android.media.session.MediaSession.class, "mCbStub");
        Method onMediaButton = null;
        for (Method method : stub.getClass().getDeclaredMethods()) {
            if (method.getName().equals("onMediaButton")) onMediaButton = method;
        }
        Class<?>[] types = onMediaButton.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Arguments are filled by type: 0 for ints, "android" for the package, the
            // headset-hook intent for the Intent, and null for anything else.
            args[i] = types[i] == int.class ? 0 : types[i] == String.class ? "android" : types[i] == Intent.class
                    ? new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
                    : null;
        }
        for (int i = 0; i < count; i++) {
            onMediaButton.invoke(stub, args);
            // Idling without advancing time keeps the clicks close together; the final two seconds
            // let any delayed click handling finish.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at the given type, which may be a superclass of the owner.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static View find(View view, Class<?> type) {
        // Searches depth-first and returns the first match in child order, or null.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
