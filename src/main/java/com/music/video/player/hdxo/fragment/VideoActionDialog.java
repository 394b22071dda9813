/*
 * Shows the action menu for a video. Cut passes a fixed package name to AppUtils.openAppPage
 * without using the listener. Rename, delete, share and details go to the VideoActionListener. The
 * listener comes from the factory, or from the parent fragment when the dialog is recreated, and
 * every tap ends by dismissing the dialog.
 */
package com.music.video.player.hdxo.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.AppUtils;

public class VideoActionDialog extends DialogFragment implements View.OnClickListener
{
    private VideoActionListener listener;

    public static VideoActionDialog newInstance(VideoActionListener listener)
    {
        VideoActionDialog dialog = new VideoActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The fallback below needs the dialog to be shown from a fragment's child manager, and
        // that fragment must implement VideoActionListener or the cast throws.
        super.onCreate(savedInstanceState);
        // A recreated dialog has lost its listener; it is the list fragment that showed it.
        if (listener == null) listener = (VideoActionListener) getParentFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null)
        {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_video_action, null);
        view.findViewById(R.id.action_cut).setOnClickListener(this);
        view.findViewById(R.id.action_rename).setOnClickListener(this);
        view.findViewById(R.id.action_delete).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        view.findViewById(R.id.action_detail).setOnClickListener(this);

        // No cancel button is added, so besides an action tap, only the dialog's default cancel
        // gestures close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.action_cut:
                // Cut does not touch the listener, so it works even when listener is null.
                AppUtils.openAppPage(requireContext(), "com.editor.mp3.cutter.ringtone.video.maker.trimmer");
                break;
            case R.id.action_rename:
                listener.onRename();
                break;
            case R.id.action_delete:
                listener.onDelete();
                break;
            case R.id.action_share:
                listener.onShare();
                break;
            case R.id.action_detail:
                listener.onDetails();
                break;
        }
        dismiss();
    }

    public interface VideoActionListener
    {
        void onDetails();

        void onShare();

        void onRename();

        void onDelete();
    }
}
