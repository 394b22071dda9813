package com.music.video.player.hdxo.media;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Callers pass getActivity(), which is null once a fragment is detached; then nothing is shown.
 */
public class ToastUtil {
    private ToastUtil() {
    }

    public static void showToast(Context context, @StringRes int messageId, int duration) {
        if (context == null) return;
        Toast.makeText(context, messageId, duration).show();
    }

    /**
     * For text already resolved, e.g. from getString; a null context is ignored here too.
     */
    public static void showToast(Context context, String message, int duration) {
        if (context == null) return;
        Toast.makeText(context, message, duration).show();
    }
}
