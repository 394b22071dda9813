package com.music.video.player.hdxo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows its image cropped to the largest circle that fits the view, centred and scaled to fill it.
 */
public class CircleImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final Path clipPath = new Path();
    private Bitmap shaderBitmap;
    private BitmapShader shader;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is sized from the full view, so padding and scaleType do not apply to it.
        int width = getWidth();
        int height = getHeight();
        // The shorter side sets the circle: an 80 x 120 view gives radius 40.
        float radius = Math.min(width, height) / 2f;
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap != null) {
            // The shader is rebuilt only when the bitmap changes; the matrix follows the view size.
            if (bitmap != shaderBitmap) {
                shaderBitmap = bitmap;
                // CLAMP repeats the edge pixels if the scaled bitmap falls short of an edge.
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
            // The larger scale covers the view and crops the rest: a 200 x 100 bitmap in a 100 x
            // 100 view gets scale 1 and is shifted left by 50.
            float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
            shader.setLocalMatrix(shaderMatrix);
            paint.setShader(shader);
            canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        } else {
            // Other drawables (vectors, colours) are drawn as usual inside a circular clip.
            clipPath.reset();
            clipPath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
            // save and restore keep the clip from reaching later drawing on the canvas.
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        }
    }
}
