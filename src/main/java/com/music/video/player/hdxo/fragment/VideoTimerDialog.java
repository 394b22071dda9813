/*
 * A dialog for setting a countdown of 0–180 minutes with a seek bar and one-minute buttons, and
 * switching it on or off. The state lives in three preferences: the enabled flag, the countdown in
 * minutes and the start time in milliseconds. onAttach requires the host to implement
 * OnTimerChangedListener, which is told about every toggle. When the dialog is opened on a running
 * timer, it works out the minutes left from the start time and locks the bar.
 */
package com.music.video.player.hdxo.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.DialogFragment;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.view.MySwitch;

public class VideoTimerDialog extends DialogFragment {
    private OnTimerChangedListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTimerChangedListener) {
            listener = (OnTimerChangedListener) context;
        } else {
            // A host that does not implement the listener fails at attach time, so a missing
            // listener shows up at once.
            throw new ClassCastException(context.toString() + " must implement VideoTimerDialog.OnTimerChangedListener");
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences preferences = AppUtils.getPreferences(getContext());
        boolean isEnableTimer = preferences.getBoolean("pref_enable_video_timer", false);
        int timerCountdown = preferences.getInt("pref_video_time_countdown", 0);

        View content = requireActivity().getLayoutInflater().inflate(R.layout.dialog_video_timer, null);

        AppCompatSeekBar timerSeekBar = content.findViewById(R.id.seek_bar_timer);
        // The range is 0–180 minutes, and the bar starts at 5 unless a running timer replaces it.
        timerSeekBar.setMax(180);
        timerSeekBar.setProgress(5);

        TextView timerText = content.findViewById(R.id.text_timer);
        MySwitch timerButton = content.findViewById(R.id.btn_enable_timer);

        if (isEnableTimer) {
            timerButton.setChecked(true);
            timerSeekBar.setEnabled(false);

            // subtract the minutes already elapsed since the timer was started
            long startTimer = preferences.getLong("pref_video_start_timer", 0L);
            if (startTimer > 0L) {
                // The elapsed milliseconds are cast to int and then divided into whole minutes.
                // Starting with 30 and 25 minutes gone (1,500,000 ms), 5 is left.
                timerCountdown -= (int) (System.currentTimeMillis() - startTimer) / 60000;
            }

            // If the time has run out, the text falls back to 5 minutes (the value the bar already
            // holds) and the bar is unlocked.
            if (timerCountdown > 0) {
                timerSeekBar.setProgress(timerCountdown);
                timerText.setText(getString(R.string.text_time_minute) + " " + timerCountdown + " " + getString(R.string.minutes));
            } else {
                timerText.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
                timerSeekBar.setEnabled(true);
            }
        } else {
            timerText.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
            timerSeekBar.setEnabled(true);
        }

        // At 0 minutes the switch is disabled, so a zero-length timer cannot be turned on.
        if (timerSeekBar.getProgress() > 0) {
            timerButton.setEnabled(true);
        } else {
            timerButton.setEnabled(false);
        }

        timerButton.setOnCheckedChangeListener((buttonView, isChecked) -> onTimerToggled(timerSeekBar, preferences, buttonView, isChecked));

        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving to 0 disables the switch and shows the prompt text instead of a minute
                // count.
                if (progress > 0) {
                    timerButton.setEnabled(true);
                    timerText.setText(getString(R.string.text_time_minute) + " " + progress + " " + getString(R.string.minutes));
                } else {
                    timerButton.setEnabled(false);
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

        content.findViewById(R.id.btn_add_one).setOnClickListener(view -> addOneMinute(timerSeekBar, timerButton, view));
        content.findViewById(R.id.btn_remove_one).setOnClickListener(view -> removeOneMinute(timerSeekBar, timerButton, view));

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(content);

        final Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    private void onTimerToggled(AppCompatSeekBar seekBar, SharedPreferences preferences, CompoundButton buttonView, boolean isChecked) {
        // The bar is locked while the timer runs, so the saved countdown matches what is shown.
        seekBar.setEnabled(!isChecked);
        int progress = seekBar.getProgress();

        SharedPreferences.Editor editor = preferences.edit();
        if (isChecked) {
            editor.putBoolean("pref_enable_video_timer", true);
            editor.putInt("pref_video_time_countdown", progress);
            // The start time is saved with the countdown so that reopening the dialog can work out
            // the minutes left.
            editor.putLong("pref_video_start_timer", System.currentTimeMillis());
            editor.apply();

        } else {
            editor.putBoolean("pref_enable_video_timer", false);
            // Turning the timer off resets all three preferences, so a later open starts from the
            // default 5.
            editor.putLong("pref_video_start_timer", 0L);
            editor.putInt("pref_video_time_countdown", 0);
            editor.apply();
        }

        // The listener is told after the preferences are applied, so it reads the new values.
        if (listener != null) {
            listener.onTimerChanged();
        }
    }

    private static void addOneMinute(AppCompatSeekBar seekBar, MySwitch button, View view) {
        int currentTime = seekBar.getProgress();
        // Only works while the switch is off. Stops at 180 (and at 0 for the minus button);
        // setProgress fires onProgressChanged, which refreshes the text and the switch.
        if (!button.isChecked()) {
            if (currentTime < 180) {
                currentTime++;
                seekBar.setProgress(currentTime);
            }
        }
    }

    private static void removeOneMinute(AppCompatSeekBar seekBar, MySwitch button, View view) {
        int currentTime = seekBar.getProgress();
        if (!button.isChecked()) {
            if (currentTime > 0) {
                currentTime--;
                seekBar.setProgress(currentTime);
            }
        }
    }

    public interface OnTimerChangedListener {
        void onTimerChanged();
    }
}
