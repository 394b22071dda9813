/*
 * A dialog that lets the user set a stored pitch value with a seek bar and tells the host activity
 * when it changes. The pitch is read and saved through BrightnessUtils. The label follows the bar
 * while dragging, but the value is saved and the listener called only when the drag ends or reset
 * is pressed. The host must implement OnPitchSpeedChangedListener, or attaching throws.
 */
package com.music.video.player.hdxo.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.BrightnessUtils;

public class PlaybackSpeedDialog extends DialogFragment {

    private OnPitchSpeedChangedListener listener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the context is safe only because of this check. A host without the interface
        // throws ClassCastException as soon as the dialog is attached.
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
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View viewDialog = inflater.inflate(R.layout.dialog_pitch_speed, null);

        final TextView pitchText = viewDialog.findViewById(R.id.text_speed);
        float pitch = BrightnessUtils.getPitch(getContext());
        pitchText.setText(String.format("Pitch %s", pitch));

        // Progress is the value times ten, up to 3.0
        SeekBar seekBar = viewDialog.findViewById(R.id.seek_bar_speed);
        seekBar.setMax(30);
        // A stored pitch of 1.5 gives progress 15. The cast drops anything past one decimal place.
        seekBar.setProgress((int) (pitch * 10));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 would give pitch 0, so 0.1 is the smallest value shown or saved.
                if (progress == 0) progress = 1;
                float pitch = progress / 10.0f;
                pitchText.setText(String.format("Pitch %s", pitch));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved and sent once per drag, when the finger lifts, not on every
                // step. Progress 0 is saved as 0.1.
                int progress = seekBar.getProgress();
                if (progress == 0) progress = 1;
                float pitch = progress / 10.0f;
                BrightnessUtils.savePitch(getContext(), pitch);
                notifyPitchChanged(pitch);
            }
        });

        viewDialog.findViewById(R.id.btn_reset)
                .setOnClickListener(v -> onResetClick(seekBar, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(viewDialog);

        Dialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            // Transparent so that only the inflated layout's own background is seen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void onResetClick(SeekBar seekBar, View view) {
        // Progress 10 is pitch 1.0. setProgress also fires onProgressChanged, which updates the
        // label.
        seekBar.setProgress(10);
        BrightnessUtils.savePitch(getContext(), 1f);
        // Reset is saved and reported right away, without waiting for a drag to end.
        notifyPitchChanged(1f);
    }

    private void notifyPitchChanged(float pitch) {
        if (listener != null) {
            listener.onPitchChanged(pitch);
        }
    }

    /**
     * Implemented by the hosting activity and called with the value in the 0.1 to 3.0 range after
     * each save.
     */
    public interface OnPitchSpeedChangedListener {
        void onPitchChanged(float pitch);
    }
}
