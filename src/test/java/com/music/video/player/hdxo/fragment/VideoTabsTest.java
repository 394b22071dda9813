/*
 * Drives the video section of MainActivity under Robolectric. setUp registers three videos in two
 * folders through MediaFixture, opens the video tabs from the bottom navigation and runs AsyncTask
 * work inline. Tests read rows as pipe-joined visible texts, open folders and action dialogs by
 * clicking, and check started intents, saved history, files on disk and VideoLibrary. The activity
 * controller is kept so a test can pause, resume or recreate MainActivity. One test swaps the
 * executor for a list to decide when background reloads run relative to the main looper.
 */
package com.music.video.player.hdxo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.music.video.player.hdxo.MediaFixture;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.exoplayer.ExoPlayerActivity;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.VideoLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTabsTest {
    private Application app;
    private File beach, city, party;
    private long beachId, cityId;
    /**
     * Kept so tests can pause, resume and recreate the same activity; main is refreshed after each
     * recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Set before the activity is built, so its first loads also run inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaFixture.install();
        app = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        beach = new File(root, "Movies/beach.mp4");
        city = new File(root, "Movies/city.mp4");
        party = new File(root, "Camera/party.mp4");
        // The durations 215000, 65000 and 3000 show as 03:35, 01:05 and 00:03. party gets no
        // resolution, so its row lacks that field.
        beachId = MediaFixture.addVideo(app, beach, "1280x720", 215000);
        cityId = MediaFixture.addVideo(app, city, "1920x1080", 65000);
        MediaFixture.addVideo(app, party, null, 3000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Switches from the music screen to the video tabs.
        main.findViewById(R.id.nav_video).performClick();
        idle();
    }

    @Test
    public void allVideosTabListsVideosAndSearchFilters() {
        // Each visible text is followed by a "|", so party's missing resolution drops the whole
        // field instead of leaving an empty one.
        assertEquals(Arrays.asList("party.mp4|00:03|", "city.mp4|01:05|1920x1080|", "beach.mp4|03:35|1280x720|"), videoRows(page(0)));
        search(tabs().getView(), "BEA");
        assertEquals(Arrays.asList("beach.mp4|03:35|1280x720|"), videoRows(page(0)));
        // An empty query brings back all three videos.
        search(tabs().getView(), "");
        assertEquals(3, videoRows(page(0)).size());
    }

    @Test
    public void foldersTabCountsVideosAndOpensFolderWithSearch() {
        RecyclerView folders = page(1).getView().findViewById(R.id.rv_folders);
        // Camera holds party, and Movies holds beach and city; row 1 is Movies.
        assertEquals(Arrays.asList("Camera|1 videos|", "Movies|2 videos|"), rows(folders, R.id.folder_name, R.id.folder_detail));
        folders.getChildAt(1).performClick();
        idle();
        Fragment folder = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertTrue(folder instanceof VideoListFragment2);
        assertEquals(Arrays.asList("city.mp4|01:05|1920x1080|", "beach.mp4|03:35|1280x720|"), videoRows(folder));
        // The folder screen has its own toolbar search, which filters only its own videos.
        search(folder.getView(), "cit");
        assertEquals(Arrays.asList("city.mp4|01:05|1920x1080|"), videoRows(folder));
        // Tapping a row hands the video's absolute path to the player as video_path.
        list(folder).getChildAt(0).performClick();
        assertEquals(city.getAbsolutePath(), shadowOf(main).getNextStartedActivity().getStringExtra("video_path"));
    }

    @Test
    public void playingVideoStartsPlayerMovesItToFrontOfHistoryAndPlayLastResumesIt() {
        // Plays beach, city and then beach again.
        list(page(0)).getChildAt(2).performClick();
        list(page(0)).getChildAt(1).performClick();
        list(page(0)).getChildAt(2).performClick();
        idle();
        // History is saved as ids, each followed by a comma, newest first. Playing beach again
        // moves it to the front instead of adding it twice, giving beach and then city.
        assertEquals(beachId + "," + cityId + ",", AppUtils.getPreferences(app).getString("pref_list_history_video", ""));
        assertEquals(Arrays.asList("beach.mp4|03:35|1280x720|", "city.mp4|01:05|1920x1080|"), videoRows(page(2)));

        // Peeks at a recorded started activity without consuming it.
        Intent play = shadowOf(main).peekNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(beach.getAbsolutePath(), play.getStringExtra("video_path"));
        View playLast = tabs().getView().findViewById(R.id.btn_play_last_video);
        // No last position has been saved yet, so the play-last button stays hidden.
        assertFalse(playLast.isShown());

        // Runs the player with a start position of 4000 and pauses it. Pausing and resuming
        // MainActivity then shows the play-last button for that video.
        play.putExtra("last_video_time", 4000L);
        Robolectric.buildActivity(ExoPlayerActivity.class, play).setup().pause();
        controller.pause().resume();
        idle();
        assertTrue(playLast.isShown());
        playLast.performClick();
        // The resume intent carries the path, the file name and the 4000 position back to the
        // player.
        Intent resume = shadowOf(main).getNextStartedActivity();
        assertEquals(beach.getAbsolutePath(), resume.getStringExtra("video_path"));
        assertEquals("beach.mp4", resume.getStringExtra("video_name"));
        assertEquals(4000L, resume.getLongExtra("last_video_time", 0));
    }

    @Test
    public void videoActionsActOnTheChosenFile() {
        // Row 1 is city. Share starts a chooser whose wrapped intent streams a FileProvider uri
        // for that file.
        more(page(0), 1, R.id.action_share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.music.video.player.hdxo.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Movies/city.mp4"));

        // Row 2 is beach. The detail dialog puts its duration on a line of its own and ends with
        // its path.
        more(page(0), 2, R.id.action_detail);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("03:35\n"));
        assertTrue(message.getText().toString().endsWith(beach.getAbsolutePath()));

        // Cut starts a market: store link from the application context, so it is read from the
        // app's shadow rather than the activity's.
        more(page(0), 1, R.id.action_cut);
        assertEquals("market://details?id=com.editor.mp3.cutter.ringtone.video.maker.trimmer",
                shadowOf(app).getNextStartedActivity().getDataString());

        // Rename pre-fills the name without its extension and keeps .mp4 when it saves.
        more(page(0), 2, R.id.action_rename);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("beach", find(edit.getWindow().getDecorView(), EditText.class).getText().toString());
        find(edit.getWindow().getDecorView(), EditText.class).setText("sunset");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File sunset = new File(beach.getParentFile(), "sunset.mp4");
        assertTrue(sunset.exists() && !beach.exists());
        // The renamed entry stays at position 2 in VideoLibrary and in the list.
        assertEquals(sunset.getAbsolutePath(), VideoLibrary.getAllVideos(app).get(2).getPath());
        assertEquals("sunset.mp4|03:35|1280x720|", videoRows(page(0)).get(2));

        // Deleting city after the confirmation removes the file, the library entry and its row,
        // and drops the Movies count to 1.
        more(page(0), 1, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(city.exists());
        assertEquals(2, VideoLibrary.getAllVideos(app).size());
        assertEquals(Arrays.asList("party.mp4|00:03|", "sunset.mp4|03:35|1280x720|"), videoRows(page(0)));
        RecyclerView folders = page(1).getView().findViewById(R.id.rv_folders);
        assertEquals(Arrays.asList("Camera|1 videos|", "Movies|1 videos|"), rows(folders, R.id.folder_name, R.id.folder_detail));
    }

    @Test
    public void deletingInFolderListRemovesOnlyThatVideo() {
        // Row 0 of Movies is city; only that file is deleted, and beach stays.
        Fragment folder = openMovies();
        more(folder, 0, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(city.exists());
        assertTrue(beach.exists());
        assertEquals(Arrays.asList("beach.mp4|03:35|1280x720|"), videoRows(folder));
    }

    @Test
    public void renamingVideoWithoutExtensionInFolderKeepsItsNewName() {
        File clip = new File(beach.getParentFile(), "clip");
        // A video with no extension shows as row 0 of Movies. Renaming it adds no extension, since
        // it had none.
        MediaFixture.addVideo(app, clip, null, 1000);
        more(openMovies(), 0, R.id.action_rename);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        find(edit.getWindow().getDecorView(), EditText.class).setText("sunset");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File sunset = new File(clip.getParentFile(), "sunset");
        assertTrue(sunset.exists() && !clip.exists());
        assertEquals(sunset.getAbsolutePath(), VideoLibrary.getAllVideos(app).get(0).getPath());
    }

    @Test
    public void actionDialogAndListsComeBackAfterRecreation() {
        // Opens the action dialog for beach and recreates the activity while it shows. The
        // restored dialog must still target beach, and history stays empty because nothing was
        // played.
        list(page(0)).getChildAt(2).findViewById(R.id.btn_more).performClick();
        recreate();
        assertEquals(0, videoRows(page(2)).size());
        assertDetailsOf(beach);

        Fragment folder = openMovies();
        // Repeats this inside the Movies folder, which must come back with its title and both
        // rows.
        list(folder).getChildAt(1).findViewById(R.id.btn_more).performClick();
        recreate();
        folder = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertEquals("Movies", ((Toolbar) folder.getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(2, videoRows(folder).size());
        assertDetailsOf(beach);
    }

    @Test
    public void reloadsChangeTheShownListsOnTheMainThread() throws Exception {
        // Background halves of AsyncTasks are collected here instead of running, so the test
        // decides when they run relative to the main looper.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        File root = Environment.getExternalStorageDirectory();
        // A new video in a new Clips folder, which only a reload picks up.
        MediaFixture.addVideo(app, new File(root, "Clips/new.mp4"), null, 1000);
        ((VideoListFragment) page(0)).loadVideos();
        ((FolderVideoFragment) page(1)).loadFolders();
        // Runs the queued background work. Its results are posted to the main looper, which has
        // not been idled yet.
        runAll(background);
        // A tap before the main thread takes the reload opens what the row shows.
        list(page(0)).getChildAt(0).performClick();
        assertEquals(party.getAbsolutePath(), shadowOf(main).getNextStartedActivity().getStringExtra("video_path"));
        // Opening the folder idles the looper, which also delivers the earlier results. The
        // folder's own load is then run and delivered.
        Fragment folder = openMovies();
        runAll(background);
        idle();
        assertEquals(Arrays.asList("city.mp4|01:05|1920x1080|", "beach.mp4|03:35|1280x720|"), videoRows(folder));

        MediaFixture.addVideo(app, new File(beach.getParentFile(), "newer.mp4"), null, 1000);
        // SwipeRefreshLayout has no public getter for its listener, so the private field is read
        // by reflection to trigger a pull-to-refresh.
        Field swipe = SwipeRefreshLayout.class.getDeclaredField("mListener");
        swipe.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) swipe.get(folder.getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
        runAll(background);
        // The reload's result still waits on the looper, so row 0 is still city. After idle, the
        // newer video comes first.
        list(folder).getChildAt(0).performClick();
        assertEquals(city.getAbsolutePath(), shadowOf(main).getNextStartedActivity().getStringExtra("video_path"));
        idle();
        assertEquals("newer.mp4|00:01|", videoRows(folder).get(0));
    }

    /**
     * Row 1 of the folders tab is Movies. Returns the folder fragment that replaces the tabs.
     */
    private Fragment openMovies() {
        ((RecyclerView) page(1).getView().findViewById(R.id.rv_folders)).getChildAt(1).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * Idles before and after, so pending work lands and the restored fragments finish their loads.
     */
    private void recreate() {
        idle();
        main = controller.recreate().get();
        idle();
    }

    /**
     * Clicks the detail action in the latest dialog, expected to be the restored action dialog,
     * and checks that the dialog that follows names the file.
     */
    private void assertDetailsOf(File video) {
        ShadowDialog.getLatestDialog().findViewById(R.id.action_detail).performClick();
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith(video.getAbsolutePath()));
    }

    /**
     * Copies and clears the list first, so tasks added while these run wait for the next call
     * instead of changing the list being iterated.
     */
    private static void runAll(List<Runnable> tasks) {
        List<Runnable> run = new ArrayList<>(tasks);
        tasks.clear();
        run.forEach(Runnable::run);
    }

    /**
     * Opens a row's more dialog on any video list and clicks an action in it.
     */
    private void more(Fragment page, int row, int action) {
        list(page).getChildAt(row).findViewById(R.id.btn_more).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        idle();
    }

    /**
     * Sets the query on the toolbar's search action view without submitting, then idles so the
     * filtered rows show.
     */
    private static void search(View screen, String query) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        idle();
    }

    private VideoTabsFragment tabs() {
        return (VideoTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * Pages are found by the FragmentPagerAdapter tag made from the pager id and the position.
     */
    private Fragment page(int position) {
        return tabs().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.rv_videos);
    }

    private static List<String> videoRows(Fragment page) {
        // Title, duration and resolution of each row.
        return rows(list(page), R.id.title, R.id.duration, R.id.resolution);
    }

    /**
     * Reads only laid-out children, so rows that are not laid out are not counted; hidden texts
     * are skipped.
     */
    private static List<String> rows(RecyclerView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                TextView text = list.getChildAt(i).findViewById(id);
                if (text.getVisibility() == View.VISIBLE) row.append(text.getText()).append('|');
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Returns the first view of the type in a depth-first walk, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Advances the paused main looper by 100 ms, so posted and briefly delayed work runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
