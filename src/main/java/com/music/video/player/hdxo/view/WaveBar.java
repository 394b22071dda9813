package com.music.video.player.hdxo.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.music.video.player.hdxo.R;

/**
 * The "now playing" bars of a song row: they rise and fall while playing and stand still, low,
 * while paused.
 */
public class WaveBar extends View {
    private static final int BAR_COUNT = 3;
    private static final float REST_LEVEL = 0.3f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator;
    private float phase;
    private boolean playing;

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        animator = ValueAnimator.ofFloat(0f, 1f);
        // One cycle of phase from 0 to 1 every 900 ms, repeated until cancelled.
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void setPlaying(boolean playing) {
        // A repeated call with the same state does not restart a running animation.
        if (this.playing == playing) return;
        this.playing = playing;
        if (playing) {
            // Not attached yet: onAttachedToWindow starts it instead.
            if (isAttachedToWindow()) animator.start();
        } else {
            animator.cancel();
            // Paused bars are drawn at REST_LEVEL; phase is reset so a later start begins from 0.
            phase = 0f;
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isStarted guards against restarting an animation already running.
        if (playing && !animator.isStarted()) animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recycled row must not keep animating off screen.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Bars and gaps share the width equally: bar, gap, bar, gap, bar.
        float barWidth = width / (float) (BAR_COUNT * 2 - 1);
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            float level = REST_LEVEL;
            if (playing) {
                // Each bar follows the same wave, shifted by a third of a cycle.
                level = REST_LEVEL + (1f - REST_LEVEL) * (float) Math.abs(Math.sin(Math.PI * (phase + i / (float) BAR_COUNT)));
            }
            // Bar i starts after i bars and i gaps, each barWidth wide.
            float left = getPaddingLeft() + i * 2 * barWidth;
            canvas.drawRect(left, bottom - height * level, left + barWidth, bottom, paint);
        }
    }
}
