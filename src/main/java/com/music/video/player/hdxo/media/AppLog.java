/*
 * Thin wrappers over android.util.Log. The untagged call logs errors under the fixed tag "AppLog",
 * and the others use the caller's tag.
 */
package com.music.video.player.hdxo.media;

import android.util.Log;

public class AppLog {
    private static final String TAG = "AppLog";

    private AppLog() {
    }

    public static void errorLog(String message) {
        Log.e(TAG, message);
    }

    public static void debugLogTagged(String tag, String message) {
        Log.d(tag, message);
    }

    public static void errorLogTagged(String tag, String message) {
        Log.e(tag, message);
    }
}
