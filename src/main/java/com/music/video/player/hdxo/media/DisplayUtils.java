/*
 * Converts sizes between dp, sp and pixels, and reads the screen width. dpToPx and pxToDp use the
 * given context's density and round to the nearest pixel. spToPx also applies the user's font
 * scale and truncates. toPixels uses the system resources instead of a context, so it ignores
 * per-context configuration.
 */
package com.music.video.player.hdxo.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dps) {
        return Math.round(dps * getDensity(context));
    }

    public static int pxToDp(Context context, int pxs) {
        return Math.round(pxs / getDensity(context));
    }

    public static int spToPx(Context ctx, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Density is the logical density, dpi bucket over 160; at 320 this is 2, so dpToPx(16) is 32
     * and pxToDp(32) is 16.
     */
    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int toPixels(int unit, float size) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) TypedValue.applyDimension(unit, size, metrics);
    }

    /**
     * Returns the default display's width in pixels as reported through this activity's window
     * manager.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

}
