package com.music.video.player.hdxo.media;

import android.content.Context;

/**
 * Despite the name, keeps the playback pitch (PlaybackSpeedDialog) and the playback speed
 * (PlaybackSpeedDialog2) as two separate values, each 1.0 until changed.
 */
public class BrightnessUtils {
    private BrightnessUtils() {
    }

    /** The pitch. */
    public static float getPitch(Context context) {
        // Read through the shared preference store; 1.0 means unchanged.
        return AppUtils.getPreferences(context).getFloat("pref_pitch", 1.0f);
    }

    public static void savePitch(Context context, float pitch) {
        // apply writes in the background, but the new value is readable at once.
        AppUtils.getPreferences(context).edit().putFloat("pref_pitch", pitch).apply();
    }

    /** The speed. */
    public static float getSpeed(Context context) {
        return AppUtils.getPreferences(context).getFloat("pref_speed", 1.0f);
    }

    public static void setSpeed(Context context, float speed) {
        AppUtils.getPreferences(context).edit().putFloat("pref_speed", speed).apply();
    }
}
