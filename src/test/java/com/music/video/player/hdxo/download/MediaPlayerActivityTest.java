/*
 * Robolectric tests cover the media player screen. setUp writes two 2048-byte files into the
 * external Download folder, records them as DOWNLOADED, and waits until DownloadRepository has
 * loaded. launch() goes through the activity's static launch helper and builds the real activity
 * from the Intent that helper started. The tests then check playback, switching downloads from the
 * menu, sharing, copying the link, the info dialog and volume keys.
 */
package com.music.video.player.hdxo.download;

import com.music.video.player.hdxo.MediaFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MediaPlayerActivity;
import com.music.video.player.hdxo.utils.DownloadRepository;
import com.soltara.exoplayer.model.MediaItem;
import com.soltara.exoplayer.ui.PlayerFragment;
import com.soltara.sdownloader.fb.FbModel;
import com.soltara.sdownloader.sql.DownloadStatus;
import com.soltara.sdownloader.utils.DownloadStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    /**
     * Each file's source link is LINK plus its name, which the share, copy and info assertions
     * rely on.
     */
    private static final String LINK = "https://example.com/watch/";
    private Application app;
    private File song;
    private File clip;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaFixture.resetFileProvider();
        song = download("song.mp3");
        clip = download("clip.mp4");
        // The repository load must finish so the menu can list both downloads.
        AtomicBoolean loaded = new AtomicBoolean();
        DownloadRepository.INSTANCE.load(app, items -> {
            loaded.set(true);
            return Unit.INSTANCE;
        });
        DownloadTest.waitFor(loaded::get);
    }

    private File download(String name) throws Exception {
        File file = new File(app.getExternalFilesDir("Download"), name);
        // Creates the folder before writing, in case it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        FbModel model = new FbModel();
        model.setPlayableUrl(LINK + name, true);
        model.setDstPath(file.getPath());
        DownloadStorage.INSTANCE.add(app, model);
        DownloadStorage.INSTANCE.updateStatus(app, file.getPath(), DownloadStatus.DOWNLOADED);
        return file;
    }

    private MediaPlayerActivity launch(File file, boolean isVideo) {
        // The launch helper needs an activity to start from, so a plain Activity is built just for
        // that call.
        MediaPlayerActivity.launch(Robolectric.buildActivity(android.app.Activity.class).setup().get(), new MediaItem(file.getName(), file.getPath(), LINK + file.getName(), 0, isVideo, false, false));
        // The player is built from the Intent the helper recorded, then the main looper is drained
        // so setup posted there runs before the test inspects it.
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Uri playing(MediaPlayerActivity activity) {
        PlayerFragment fragment = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_container);
        // Playing means playWhenReady is true, and the returned URI is that of the item loaded
        // now.
        assertTrue(fragment.getPlayer().getPlayWhenReady());
        return fragment.getPlayer().getCurrentMediaItem().localConfiguration.uri;
    }

    private static AlertDialog dialog(MediaPlayerActivity activity, Class<?> type) throws InterruptedException {
        // Dialog fragments are found by their class's simple name as tag; the wait covers the gap
        // between the click and the commit.
        DownloadTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName())).getDialog();
    }

    @Test
    public void launchStopsMusicAndPlaysTheFile() {
        MediaPlayerActivity activity = launch(song, false);
        // Launching must first broadcast the stop-play action before playing the file.
        assertEquals("com.music.video.player.hdxo.ACTION_STOP_PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(Uri.fromFile(song), playing(activity));
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
    }

    @Test
    public void menuListsDownloadsAndSwitches() throws Exception {
        MediaPlayerActivity activity = launch(song, false);
        activity.findViewById(R.id.btn_player_menu).performClick();
        ListView list = dialog(activity, com.music.video.player.hdxo.fragment.download.OptionsDialog.class).getListView();
        assertEquals(2, list.getCount());
        // The menu lists titles without extensions, and their order is not fixed, so the index of
        // clip is looked up.
        int clipAt = "clip".equals(list.getItemAtPosition(0)) ? 0 : 1;
        assertEquals("clip", list.getItemAtPosition(clipAt));
        list.performItemClick(null, clipAt, clipAt);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.fromFile(clip), playing(activity));
        // The switch must update both the player and the activity's current item.
        assertEquals(clip.getPath(), activity.getMediaItem().getPath());
    }

    @Test
    public void shareSendsTheFileOrTheVideoLink() {
        launch(song, false).findViewById(R.id.btn_player_share).performClick();
        // The started Intent carries the real one under EXTRA_INTENT, as a chooser does.
        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Audio is shared with ACTION_VIEW on a content URI that the file provider builds for the
        // external Download folder.
        assertEquals("content://com.music.video.player.hdxo.provider/external_app_files/Download/song.mp3", view.getData().toString());

        launch(clip, true).findViewById(R.id.btn_player_share).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Video is shared as text with ACTION_SEND carrying the source link, not the file.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(LINK + "clip.mp4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyLinkPutsTheUrlOnTheClipboard() {
        launch(clip, true).findViewById(R.id.btn_player_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be the source link, confirmed by the copy_successful toast.
        assertEquals(LINK + "clip.mp4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoShowsTheDownload() throws Exception {
        MediaPlayerActivity activity = launch(song, false);
        activity.findViewById(R.id.btn_player_info).performClick();
        AlertDialog info = dialog(activity, com.soltara.sdownloader.ui.frag.dialog.InfoDialog.class);
        String text = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        // The info message must contain the link, the saved path and the Downloaded status.
        assertTrue(text, text.contains("Link: " + LINK + "song.mp3") && text.contains("Path: " + song.getPath()) && text.contains("Status: Downloaded"));
    }

    @Test
    public void volumeKeysAreConsumed() {
        MediaPlayerActivity activity = launch(song, false);
        // Both volume keys must be consumed, so onKeyDown returns true for each.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }
}
