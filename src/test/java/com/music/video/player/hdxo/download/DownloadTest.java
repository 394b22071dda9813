/*
 * Robolectric integration tests drive the download screen and the download service against an HTTP
 * server on loopback that serves a fixed payload. setUp starts the server, subscribes this class
 * to EventBus and creates the service. Tests then queue work, and deliver() hands each recorded
 * start-service Intent to that service's onStartCommand by hand. Download events are collected in
 * a queue that the await helpers drain in order. tearDown releases any slow responses before it
 * destroys the screen and the service and stops the server.
 */
package com.music.video.player.hdxo.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.DownloadActivity;
import com.music.video.player.hdxo.activity.MediaPlayerActivity;
import com.music.video.player.hdxo.service.MyDownloadService;
import com.soltara.exoplayer.model.MediaItem;
import com.soltara.sdownloader.DownloadManagerService;
import com.soltara.sdownloader.DownloadManagerService.DownloadEvent;
import com.soltara.sdownloader.Downloader;
import com.soltara.sdownloader.fb.FbModel;
import com.soltara.sdownloader.fb.SModel;
import com.soltara.sdownloader.sql.DownloadItem;
import com.soltara.sdownloader.sql.DownloadStatus;
import com.soltara.sdownloader.utils.DownloadStorage;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A 100,000-byte payload filled with the value 7 in setUp. Every response is a prefix of it,
     * so a sized path must not ask for more than BODY.length bytes.
     */
    static final byte[] BODY = new byte[100_000];
    /**
     * While this latch is open (count 1), /slow responses trickle out; tearDown counts it down so
     * they finish at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by onEvent on whatever thread posts and drained by await; a LinkedBlockingQueue lets
     * both sides run concurrently.
     */
    private final BlockingQueue<DownloadEvent> events = new LinkedBlockingQueue<>();
    private Application app;
    private HttpServer server;
    private String base;
    private ActivityController<DownloadActivity> screen;
    private ServiceController<MyDownloadService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, and base reads the chosen port back from the
        // server afterwards.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // A path such as /40000/track.mp3 splits into "", "40000" and "track.mp3", so index 1
            // gives a 40,000-byte response; any other path gets the full 100,000 bytes.
            int length = path.matches("/\\d+/.*") ? Integer.parseInt(path.split("/")[1]) : BODY.length;
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                // A /slow path sends 100-byte chunks every 20 ms while the latch is open, stopping
                // at most at 99,900 bytes (999 chunks, about 20 seconds). That keeps a transfer
                // running for longer than one 10-second await, so a cancel lands mid-download.
                for (; path.startsWith("/slow") && release.getCount() > 0 && sent < BODY.length - 100; sent += 100) {
                    out.write(BODY, sent, 100);
                    out.flush();
                    Thread.sleep(20);
                }
                // Writes whatever is left: the whole body when nothing was trickled, or for
                // example the last 100 bytes after 99,900 trickled ones.
                out.write(BODY, sent, length - sent);
            } catch (Exception ignored) {
            }
        });
        // A cached pool serves requests in parallel, so two slow downloads can run at once instead
        // of queueing on the server's dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        EventBus.getDefault().register(this);
        // Only create() runs here; start commands reach the service through deliver().
        service = Robolectric.buildService(MyDownloadService.class).create();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets slow handlers write their remaining bytes instead of
        // still trickling when the server stops.
        release.countDown();
        EventBus.getDefault().unregister(this);
        // Only tests that open the screen set this field, so it can be null.
        if (screen != null) screen.destroy();
        service.destroy();
        server.stop(0);
    }

    @Subscribe
    public void onEvent(DownloadEvent event) {
        events.add(event);
    }

    private RecyclerView openScreen() {
        // setup() carries the activity through create, start and resume, so its views exist on
        // return.
        screen = Robolectric.buildActivity(DownloadActivity.class).setup();
        return screen.get().findViewById(R.id.rv_downloads);
    }

    /**
     * Adds the storage row before asking the service to start, then delivers the recorded start
     * Intent. The model is returned so the test can read its destination path in the app's
     * external Download folder.
     */
    private FbModel start(String name) throws InterruptedException {
        FbModel model = new FbModel();
        model.setType(SModel.SModelConstants.getFacebookName());
        model.setPlayableUrl(base + "/" + name, true);
        model.setDstPath(new File(app.getExternalFilesDir("Download"), name).getPath());
        DownloadStorage.INSTANCE.add(app, model);
        MyDownloadService.Companion.startDownload(app, model);
        deliver();
        return model;
    }

    /**
     * Robolectric records started services instead of running them. This waits until one is
     * recorded and passes it to the existing service with startId 1; the array lets the lambda
     * hand the Intent out.
     */
    private void deliver() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        service.get().onStartCommand(next[0], 0, 1);
    }

    /** Taps add until the options open: DownloaderUtils' tap guard keeps its time across tests. */
    private void startOnScreen(String link) throws InterruptedException {
        waitFor(() -> {
            // Each try moves the main looper's clock forward a second, so the tap guard's interval
            // can pass before the next click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen.get().findViewById(R.id.btn_add_download).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return screen.get().findViewById(R.id.edit_download_url) != null;
        });
        ((EditText) screen.get().findViewById(R.id.edit_download_url)).setText(link);
        screen.get().findViewById(R.id.btn_start_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start tap queues a service start, which has to be handed over here like any other.
        deliver();
    }

    /**
     * Each poll waits up to 10 seconds for the next event, and non-matching events are dropped for
     * good. The helper fails only when no event at all arrives within 10 seconds.
     */
    private DownloadEvent await(Predicate<DownloadEvent> match) throws InterruptedException {
        for (DownloadEvent e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (match.test(e)) return e;
        }
        throw new AssertionError("no event");
    }

    private DownloadEvent await(int type, String path) throws InterruptedException {
        // A complete-type event counts only when its code is CODE_COMPLETE; other types match on
        // type and save path alone.
        return await(e -> e.getType() == type && e.getPathSave().equals(path)
                && (type != DownloadEvent.Companion.getTYPE_COMPLETE() || e.getCode() == Downloader.CODE_COMPLETE));
    }

    private void awaitProgress(String path) throws InterruptedException {
        // Any event for the path with a code below CODE_COMPLETE counts as progress;
        // screenListsTheDatabaseWithProgress shows such a code, 42, displayed as a percentage.
        await(e -> e.getPathSave().equals(path) && e.getCode() < Downloader.CODE_COMPLETE);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, draining the main looper each round so posted
        // callbacks can run. It is package-visible so MediaPlayerActivityTest can reuse it.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<DownloadItem> rows() throws InterruptedException {
        AtomicReference<List<DownloadItem>> ref = new AtomicReference<>();
        // Storage loads are delivered through a callback, so the list is captured and waited for;
        // the lambda returns Unit.INSTANCE because the callback is a Kotlin function type.
        DownloadStorage.INSTANCE.load(app, items -> {
            ref.set(items);
            return Unit.INSTANCE;
        });
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    private static String row(RecyclerView list, int position) {
        // Measuring and laying out forces the RecyclerView to bind child views. A missing child
        // returns null, so waitFor can keep retrying until the row appears.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        if (list.getChildCount() <= position) return null;
        TextView name = list.getChildAt(position).findViewById(R.id.download_name);
        TextView status = list.getChildAt(position).findViewById(R.id.download_status);
        return name.getText() + " " + status.getText();
    }

    @Test
    public void optionsScreenDownloadsListsAndOpens() throws Exception {
        RecyclerView list = openScreen();
        DownloadActivity activity = screen.get();
        startOnScreen(base + "/song.mp3");

        String path = new File(app.getExternalFilesDir("Download"), "song.mp3").getPath();
        await(DownloadEvent.Companion.getTYPE_COMPLETE(), path);
        // The saved file must equal the served payload byte for byte.
        assertTrue(Arrays.equals(BODY, Files.readAllBytes(new File(path).toPath())));
        DownloadItem item = rows().get(0);
        assertEquals(DownloadStatus.DOWNLOADED, item.getState());
        assertEquals(BODY.length, item.getSize());
        assertEquals("Download complete: song.mp3", ShadowToast.getTextOfLatestToast());
        // The row text is the name and status joined by a space, and the adapter may update after
        // the toast, hence the wait.
        waitFor(() -> "song.mp3 Downloaded".equals(row(list, 0)));

        // Tapping a finished row is expected to start the media player with the saved file's path.
        list.getChildAt(0).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, ((MediaItem) play.getParcelableExtra(MediaPlayerActivity.EXTRA_MEDIA_ITEM)).getPath());

        activity.onBackPressed();
        // Going back after a download gives RESULT_OK, while a fresh screen with nothing started
        // gives RESULT_CANCELED and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ActivityController<DownloadActivity> again = Robolectric.buildActivity(DownloadActivity.class).setup();
        again.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again.get()).getResultCode());
        assertTrue(again.get().isFinishing());
        again.destroy();
    }

    @Test
    public void sameNameLinksKeepTheirOwnFilesAndRows() throws Exception {
        openScreen();
        // Both links end in track.mp3 but serve 40,000 and 50,000 bytes, so each file's size shows
        // which link it came from.
        startOnScreen(base + "/40000/track.mp3");
        startOnScreen(base + "/50000/track.mp3");
        for (int i = 0; i < 2; i++) {
            // Waits for two successful completions in any order, since the downloads run
            // concurrently.
            await(e -> e.getType() == DownloadEvent.Companion.getTYPE_COMPLETE() && e.getCode() == Downloader.CODE_COMPLETE);
        }
        List<DownloadItem> rows = rows();
        assertEquals(2, rows.size());
        String[] names = {"track.mp3", "track (1).mp3"};
        for (int i = 0; i < 2; i++) {
            File file = new File(app.getExternalFilesDir("Download"), names[i]);
            // For i = 0 this expects track.mp3 at 40,000 bytes, and for i = 1 track (1).mp3 at
            // 50,000, so the first link keeps the plain name.
            assertEquals(40_000 + i * 10_000, file.length());
            // Rows are matched by path, not by position, because storage order is not asserted.
            DownloadItem row = rows.stream().filter(r -> file.getPath().equals(r.getPath())).findFirst().get();
            assertEquals(DownloadStatus.DOWNLOADED, row.getState());
            assertEquals(file.length(), row.getSize());
        }
    }

    @Test
    public void missingUrlMarksFailed() throws Exception {
        openScreen();
        // /missing returns 404, which should raise an error event, mark the row FAILED, leave no
        // file and show the status line in the toast.
        String path = start("missing.mp3").getDstPath();
        await(DownloadEvent.Companion.getTYPE_ERROR(), path);
        assertEquals(DownloadStatus.FAILED, rows().get(0).getState());
        assertFalse(new File(path).exists());
        assertEquals("Download failed: HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopOneMarksCancel() throws Exception {
        String path = start("slow.mp4").getDstPath();
        awaitProgress(path);
        // Cancels using the stored row turned back into a model, then hands the cancel Intent to
        // the service.
        MyDownloadService.Companion.cancelDownload(app, rows().get(0).toModel());
        deliver();
        await(DownloadEvent.Companion.getTYPE_CANCEL(), path);
        assertEquals(DownloadStatus.CANCEL, rows().get(0).getState());
        assertFalse(new File(path).exists());
    }

    @Test
    public void notificationStopAllCancelsAll() throws Exception {
        String one = start("slow1.mp4").getDstPath();
        String two = start("slow2.mp4").getDstPath();
        awaitProgress(one);
        awaitProgress(two);
        // The first action of the latest foreground notification is the stop-all control. Its
        // PendingIntent's saved Intent goes straight to onStartCommand.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        service.get().onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 3);
        waitFor(() -> {
            try {
                List<DownloadItem> rows = rows();
                return rows.size() == 2 && rows.stream().allMatch(r -> r.getState() == DownloadStatus.CANCEL);
            } catch (InterruptedException e) {
                // BooleanSupplier cannot throw checked exceptions, so the interrupt from rows() is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void destroyEndsTheHandlerThread() throws Exception {
        // The service's worker thread is found by its name, DownloadManagerService; destroying the
        // service must end every such thread.
        List<Thread> loops = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("DownloadManagerService")).collect(Collectors.toList());
        assertFalse(loops.isEmpty());
        service.destroy();
        waitFor(() -> loops.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void screenListsTheDatabaseWithProgress() throws Exception {
        String[] names = {"a.mp3", "b.mp4", "c.mp4"};
        DownloadStatus[] states = {DownloadStatus.DOWNLOADED, DownloadStatus.FAILED, DownloadStatus.DOWNLOADING};
        // Seeds rows in the three states DOWNLOADED, FAILED and DOWNLOADING under the app's
        // internal files folder, without starting any download.
        for (int i = 0; i < 3; i++) {
            FbModel model = new FbModel();
            model.setPlayableUrl(base + "/" + names[i], true);
            model.setDstPath(new File(app.getFilesDir(), names[i]).getPath());
            DownloadStorage.INSTANCE.add(app, model);
            DownloadStorage.INSTANCE.updateStatus(app, model.getDstPath(), states[i]);
        }
        // Waits for one completed storage load before the screen opens, so the screen's own load
        // is expected to see all three rows.
        rows();
        RecyclerView list = openScreen();
        // An event with code 42 for c.mp4 should show on its still-downloading row as "Downloading
        // 42%".
        EventBus.getDefault().post(new DownloadEvent(DownloadEvent.Companion.getTYPE_COMPLETE(), 42, 1, base + "/c.mp4",
                new File(app.getFilesDir(), "c.mp4").getPath()));
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 3; i++) shown.append(row(list, i)).append(';');
        // The rows are checked with contains because their order on screen is not asserted.
        for (String expected : new String[]{"a.mp3 Downloaded;", "b.mp4 Failed;", "c.mp4 Downloading 42%;"}) {
            assertTrue(shown.toString(), shown.toString().contains(expected));
        }
        // A started-service Intent carrying c.mp4's model is expected, c.mp4 being the only row
        // left DOWNLOADING.
        assertEquals(base + "/c.mp4", ((FbModel) shadowOf(app).getNextStartedService()
                .getParcelableExtra(DownloadManagerService.Companion.getEXTRA_ITEM_MODEL())).getUrl());
    }
}
