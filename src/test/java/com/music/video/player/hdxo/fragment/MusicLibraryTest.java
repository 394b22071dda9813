/*
 * Drives the music section of MainActivity under Robolectric by clicking real views, menus and
 * dialogs, then checks the results in the static PlayerState queue, in MediaQueries and on disk.
 * setUp resets the player state, registers four songs through MediaFixture and builds the
 * activity. Each test then works through helpers that find the pager's tab fragments, tap list
 * rows, open action dialogs and press the positive button of the latest alert. AsyncTask bodies
 * run inline, and idle() advances the main looper after every click so posted UI updates land
 * before the next assertion. Started services and activities are read back from Robolectric
 * shadows.
 */
package com.music.video.player.hdxo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.music.ringdroid.RingdroidEditActivity;
import com.music.video.player.hdxo.MediaFixture;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.model.PositionItem;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.service.PlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Songs, albums, artists, playlists, history and search, driven through MainActivity's views. */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {
    private Application app;
    private MainActivity activity;
    /**
     * Media ids that MediaFixture returns for the four songs made in setUp, used to compare queue
     * and playlist contents by id.
     */
    private long alpha, bravo, charlie, delta;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaFixture.install();
        // Runs AsyncTask bodies on the calling thread, so loads started by a click are finished
        // when idle() delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PlayerState is static and outlives a test, so its queue, shuffle order, indices and
        // flags are reset here; otherwise one test's playback would carry into the next.
        PlayerState.songs.clear();
        PlayerState.shuffleOrder.clear();
        PlayerState.lastSongId = -1;
        PlayerState.currentIndex = -1;
        PlayerState.isPaused = true;
        PlayerState.shuffleEnabled = false;
        // Static as well, so it is cleared for the same reason as PlayerState.
        PlaybackService.messageHandler = null;
        // Titles, artists, albums and dates differ so that every order and filter tells them apart.
        alpha = song("Alpha", "Ann", "One", 3000);
        bravo = song("Bravo", "Ann", "One", 1000);
        charlie = song("Charlie", "Bob", "Two", 2000);
        delta = song("Delta", "Bob", "Two", 4000);
        // Built only after the songs exist, so the first library load already lists all four.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void songsSortFromTheToolbarAndATapQueuesTheListAndStartsPlayback() throws Exception {
        // Each menu item is paired with the order it must give. With dates Alpha 3000, Bravo 1000,
        // Charlie 2000 and Delta 4000, ascending time gives Bravo, Charlie, Alpha, Delta, and
        // descending gives the reverse.
        int[] items = {R.id.menu_sort_by_za, R.id.menu_sort_by_az, R.id.menu_sort_order_time_asc, R.id.menu_sort_order_time_desc};
        String[][] orders = {{"Delta", "Charlie", "Bravo", "Alpha"}, {"Alpha", "Bravo", "Charlie", "Delta"},
                {"Bravo", "Charlie", "Alpha", "Delta"}, {"Delta", "Alpha", "Charlie", "Bravo"}};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu(items[i]));
            assertEquals(Arrays.asList(orders[i]), titles(list(0), R.id.song_title));
        }
        // After the descending-time sort the list is Delta, Alpha, Charlie, Bravo, so row 2 is
        // Charlie. The whole shown list becomes the queue in that order, and Charlie becomes the
        // last song.
        tapRow(list(0), 2);
        assertEquals(ids(delta, alpha, charlie, bravo), queue());
        assertEquals(charlie, PlayerState.lastSongId);
        assertService("action_play");

        // The saved sort, which ignores case, holds after a restart.
        menu(R.id.menu_sort_by_za);
        // Sorted by raw character codes, a lowercase title would come after every capitalised one
        // and so be first in Z-A. Ignoring case, "aardvark" compares before "Alpha" and ends up
        // last.
        song("aardvark", "Ann", "One", 5000);
        // A fresh activity rereads the saved sort and the library, which now holds five songs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(Arrays.asList("Delta", "Charlie", "Bravo", "Alpha", "aardvark"), titles(list(0), R.id.song_title));
    }

    @Test
    public void albumDetailListsItsSongsAndAlbumActionsChangeTheQueue() {
        tab(1);
        assertEquals(Arrays.asList("One", "Two"), titles(list(1), R.id.title));
        // Albums One (Alpha, Bravo) and Two (Charlie, Delta) come from the setUp songs.
        tapRow(list(1), 0);
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(detailList(), R.id.song_title));
        // Tapping a song in the album detail queues only that album's songs.
        tapRow(detailList(), 0);
        assertEquals(ids(alpha, bravo), queue());
        back();

        // Adding album Two appends Charlie and Delta. Adding it a second time leaves the queue
        // unchanged, so songs already queued are not added twice.
        albumAction(1, R.id.btn_add_to_queue);
        assertEquals(ids(alpha, bravo, charlie, delta), queue());
        albumAction(1, R.id.btn_add_to_queue);
        assertEquals(ids(alpha, bravo, charlie, delta), queue());
        // Play next moves Charlie and Delta to just after the playing Alpha, taking them out of
        // their old places rather than duplicating them, which leaves Bravo last.
        albumAction(1, R.id.btn_play_next);
        assertEquals(ids(alpha, charlie, delta, bravo), queue());
        // Shuffle on album One replaces the whole queue with its two songs and turns shuffle on.
        albumAction(0, R.id.btn_shuffle);
        assertEquals(ids(alpha, bravo), queue());
        assertTrue(PlayerState.shuffleEnabled);
    }

    @Test
    public void changeAlbumArtFromAContentPickerAndTheDetailShowsArtAboveItsSongs() throws Exception {
        tab(1);
        // A tall 400 by 2000 picture, so the later height check shows that the header is not sized
        // by the image.
        File image = new File(app.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Album art is looked up by album id, taken here from Charlie, which is in album Two.
        long albumId = MediaQueries.getSongById(app, charlie).getAlbumId();
        assertNull(MediaQueries.getAlbumArt(app, albumId));
        // A picker's content uri with no _data column, first for a file it cannot open.
        for (String name : new String[]{"missing.png", "cover.png"}) {
            // Row 1 is album Two. The action starts a picker for a result, whose intent is read
            // back and answered below.
            albumAction(1, R.id.btn_change_album_art);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            Uri uri = FileProvider.getUriForFile(app, "com.music.video.player.hdxo.provider", new File(app.getFilesDir(), name));
            // Delivers RESULT_OK with the uri as data, as a picker would. idle() lets the change
            // finish before the next pass.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            idle();
        }
        // The failure message came from the missing file and is still the latest toast after the
        // second, successful pick.
        assertEquals(app.getString(R.string.msg_change_album_art_fail), ShadowToast.getTextOfLatestToast());
        // Album Two had no art at the start and has some now.
        assertNotNull(MediaQueries.getAlbumArt(app, albumId));

        tapRow(list(1), 1);
        ImageView art = content().requireView().findViewById(R.id.thumbnail_background);
        // The drawable may appear only after real time passes, so the loop waits in 50 ms steps,
        // up to 100 tries or about 5 seconds, idling the looper after each step.
        for (int i = 0; i < 100 && art.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(art.getDrawable());
        assertEquals(Arrays.asList("Charlie", "Delta"), titles(detailList(), R.id.song_title));
        // The art fills the header, whose height comes from its texts and buttons, not from the picture.
        int header = content().requireView().findViewById(R.id.header_content).getHeight();
        // Both the image and its parent match the header height, so the 2000-pixel-tall picture
        // does not stretch the header.
        assertEquals(header, art.getHeight());
        assertEquals(header, ((View) art.getParent()).getHeight());
    }

    @Test
    public void artistDetailListsItsSongsAndShufflesThemAll() {
        tab(2);
        // The artists are Ann (Alpha, Bravo) and Bob (Charlie, Delta), and row 1 is Bob.
        assertEquals(Arrays.asList("Ann", "Bob"), titles(list(2), R.id.title));
        tapRow(list(2), 1);
        assertEquals(Arrays.asList("Charlie", "Delta"), titles(detailList(), R.id.song_title));
        // The detail's shuffle replaces the queue with the artist's songs in list order, sets the
        // shuffle flag and starts the service with the shuffle action.
        content().requireView().findViewById(R.id.btn_shuffle).performClick();
        assertEquals(ids(charlie, delta), queue());
        assertTrue(PlayerState.shuffleEnabled);
        assertService("action_play_shuffle");
    }

    @Test
    public void playlistsAreCreatedAddedToOverwrittenAfterConfirmRenamedAndDeleted() {
        // Row 0 is Alpha. create_new opens a name prompt, and the playlist is made holding the
        // chosen song.
        songAction(0, R.id.btn_add_to_playlist);
        dialog(PlaylistDialog.class).getDialog().findViewById(R.id.create_new).performClick();
        confirm("Mix");
        assertEquals(ids(alpha), playlistSongs());

        songAction(1, R.id.btn_add_to_playlist);
        dialog(PlaylistDialog.class).getDialog().findViewById(R.id.create_new).performClick();
        // MIX matches the existing Mix when case is ignored, so confirming the name changes
        // nothing yet and a second confirmation shows. Pressing it overwrites the playlist with
        // Bravo alone.
        confirm("MIX");
        assertEquals(ids(alpha), playlistSongs());
        confirm(null);
        assertEquals(ids(bravo), playlistSongs());

        songAction(2, R.id.btn_add_to_playlist);
        // Tapping the existing playlist row in the dialog appends Charlie to it.
        tapRow(dialog(PlaylistDialog.class).getDialog().findViewById(R.id.rv_playlist), 0);
        assertEquals(ids(bravo, charlie), playlistSongs());

        // Tab 3 holds the playlists. Its detail lists the songs in the order they were added.
        tab(3);
        tapRow(list(3), 0);
        assertEquals(Arrays.asList("Bravo", "Charlie"), titles(detailList(), R.id.song_title));
        back();
        // The row's more button opens the action dialog. Rename then prompts for the new title,
        // which both MediaQueries and the list show.
        list(3).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_more).performClick();
        idle();
        dialog(ChooseActionDialog.class).getDialog().findViewById(R.id.btn_rename).performClick();
        confirm("Road");
        assertEquals("Road", MediaQueries.getPlaylists(app).get(0).getTitle());
        assertEquals(Arrays.asList("Road"), titles(list(3), R.id.playlist_title));
        list(3).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_more).performClick();
        idle();
        // Delete asks for a confirmation before it removes the only playlist.
        dialog(ChooseActionDialog.class).getDialog().findViewById(R.id.btn_delete).performClick();
        confirm(null);
        assertTrue(MediaQueries.getPlaylists(app).isEmpty());
    }

    @Test
    public void searchFiltersTitlesIgnoringCaseAndPlaysTheTappedSong() {
        menu(R.id.action_search);
        SearchView search = content().requireView().findViewById(R.id.search);
        // "hAR" finds only Charlie, so matching ignores case and looks inside titles, not just at
        // their start.
        search.setQuery("hAR", false);
        idle();
        RecyclerView results = content().requireView().findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Charlie"), titles(results, R.id.song_title));
        // Every title contains an a, so all four match.
        search.setQuery("A", false);
        idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), titles(results, R.id.song_title));
        // Only Delta contains "ta". Tapping it queues that single result rather than the whole
        // library.
        search.setQuery("ta", false);
        idle();
        tapRow(results, 0);
        assertEquals(ids(delta), queue());
        assertService("action_play");
        // Playing from search returns the content area to MainFragment.
        assertTrue(content() instanceof MainFragment);
    }

    @Test
    public void renameChangesTheFileAndItsRow() {
        String oldPath = MediaQueries.getSongById(app, bravo).getPath();
        songAction(1, R.id.btn_rename);
        confirm("Echo");
        SongItem renamed = MediaQueries.getSongById(app, bravo);
        assertEquals("Echo", renamed.getTitle());
        // The file is renamed in its own folder with the .mp3 extension kept, the old file is
        // gone, and the row at the same position shows the new title.
        assertEquals(new File(new File(oldPath).getParent(), "Echo.mp3").getPath(), renamed.getPath());
        assertTrue(new File(renamed.getPath()).exists());
        assertFalse(new File(oldPath).exists());
        assertEquals("Echo", titles(list(0), R.id.song_title).get(1));
    }

    @Test
    public void deleteRefusesThePlayingSongAndRemovesAnother() {
        // Playing row 0 makes Alpha the song that the delete action must refuse.
        tapRow(list(0), 0);
        String playing = MediaQueries.getSongById(app, alpha).getPath();
        songAction(0, R.id.btn_delete);
        // The refusal shows a toast and asks for no confirmation, and the file stays.
        assertEquals(app.getString(R.string.msg_delete_playing_song), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(playing).exists());

        String other = MediaQueries.getSongById(app, bravo).getPath();
        songAction(1, R.id.btn_delete);
        // After confirming, Bravo is gone from disk, from MediaQueries, from the list and from the
        // playing queue.
        confirm(null);
        assertFalse(new File(other).exists());
        assertNull(MediaQueries.getSongById(app, bravo));
        assertEquals(Arrays.asList("Alpha", "Charlie", "Delta"), titles(list(0), R.id.song_title));
        assertEquals(ids(alpha, charlie, delta), queue());
    }

    @Test
    public void deletingASongBeforeThePlayingOneKeepsTheShuffleOnTheOtherSongs() {
        tapRow(list(0), 2);
        // Turns shuffle on with the button of the fragment in play_song_container, the player bar,
        // while row 2 plays.
        activity.getSupportFragmentManager().findFragmentById(R.id.play_song_container).requireView().findViewById(R.id.btn_shuffle).performClick();
        // Row 0 sits before the playing song in the queue, so deleting it shifts the queue. The
        // current index must still point at Charlie, and the shuffle order must hold indices of
        // exactly the two other remaining songs.
        songAction(0, R.id.btn_delete);
        confirm(null);
        assertEquals(charlie, PlayerState.songs.get(PlayerState.currentIndex).getId());
        List<Long> next = new ArrayList<>();
        for (int i : PlayerState.shuffleOrder) next.add(PlayerState.songs.get(i).getId());
        // The shuffle order is random, so the ids are sorted before they are compared.
        next.sort(null);
        assertEquals(ids(bravo, delta), next);
    }

    @Test
    public void cutStartsTheEditorWithTheFile() {
        // Row 2's cut action opens the editor activity and passes the song's path under file_name.
        songAction(2, R.id.btn_cut);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(MediaQueries.getSongById(app, charlie).getPath(), editor.getStringExtra("file_name"));
    }

    @Test
    public void ringtoneAsksForWriteSettingsFirstThenSetsTheSong() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings app op refused, setting a ringtone first shows an explanation to
        // confirm and then opens a settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        songAction(3, R.id.btn_set_as_ringtone);
        confirm(null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Grants the op before the result returns, so handling the result can write the ringtone.
        // The default ringtone uri then ends with Delta's media id.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(delta, Long.parseLong(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getLastPathSegment()));
    }

    @Test
    public void clearHistoryFromTheMenuEmptiesTheHistoryTab() {
        tapRow(list(0), 1);
        // Runs a real service instance with the play intent from the tap, after which the history
        // tab shows Bravo.
        Robolectric.buildService(PlaybackService.class, lastService()).create().startCommand(0, 1);
        // Tab 5 is history.
        tab(5);
        assertEquals(Arrays.asList("Bravo"), titles(list(5), R.id.song_title));
        menu(R.id.action_delete);
        // After clearing, the list is hidden, the empty-state text shows, and the adapter holds no
        // rows.
        confirm(null);
        assertEquals(View.GONE, list(5).getVisibility());
        assertEquals(View.VISIBLE, page(5).requireView().findViewById(R.id.text_no_item).getVisibility());
        assertTrue(MediaQueries.getHistorySongs(app).isEmpty());
        assertEquals(0, list(5).getAdapter().getItemCount());
    }

    /**
     * Writes a 16-byte file into the app's external Music folder, sets its modified time from
     * dateSeconds times 1000 in milliseconds, and registers it with MediaFixture, returning the
     * new song's id. The title is also the file name, so two songs with the same title would share
     * one file.
     */
    private long song(String title, String artist, String album, long dateSeconds) throws Exception {
        File file = new File(app.getExternalFilesDir("Music"), title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        file.setLastModified(dateSeconds * 1000);
        return MediaFixture.addSong(app, file, title, artist, album, 180_000);
    }

    /**
     * Advances the paused main looper by 100 ms, running everything posted or delayed up to then.
     * Every click helper calls it, so results land before the assertions.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The fragment now in the activity's content area, which changes as screens open and close.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * Tab pages are found by the tag that a FragmentPagerAdapter gives them, built from the pager
     * id and the position.
     */
    private Fragment page(int index) {
        return content().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /**
     * Returns rv_list_songs when the page has it, and recycler_view on pages that don't.
     */
    private RecyclerView list(int tab) {
        View view = page(tab).requireView();
        RecyclerView songs = view.findViewById(R.id.rv_list_songs);
        return songs != null ? songs : view.findViewById(R.id.recycler_view);
    }

    /**
     * Album, artist and playlist details show their songs in a child fragment inside
     * layout_list_song of the current content fragment.
     */
    private RecyclerView detailList() {
        return content().getChildFragmentManager().findFragmentById(R.id.layout_list_song).requireView().findViewById(R.id.rv_list_songs);
    }

    private void tab(int index) {
        content().requireView().<ViewPager>findViewById(R.id.view_pager).setCurrentItem(index);
        idle();
    }

    /**
     * Fails if the item is hidden on the current screen, then performs it and returns whether it
     * was handled.
     */
    private boolean menu(int id) {
        Toolbar toolbar = content().requireView().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        boolean handled = toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
        return handled;
    }

    /**
     * Clicks the first ImageButton found depth-first in the toolbar to go back from a detail
     * screen.
     */
    private void back() {
        find(content().requireView().findViewById(R.id.toolbar), ImageButton.class).get(0).performClick();
        idle();
    }

    /**
     * Clicks item_song when the row has one, and the whole row otherwise. The position must
     * already have a bound view holder, or the lookup returns null.
     */
    private void tapRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (row.findViewById(R.id.item_song) != null ? row.findViewById(R.id.item_song) : row).performClick();
        idle();
    }

    /**
     * Opens the more menu of a row in the songs tab and clicks a button in the SongActionDialog it
     * shows.
     */
    private void songAction(int row, int button) {
        list(0).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.more_action).performClick();
        idle();
        dialog(SongActionDialog.class).getDialog().findViewById(button).performClick();
        idle();
    }

    /**
     * Does the same for the albums tab, whose rows open a ChooseActionDialog.
     */
    private void albumAction(int row, int button) {
        list(1).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_more).performClick();
        idle();
        dialog(ChooseActionDialog.class).getDialog().findViewById(button).performClick();
        idle();
    }

    /**
     * Returns the first fragment of the given type whose dialog is showing, so a dismissed dialog
     * that is still attached is skipped. Fails the test when none is showing.
     */
    private DialogFragment dialog(Class<? extends DialogFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog().isShowing()) return (DialogFragment) fragment;
        }
        throw new AssertionError("No " + type.getSimpleName() + " showing");
    }

    /** Types text (when given) into the latest alert dialog and presses its positive button. */
    private void confirm(String text) {
        // The latest dialog must be an androidx AlertDialog, or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (text != null) {
            // The first EditText found depth-first in the dialog's window receives the text.
            EditText field = find(dialog.getWindow().getDecorView(), EditText.class).get(0);
            field.setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Collects every view of the type in a depth-first walk, each parent before its children, so
     * views inside nested groups are found too.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Asserts that the list is visible, so a screen showing its empty state fails here. Then reads
     * the given text of each adapter position, each of which must have a bound view holder.
     */
    private static List<String> titles(RecyclerView list, int textId) {
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        }
        return titles;
    }

    private static List<Long> ids(long... ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) list.add(id);
        return list;
    }

    /**
     * The queue as ids, in PlayerState order.
     */
    private static List<Long> queue() {
        List<Long> list = new ArrayList<>();
        for (SongItem song : PlayerState.songs) list.add(song.getId());
        return list;
    }

    /**
     * Songs of the first playlist MediaQueries returns; these tests keep at most one playlist.
     */
    private List<Long> playlistSongs() {
        List<Long> list = new ArrayList<>();
        PositionItem playlist = MediaQueries.getPlaylists(app).get(0);
        for (SongItem song : MediaQueries.getPlaylistSongs(app, playlist.getId())) list.add(song.getId());
        return list;
    }

    /** The last intent started at a service (MainActivity's bind intent is listed among them). */
    private Intent lastService() {
        // Throws IndexOutOfBoundsException when no service has been started.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    private void assertService(String action) {
        // Checks that the latest service intent targets PlaybackService with the given action.
        Intent intent = lastService();
        assertEquals(PlaybackService.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }
}
