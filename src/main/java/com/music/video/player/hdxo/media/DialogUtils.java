/*
 * Builds the app's AlertDialogs in code, each with the same style: an OK/cancel confirmation, an
 * OK-only message, a one-line text entry and the audio sleep timer. Callers get results through
 * the two small listener interfaces, which only the OK button calls. The timer dialog shares its
 * state with the playback service through three preference keys. It writes those keys and then
 * calls PlaybackCommands.startSleepTimer, so the service finds the new values.
 */
package com.music.video.player.hdxo.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.playback.PlaybackCommands;

public class DialogUtils {
    /** The sleep timer runs from 0 (off) to 180 minutes, like the video timer. */
    private static final int MAX_TIMER_MINUTES = 180;

    private DialogUtils() {
    }

    /**
     * Called from the OK button only; closing the dialog any other way skips it.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Receives the trimmed, non-empty text from the edit dialog.
     */
    public interface OnTextListener {
        void onText(String text);
    }

    /**
     * OK runs onConfirm; cancel only closes.
     */
    public static void showConfirmCancelDialog(Context context, String title, String message, OnConfirmListener listener) {
        // The null negative listener still closes the dialog, because AlertDialog buttons dismiss
        // on click.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * A message with an OK button only; the listener may be null.
     */
    public static void showConfirmDialog(Context context, String title, String message, OnConfirmListener listener) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    if (listener != null) listener.onConfirm();
                })
                .show();
    }

    /**
     * A one-line text field seeded with text (null leaves it empty). OK hands the trimmed text to
     * the listener; an empty entry shows emptyMessage instead and does not call back.
     */
    public static void showEditDialogWithText(Context context, String title, String text, String emptyMessage, OnTextListener listener) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the seeded text, so typing appends to it.
            editText.setSelection(editText.getText().length());
        }
        FrameLayout container = new FrameLayout(context);
        int padding = DisplayUtils.dpToPx(context, 20);
        // Twenty dp on each side, half that on top and none below, keeps the field off the
        // dialog's edges.
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(editText);

        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(container)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    String entered = editText.getText().toString().trim();
                    // The button closes the dialog either way, so an empty entry only shows
                    // emptyMessage and nothing is passed on.
                    if (TextUtils.isEmpty(entered)) {
                        ToastUtil.showToast(context, emptyMessage, Toast.LENGTH_SHORT);
                    } else {
                        listener.onText(entered);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Audio sleep timer. A running timer opens at the minutes it has left. OK with a value above 0
     * stores pref_enable_timer, pref_time_countdown (minutes) and pref_start_time (ms) and asks
     * the service to start counting; OK at 0 turns a running timer off (the service takes a stored
     * 0 as cancel).
     */
    @SuppressLint("SetTextI18n")
    public static void showTimerDialog(Activity activity) {
        SharedPreferences preferences = AppUtils.getPreferences(activity);
        boolean timerEnabled = preferences.getBoolean("pref_enable_timer", false);
        // Five minutes is the starting value when no timer runs or the stored one has no whole
        // minutes left.
        int minutes = 5;
        if (timerEnabled) {
            long startTime = preferences.getLong("pref_start_time", 0L);
            // Elapsed minutes are rounded down. For example, 30 stored minutes started 12.5
            // minutes ago leave 30 - 12 = 18.
            int left = preferences.getInt("pref_time_countdown", 0) - (int) ((System.currentTimeMillis() - startTime) / 60000);
            if (left > 0) minutes = left;
        }

        TextView timerText = new TextView(activity);
        SeekBar seekBar = new SeekBar(activity);
        // The bar counts whole minutes from 0, so its progress is the countdown itself.
        seekBar.setMax(MAX_TIMER_MINUTES);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 0 means off, so the label asks the user to set a time instead of showing
                // minutes.
                if (progress > 0) {
                    timerText.setText(activity.getString(R.string.text_time_music) + " " + progress + " " + activity.getString(R.string.minutes));
                } else {
                    timerText.setText(R.string.msg_set_timer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Moving off 0 fires onProgressChanged, which writes the label.
        seekBar.setProgress(minutes);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = DisplayUtils.dpToPx(activity, 20);
        content.setPadding(padding, padding, padding, 0);
        content.addView(timerText);
        content.addView(seekBar);

        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setView(content)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    // The flag is read again at click time rather than taken from timerEnabled.
                    // With 0 chosen and no timer stored, the dialog closes without writing or
                    // calling the service.
                    int countdown = seekBar.getProgress();
                    if (countdown == 0 && !preferences.getBoolean("pref_enable_timer", false)) return;
                    SharedPreferences.Editor editor = preferences.edit();
                    // At 0 these writes turn the timer off: flag false, countdown 0, start time 0.
                    // Above 0, the start time is now, and the next opening subtracts it to find
                    // the minutes left.
                    editor.putBoolean("pref_enable_timer", countdown > 0);
                    editor.putInt("pref_time_countdown", countdown);
                    editor.putLong("pref_start_time", countdown > 0 ? System.currentTimeMillis() : 0L);
                    editor.apply();
                    // Both a new timer and a cancel go through this one call after the writes.
                    PlaybackCommands.startSleepTimer(activity);
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }
}
