package com.music.video.player.hdxo.exoplayer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.BaseActivity;
import com.music.video.player.hdxo.fragment.PlaybackSpeedDialog;
import com.music.video.player.hdxo.fragment.PlaybackSpeedDialog2;
import com.music.video.player.hdxo.fragment.VideoTimerDialog;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.BrightnessUtils;

import java.io.File;

/**
 * Plays the video file in extra "video_path" (title "video_name"), from "last_video_time" ms when
 * given. Its buttons open the speed, pitch and stop-timer dialogs, which report back through the
 * three listeners. On pause it records the video as the last one played, which the video tabs'
 * play-last button resumes.
 */
public class ExoPlayerActivity extends BaseActivity implements PlaybackSpeedDialog2.OnPitchSpeedChangedListener,
        PlaybackSpeedDialog.OnPitchSpeedChangedListener, VideoTimerDialog.OnTimerChangedListener {

    private ExoPlayer player;
    private SharedPreferences preferences;
    private String videoPath;
    private String videoName;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly what postDelayed posted.
     */
    private final Runnable stopTimerRunnable = this::onStopTimerFinished;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        preferences = AppUtils.getPreferences(this);

        // Required: a null path makes new File throw NullPointerException below.
        videoPath = getIntent().getStringExtra("video_path");
        videoName = getIntent().getStringExtra("video_name");
        // The start position in ms; 0, or a missing extra, starts from the beginning.
        long startTime = getIntent().getLongExtra("last_video_time", 0L);

        TextView titleText = findViewById(R.id.video_title);
        titleText.setText(videoName);

        player = new ExoPlayer.Builder(this).build();
        StyledPlayerView playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);
        // The speed and pitch last chosen in the dialogs apply to every video.
        player.setPlaybackParameters(new PlaybackParameters(BrightnessUtils.getSpeed(this),
                BrightnessUtils.getPitch(this)));
        // The start position is passed with the media item, so playback begins there without a
        // separate seek.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(videoPath))), startTime);
        player.prepare();
        player.play();

        findViewById(R.id.btn_speed).setOnClickListener(v ->
                PlaybackSpeedDialog2.newInstance().show(getSupportFragmentManager(), null));
        findViewById(R.id.btn_pitch).setOnClickListener(v ->
                PlaybackSpeedDialog.newInstance().show(getSupportFragmentManager(), null));
        findViewById(R.id.btn_timer).setOnClickListener(v ->
                new VideoTimerDialog().show(getSupportFragmentManager(), null));

        // Checked on every creation, so a timer switched on earlier still applies and an expired
        // one is cleared.
        scheduleStopTimer();
    }

    @Override
    protected void onPause() {
        // Runs on every pause, including leaving for another app, so the play-last button resumes
        // from here.
        saveLastVideo();
        player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending stops are removed before release, so the runnable never touches a released
        // player.
        timerHandler.removeCallbacks(stopTimerRunnable);
        player.release();
        super.onDestroy();
    }

    private void saveLastVideo() {
        preferences.edit()
                .putString("last_video_path", videoPath)
                .putString("last_video_title", videoName)
                .putLong("last_video_time", player.getCurrentPosition())
                .putBoolean("play_last_video", true)
                .apply();
    }

    /**
     * From PlaybackSpeedDialog2.
     */
    @Override
    public void onSpeedChanged(float speed) {
        // Only speed changes; the current pitch is kept.
        player.setPlaybackParameters(new PlaybackParameters(speed, player.getPlaybackParameters().pitch));
    }

    /**
     * From PlaybackSpeedDialog, whose value is the pitch.
     */
    @Override
    public void onPitchChanged(float pitch) {
        // Only pitch changes; the current speed is kept.
        player.setPlaybackParameters(new PlaybackParameters(player.getPlaybackParameters().speed, pitch));
    }

    /**
     * From VideoTimerDialog, after it switched the timer on or off.
     */
    @Override
    public void onTimerChanged() {
        scheduleStopTimer();
    }

    /**
     * Reads the timer VideoTimerDialog saved: when on, playback stops once its minutes have passed
     * since it was switched on. A timer that ran out while no video played is switched off.
     */
    private void scheduleStopTimer() {
        // Cleared first so that rescheduling never leaves two stops pending.
        timerHandler.removeCallbacks(stopTimerRunnable);
        if (!preferences.getBoolean("pref_enable_video_timer", false)) {
            return;
        }
        int minutes = preferences.getInt("pref_video_time_countdown", 0);
        long startTime = preferences.getLong("pref_video_start_timer", 0L);
        // For example, 30 minutes switched on 10 minutes ago gives start + 1,800,000 − now =
        // 1,200,000 ms. The 60000L keeps the multiplication in long.
        long remaining = startTime + minutes * 60000L - System.currentTimeMillis();
        // Zero or negative means the time already ran out, as it does right away for 0 minutes.
        if (remaining > 0) {
            timerHandler.postDelayed(stopTimerRunnable, remaining);
        } else {
            clearStopTimer();
        }
    }

    private void onStopTimerFinished() {
        // Playback only pauses; the activity stays open.
        player.pause();
        clearStopTimer();
    }

    /**
     * The same values VideoTimerDialog writes when the timer is switched off.
     */
    private void clearStopTimer() {
        preferences.edit()
                .putBoolean("pref_enable_video_timer", false)
                .putLong("pref_video_start_timer", 0L)
                .putInt("pref_video_time_countdown", 0)
                .apply();
    }
}
