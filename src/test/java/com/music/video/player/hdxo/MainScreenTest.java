/*
 * Robolectric tests that drive the music app's main screen the way a user would. Each test seeds
 * songs or preferences, starts the splash activity and builds the MainActivity it forwards to. It
 * then taps tabs, drawer items, dialogs and buttons, and checks views, stored preferences and the
 * activities or services started. setUp clears the static player state and registers the media
 * provider before any activity exists. Background work runs inline, and the main looper is idled
 * after each action, so every assertion sees the screen after its effects.
 */
package com.music.video.player.hdxo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;
import com.music.video.player.hdxo.activity.DownloadActivity;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.activity.SplashActivity;
import com.music.video.player.hdxo.activity.TutorialActivity;
import com.music.video.player.hdxo.fragment.SettingFragment;
import com.music.video.player.hdxo.fragment.TutorialFragment;
import com.music.video.player.hdxo.fragment.VideoTabsFragment;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.service.PlaybackService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * start() sets both fields. The language test calls start several times, and each call
     * replaces them with the new activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // This must come before the songs are added, because addSong inserts through the provider
        // it registers.
        MediaFixture.install();
        // AsyncTask work now runs on the thread that submits it, so list loading finishes within
        // the looper idles the tests make.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PlayerState is static. Emptying the queue, clearing both indexes and pausing keeps one
        // test's playback from carrying into the next.
        PlayerState.songs.clear();
        PlayerState.currentIndex = -1;
        PlayerState.lastSongId = -1;
        PlayerState.isPaused = true;
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Two songs go in the Rock folder, lasting three and two minutes. The all-songs tab is
        // expected to list them as Alpha then Beta.
        MediaFixture.addSong(RuntimeEnvironment.getApplication(), new File(dir, "Rock/a.mp3"), "Alpha", "Ann", "Rock", 180_000);
        MediaFixture.addSong(RuntimeEnvironment.getApplication(), new File(dir, "Rock/b.mp3"), "Beta", "Bob", "Rock", 120_000);
    }

    /** Starts the launcher activity with action and builds the activity it forwards to. */
    private void start(String action) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(action)).setup().get();
        // MainActivity is built from the intent the splash forwarded, so whatever the splash
        // passes on from its own intent reaches it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        idle();
    }

    /**
     * Runs every task queued on the paused main looper. Without it, posted UI updates and handler
     * messages would not have happened yet when the assertions run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TabLayout tabs() {
        return main.findViewById(R.id.tab_layout);
    }

    /** Texts of the rows the song list on the given tab shows; empty when it shows its empty view. */
    private String rows(int tab) {
        // Selecting the tab lets the pager create that page's fragment. The idle must come before
        // page() looks the fragment up.
        tabs().getTabAt(tab).select();
        idle();
        RecyclerView list = page(tab).findViewById(R.id.rv_list_songs);
        StringBuilder out = new StringBuilder();
        if (list.getVisibility() != View.VISIBLE) return "";
        // No window lays the list out here, so it is measured unconstrained and laid out by hand
        // at 480 by 2000 pixels. Only rows that fit that height become children and are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Each row adds its title and a semicolon, so two rows give "Alpha;Beta;".
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText()).append(";");
        }
        return out.toString();
    }

    private static void tap(RecyclerView list, int position) {
        // A view holder exists only for rows the list has laid out, which is why tests call rows()
        // before tapping the song list.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_song).performClick();
        idle();
    }

    private View page(int tab) {
        // Pager pages carry the tag FragmentPagerAdapter gives them, android:switcher:<pager
        // id>:<position>. They are found in the child manager of the fragment shown in
        // content_layout.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab).getView();
    }

    private void clickNav(int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clicks every image button in the toolbar; the navigation button that opens the drawer is
        // one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Sixty steps of 16 ms give the slide about 960 ms of clock time to finish before the open
        // check.
        for (int i = 0; i < 60; i++) { // no frames are drawn here, so the drawer's slide is stepped by hand
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The menu item is looked up by id in the whole activity, which includes the open drawer.
        main.findViewById(id).performClick();
        idle();
    }

    private void choose(int itemId, int which) {
        // The clicked setting opens a list dialog. A row click with which as both position and id
        // picks that choice as a user would.
        main.findViewById(itemId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    @Test
    public void startShowsSixTabsAndTheSongs() {
        start(Intent.ACTION_MAIN);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs().getTabCount(); i++) titles.append(tabs().getTabAt(i).getText()).append(";");
        assertEquals("All songs;Albums;Artists;Playlists;Favorites;History;", titles.toString());
        assertEquals("Music", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Alpha;Beta;", rows(0));
        // Without a widget action, the player panel starts collapsed.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED,
                ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState());
    }

    @Test
    public void expandedPanelActionFromTheWidgetOpensThePanel() {
        // The action goes to the splash activity, not to MainActivity. This checks that it is
        // passed on and opens the player panel fully, at full opacity.
        start("action_expanded_panel");
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED,
                ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState());
        assertEquals(1f, main.findViewById(R.id.play_song_layout).getAlpha(), 0f);
    }

    @Test
    public void drawerReachesVideoSettingsAndDownload() {
        start(Intent.ACTION_MAIN);
        // Video and settings each replace the fragment in content_layout. Download instead starts
        // DownloadActivity for a result, so the content stays as it was until settings is chosen.
        clickNav(R.id.nav_video);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof VideoTabsFragment);
        clickNav(R.id.nav_download);
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        clickNav(R.id.nav_setting);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof SettingFragment);
    }

    @Test
    public void progressMessageUpdatesThePanelTimes() {
        start(Intent.ACTION_MAIN);
        // The message carries {current position, duration} in milliseconds. 72000 ms is 1 min 12
        // s, shown as 01:12, and 180000 ms shows as 03:00.
        MainActivity.mainHandler.obtainMessage(PlaybackService.MSG_PROGRESS, new long[]{72_000, 180_000}).sendToTarget();
        idle();
        assertEquals("01:12", ((TextView) main.findViewById(R.id.text_current_duration)).getText().toString());
        assertEquals("03:00", ((TextView) main.findViewById(R.id.text_duration)).getText().toString());
    }

    @Test
    public void likeButtonAddsTheSongToFavoritesAndRemovesItKeepingIdsOneAndElevenApart() {
        // Adds Pop 3 to Pop 11 after Alpha and Beta, so the ids reach two digits. The favourites
        // preference lists ids, each ended by a comma, and "1," also occurs inside "11,". Liking
        // and unliking id 1 must therefore leave 11 in place.
        for (int id = 3; id <= 11; id++) {
            MediaFixture.addSong(RuntimeEnvironment.getApplication(), new File(RuntimeEnvironment.getApplication().getFilesDir(), id + ".mp3"), "Pop " + id, "Pat", "Pop", 1000);
        }
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_list_favorites", "11,").commit();
        start(Intent.ACTION_MAIN);
        rows(0);
        // Tapping row 0 makes Alpha the current song, and the panel's like button then acts on it.
        tap(main.findViewById(R.id.rv_list_songs), 0);
        assertEquals("Pop 11;", rows(4));
        main.findViewById(R.id.btn_like).performClick();
        idle();
        // Liking appends the new id after the stored ones: "11," becomes "11,1,". Unliking must
        // take back only the "1,".
        assertEquals("11,1,", AppUtils.getPreferences(main).getString("pref_list_favorites", ""));
        assertEquals("Pop 11;Alpha;", rows(4));
        main.findViewById(R.id.btn_like).performClick();
        idle();
        assertEquals("Pop 11;", rows(4));
    }

    @Test
    public void queuePageListsTheQueueAndPlaysTheTappedSong() {
        start(Intent.ACTION_MAIN);
        rows(0);
        tap(main.findViewById(R.id.rv_list_songs), 1);
        // Robolectric only records started services and runs none. The play-started message is
        // posted to the main handler by hand so the now-playing pages update.
        MainActivity.mainHandler.sendEmptyMessage(PlaybackService.MSG_PLAY_STARTED);
        idle();
        // The queue is page 2 of the now-playing pager. After tapping Beta it should hold both
        // songs.
        RecyclerView queue = main.getNowPlaying().getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":2").getView().findViewById(R.id.rv_list_songs);
        assertEquals(2, queue.getAdapter().getItemCount());
        // Forgets the services started by the first tap, so the next one read comes from the queue
        // tap.
        shadowOf(main.getApplication()).clearStartedServices();
        tap(queue, 0);
        assertEquals(0, PlayerState.currentIndex);
        assertEquals("action_play", shadowOf(main.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void eachOfferedLanguageShowsItsTextsOnTheMainScreenAfterARestart() {
        // For each offered language code, the language is chosen in settings and the app is
        // started again through the splash. The locale must then report that code. The first tab's
        // title must differ from every earlier language's, which the set's add checks.
        String[] codes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.entries_list_language);
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int i = 0; i < codes.length; i++) {
            start(Intent.ACTION_MAIN);
            clickNav(R.id.nav_setting);
            choose(R.id.language, i);
            start(Intent.ACTION_MAIN);
            assertEquals(codes[i], main.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertTrue(codes[i], titles.add(tabs().getTabAt(0).getText().toString()));
        }
    }

    @Test
    public void historySizeChoiceCapsHistory() {
        // Thirty songs go into the history preference as comma-ended ids. Choice 0 in the size
        // dialog should show 25, and the history tab, page 5, should then list only 25 of the 30.
        StringBuilder history = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "h/" + i + ".mp3");
            history.append(MediaFixture.addSong(RuntimeEnvironment.getApplication(), file, "h" + i, "x", "h", 1000)).append(",");
        }
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_list_history", history.toString()).commit();
        start(Intent.ACTION_MAIN);
        clickNav(R.id.nav_setting);
        choose(R.id.num_of_song_history, 0);
        assertEquals("25", ((TextView) main.findViewById(R.id.num_of_song)).getText().toString());
        // Popping the settings fragment brings the tabs back.
        main.getSupportFragmentManager().popBackStackImmediate();
        rows(5);
        assertEquals(25, ((RecyclerView) page(5).findViewById(R.id.rv_list_songs)).getAdapter().getItemCount());
    }

    @Test
    public void volumeDialogStepsTheVolumeAndEqualizerFallsBackToAMessage() {
        start(Intent.ACTION_MAIN);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5, one press of volume up should leave the music stream at 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        main.findViewById(R.id.btn_volume).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_volume_up).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // With activity checks on, starting an intent that no activity resolves fails as on a
        // device, so the equalizer button must show its toast instead.
        shadowOf(main.getApplication()).checkActivities(true); // no equalizer app installed
        main.findViewById(R.id.btn_equalizer).performClick();
        assertEquals(main.getString(R.string.msg_not_support_default_equalizer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void visualizerAsksForRecordAudioAndDrawsOnceGranted() {
        start(Intent.ACTION_MAIN);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_enable_visualizer).getVisibility());
        shadowOf(main.getApplication()).clearStartedServices();
        main.findViewById(R.id.btn_enable_visualizer).performClick();
        // Permission is granted before DexterActivity is built, so the request it makes comes back
        // granted. The visualizer should then show and the service should get
        // action_enable_visualizer.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent ask = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(DexterActivity.class, ask).setup();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.visualizer_full_view).getVisibility());
        assertEquals("action_enable_visualizer", shadowOf(main.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void settingsFeedbackAboutAndBuyProHiddenForProUsers() {
        // A package installed under the pro name should hide buy_pro in settings.
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.music.video.player.hdxo.pro";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
        start(Intent.ACTION_MAIN);
        clickNav(R.id.nav_setting);
        assertEquals(View.GONE, main.findViewById(R.id.buy_pro).getVisibility());
        main.findViewById(R.id.feedback).performClick();
        // Feedback starts a chooser, and the mail intent checked is carried in its EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@app.example", mail.getDataString());
        main.findViewById(R.id.about).performClick();
        TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The about dialog's message must end with the version name after a colon.
        assertTrue(about.getText().toString().endsWith(": 1.0"));
    }

    @Test
    public void backOnTheTutorialStays() {
        // Back leaves the tutorial open. Only the start button opens MainActivity and finishes the
        // tutorial.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertTrue(tutorial.getSupportFragmentManager().findFragmentById(R.id.container_view) instanceof TutorialFragment);
        tutorial.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(tutorial.isFinishing());
        tutorial.findViewById(R.id.btn_start_app).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}

