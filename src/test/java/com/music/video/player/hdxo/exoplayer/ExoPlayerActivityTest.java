/*
 * Robolectric tests cover the video player activity. setUp installs MediaFixture and registers one
 * video at Movies/beach.mp4. start() launches the activity with name, path and start-time extras
 * and keeps the player from its player view. Tests click toolbar buttons, work the dialogs that
 * open, and check the player's playback parameters and the stored timer preferences.
 */
package com.music.video.player.hdxo.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CompoundButton;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.music.video.player.hdxo.MediaFixture;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {
    private Application app;
    private File video;
    private ActivityController<ExoPlayerActivity> controller;
    /**
     * Set only by start, so every test calls start before touching it.
     */
    private Player player;

    @Before
    public void setUp() {
        MediaFixture.install();
        app = RuntimeEnvironment.getApplication();
        video = new File(Environment.getExternalStorageDirectory(), "Movies/beach.mp4");
        MediaFixture.addVideo(app, video, "1280x720", 215000);
    }

    private void start(long from) {
        Intent intent = new Intent(app, ExoPlayerActivity.class).putExtra("video_name", "beach.mp4")
                .putExtra("video_path", video.getAbsolutePath()).putExtra("last_video_time", from);
        controller = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        player = ((StyledPlayerView) controller.get().findViewById(R.id.player_view)).getPlayer();
    }

    private void open(int button) {
        controller.get().findViewById(button).performClick();
        // Advances the main looper 100 ms so the dialog opened by the click is showing before the
        // test looks it up.
        idle(Duration.ofMillis(100));
    }

    @Test
    public void speedAndPitchDialogsChangeThePlayer() {
        // Writes the pitch preference before start, so the player should come up with pitch 1.5.
        AppUtils.getPreferences(app).edit().putFloat("pref_pitch", 1.5f).apply();
        start(0);
        assertEquals(1.5f, player.getPlaybackParameters().pitch, 0);
        open(R.id.btn_speed);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_increase_speed).performClick();
        // One increase moves speed from 1.0 to 1.05; the two decreases that follow give 1.05 -
        // 0.05 - 0.05 = 0.95.
        assertEquals(1.05f, player.getPlaybackParameters().speed, 0.001);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reduce_speed).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reduce_speed).performClick();
        assertEquals(0.95f, player.getPlaybackParameters().speed, 0.001);
        assertEquals(1.5f, player.getPlaybackParameters().pitch, 0);
        open(R.id.btn_pitch);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reset).performClick();
        // Reset restores pitch to 1.0 and leaves the speed at 0.95.
        assertEquals(1.0f, player.getPlaybackParameters().pitch, 0);
        assertEquals(0.95f, player.getPlaybackParameters().speed, 0.001);
    }

    @Test
    public void stopTimerPausesPlaybackWhenItsMinutesPass() {
        start(0);
        open(R.id.btn_timer);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_one).performClick();
        ((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.btn_enable_timer)).setChecked(true);
        // One tap of add-one leaves a stored countdown of 6 minutes.
        assertEquals(6, AppUtils.getPreferences(app).getInt("pref_video_time_countdown", 0));
        idle(Duration.ofMinutes(5));
        // After 5 minutes playback continues; one more minute reaches the 6 and pauses it.
        assertTrue(player.getPlayWhenReady());
        idle(Duration.ofMinutes(1));
        assertFalse(player.getPlayWhenReady());
        // When the timer fires it also clears its enable preference, and the default of true would
        // catch a missing write.
        assertFalse(AppUtils.getPreferences(app).getBoolean("pref_enable_video_timer", true));
    }

    private static void idle(Duration duration) {
        // Moves the main looper's clock forward by the duration, running every delayed task due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
