/*
 * Lets the user pick a playback speed from 0.25x to 4.00x and passes it to the host activity. The
 * seek bar runs 0..375 and maps to speed as (progress + 25) / 100, so 0 is 0.25x and 375 is 4.00x.
 * Dragging only updates the label until the finger lifts. Release and the three buttons save the
 * speed through BrightnessUtils.setSpeed and call the host through OnPitchSpeedChangedListener,
 * which the host must implement or onAttach throws.
 */
package com.music.video.player.hdxo.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.BrightnessUtils;

public class PlaybackSpeedDialog2 extends DialogFragment {
    private OnPitchSpeedChangedListener listener;

    public static PlaybackSpeedDialog2 newInstance() {
        return new PlaybackSpeedDialog2();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so every later notifySpeedChanged call finds the listener set.
        if (context instanceof OnPitchSpeedChangedListener) {
            listener = (OnPitchSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PlaybackSpeedDialog.OnPitchSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_playback_speed, null);

        final TextView speedText = dialogView.findViewById(R.id.text_speed);
        float speedSelected = BrightnessUtils.getSpeed(getContext());
        speedText.setText(String.format("%sx", speedSelected));

        final SeekBar seekBarSpeed = dialogView.findViewById(R.id.seek_bar_speed);
        seekBarSpeed.setMax(375);
        // Inverse of the mapping: a saved 1.5 gives 150 - 25 = 125.
        seekBarSpeed.setProgress((int) (speedSelected * 100) - 25);
        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedText.setText(String.format("%sx", (progress + 25) / 100f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved and announced only on release, not on every move of the bar.
                float speed = (seekBar.getProgress() + 25) / 100f;
                BrightnessUtils.setSpeed(getContext(), speed);
                notifySpeedChanged(speed);

            }
        });

        View increaseSpeedButton = dialogView.findViewById(R.id.btn_increase_speed);
        increaseSpeedButton.setOnClickListener(v -> increaseSpeed(seekBarSpeed, v));

        View reduceSpeedButton = dialogView.findViewById(R.id.btn_reduce_speed);
        reduceSpeedButton.setOnClickListener(v -> reduceSpeed(seekBarSpeed, v));

        View resetSpeedButton = dialogView.findViewById(R.id.btn_reset);
        resetSpeedButton.setOnClickListener(v -> resetSpeed(seekBarSpeed, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(dialogView);

        Dialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void increaseSpeed(SeekBar seekBarSpeed, View v) {
        // Works in hundredths of speed: it snaps down to a multiple of 5 and then adds 5, so 1.22x
        // (bar 97) and 1.20x both go to 1.25x; at 4.00x the click does nothing.
        int progress = seekBarSpeed.getProgress() + 25;
        if (progress < 400) {
            int mod = progress % 5;
            if (mod != 0) progress -= mod;
            progress += 5;
            if (progress > 400) progress = 400;
            seekBarSpeed.setProgress(progress - 25);
            float speed = progress / 100f;
            BrightnessUtils.setSpeed(getContext(), speed);
            notifySpeedChanged(speed);
        }
    }

    private void reduceSpeed(SeekBar seekBarSpeed, View v) {
        // Snaps down to the 0.05 grid when off it, otherwise steps down 0.05: 1.22x becomes 1.20x
        // and 1.20x becomes 1.15x; it is floored at 0.25x, where a click does nothing.
        int progress = seekBarSpeed.getProgress() + 25;
        if (progress > 25) {
            int mod = progress % 5;
            if (mod != 0) {
                progress -= mod;
            } else {
                progress -= 5;
            }
            if (progress < 25) progress = 25;
            seekBarSpeed.setProgress(progress - 25);
            float speed = progress / 100f;
            BrightnessUtils.setSpeed(getContext(), speed);
            notifySpeedChanged(speed);
        }
    }

    private void resetSpeed(SeekBar seekBarSpeed, View v) {
        // Bar 75 gives (75 + 25) / 100 = 1.0x.
        seekBarSpeed.setProgress(75);
        BrightnessUtils.setSpeed(getContext(), 1.0f);
        notifySpeedChanged(1.0f);
    }

    /**
     * passes the new playback speed to the attached host
     *
     * @param speed new playback speed
     */
    private void notifySpeedChanged(float speed) {
        if (listener != null) listener.onSpeedChanged(speed);
    }

    /**
     * Implemented by the host context; it receives each speed after it has been saved.
     */
    public interface OnPitchSpeedChangedListener {
        void onSpeedChanged(float speed);
    }

}
