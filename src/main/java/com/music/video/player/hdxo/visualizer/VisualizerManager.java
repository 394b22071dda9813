package com.music.video.player.hdxo.visualizer;

import android.media.AudioManager;
import android.media.audiofx.Visualizer;

/**
 * One Visualizer on the music player's audio session, shared by the service (which attaches and
 * releases it) and the visualizer screen (which registers the view that draws the waveform).
 * Without RECORD_AUDIO the Visualizer cannot be created; then nothing is captured and playback
 * goes on.
 */
public class VisualizerManager {
    /**
     * One instance per process, shared by the service and the visualizer screen; getInstance
     * creates it on first use.
     */
    private static VisualizerManager instance;

    private Visualizer visualizer;
    private VisualizerView visualizerView;
    private int audioSessionId = -1;

    private final Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            // Read once, so a setVisualizer(null) that lands between the check and the call cannot
            // leave a null view to call.
            VisualizerView view = visualizerView;
            if (view != null) view.updateVisualizer(waveform);
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        }
    };

    private VisualizerManager() {
    }

    public static synchronized VisualizerManager getInstance() {
        if (instance == null) instance = new VisualizerManager();
        return instance;
    }

    /**
     * Creates the Visualizer on the session if there is none yet. The capture follows the
     * session's output, so the AudioManager is not needed for it.
     */
    public void init(AudioManager audioManager, int audioSessionId) {
        if (visualizer == null) create(audioSessionId);
    }

    /**
     * Moves the capture to the given session (a new player gets a new one) and turns it on.
     */
    public void setAudioSessionId(int audioSessionId) {
        // A new Visualizer is made only when there is none or the session differs; the same
        // session just re-enables the existing one.
        if (visualizer == null || this.audioSessionId != audioSessionId) create(audioSessionId);
        setEnabled(true);
    }

    /** The view that receives each captured waveform; null stops the feed. */
    public void setVisualizer(VisualizerView visualizerView) {
        this.visualizerView = visualizerView;
    }

    public void disable() {
        setEnabled(false);
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        // -1 means no session, so the next setAudioSessionId always creates a new Visualizer.
        audioSessionId = -1;
    }

    private void create(int audioSessionId) {
        // Releasing first keeps at most one Visualizer on the session and clears the recorded id
        // until setup succeeds.
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            // The capture size may only be set while the Visualizer is disabled, as it is when new.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Waveform only (true) and no FFT (false), at half the maximum capture rate.
            visualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate() / 2, true, false);
            // Recorded only after every setup step succeeded.
            this.audioSessionId = audioSessionId;
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Drops a half-built Visualizer and leaves the id at -1, so the next setAudioSessionId
            // tries again.
            release();
        }
    }

    private void setEnabled(boolean enabled) {
        if (visualizer != null) visualizer.setEnabled(enabled);
    }
}
