package com.music.video.player.hdxo.view;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {
    private LoadingDialog() {
    }

    /**
     * An indeterminate, non-cancelable spinner with the message; the caller shows and dismisses it.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        // Returned unshown so the caller decides when it appears.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Back and outside touches do not close it; only the caller's dismiss does.
        dialog.setCancelable(false);
        return dialog;
    }
}
