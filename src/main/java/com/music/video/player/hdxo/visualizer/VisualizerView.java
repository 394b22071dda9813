package com.music.video.player.hdxo.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.DisplayUtils;

/**
 * Draws the last waveform VisualizerManager fed it as one line across the view, silence being the
 * middle line. Nothing is drawn before startDrawing() or before the first waveform arrives.
 */
public class VisualizerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private byte[] waveform;
    private boolean drawing;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 2));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    }

    public void startDrawing() {
        drawing = true;
        invalidate();
    }

    /**
     * Takes 8-bit unsigned samples (128 = silence). May be called off the main thread.
     */
    public void updateVisualizer(byte[] waveform) {
        // A copy is kept so that later changes to the caller's array do not alter what onDraw
        // reads; postInvalidate works from any thread.
        this.waveform = waveform.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once: updateVisualizer may replace the array while this frame draws.
        byte[] samples = waveform;
        if (!drawing || samples == null) return;
        float width = getWidth();
        float middle = getHeight() / 2f;
        path.reset();
        for (int i = 0; i < samples.length; i++) {
            // The first sample sits at the left edge and the last at the right edge.
            float x = width * i / (samples.length - 1);
            // With a height of 200 the middle is 100: sample 128 gives 100, sample 0 gives 200,
            // and sample 255 gives about 0.8.
            float y = middle - ((samples[i] & 0xFF) - 128) * middle / 128f;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
    }
}
