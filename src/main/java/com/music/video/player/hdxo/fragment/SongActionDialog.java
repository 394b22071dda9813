/*
 * Shows the action menu for one song and forwards the tapped button to a SongActionListener. The
 * factories store flags in the arguments and onCreate reads them back. onCreateDialog hides play
 * next and add to queue when the song is in the queue, and hides rename and delete when inActivity
 * is set. All nine buttons then get the same click handler, and onClick maps the view id to the
 * matching listener method before dismissing.
 */
package com.music.video.player.hdxo.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.music.video.player.hdxo.R;

public class SongActionDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Argument keys; the title uses the literal key "title" instead.
     */
    private static final String KEY_SONG_IN_QUEUE = "song_in_queue";
    private static final String KEY_SONG_IN_ACTIVITY = "song_in_activity";
    private SongActionListener listener;
    private boolean inQueue;
    private boolean inActivity;
    private String title;

    /**
     * Sets no KEY_SONG_IN_ACTIVITY, so getBoolean returns false and rename and delete stay
     * visible.
     */
    public static SongActionDialog newInstance(String title, boolean isInQueue, SongActionListener listener)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(KEY_SONG_IN_QUEUE, isInQueue);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    public static SongActionDialog newInstance(String title, boolean isInQueue, boolean isInActivity, SongActionListener listener)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(KEY_SONG_IN_QUEUE, isInQueue);
        args.putBoolean(KEY_SONG_IN_ACTIVITY, isInActivity);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both factories set arguments, so getArguments is non-null for dialogs made through them.
        title = getArguments().getString("title");
        inQueue = getArguments().getBoolean(KEY_SONG_IN_QUEUE);
        inActivity = getArguments().getBoolean(KEY_SONG_IN_ACTIVITY);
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
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);

        // The two checks are independent. With both flags true, the menu still shows add to
        // playlist, ringtone, send, details and cut.
        if (inQueue)
        {
            view.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            view.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }

        if (inActivity)
        {
            view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        // Hidden buttons get the handler too, but a GONE view cannot be tapped.
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        view.findViewById(R.id.btn_details).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_cut).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View view)
    {
        // The dialog is dismissed even when no listener is set.
        if (listener != null)
        {
            switch (view.getId())
            {
                case R.id.btn_add_to_playlist:
                    listener.onAddToPlaylist();
                    break;
                case R.id.btn_add_to_queue:
                    listener.onAddToQueue();
                    break;
                case R.id.btn_delete:
                    listener.onDelete();
                    break;
                case R.id.btn_details:
                    listener.onDetails();
                    break;
                case R.id.btn_play_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_rename:
                    listener.onRename();
                    break;
                case R.id.btn_send:
                    listener.onSend();
                    break;
                case R.id.btn_set_as_ringtone:
                    listener.onSetRingtone();
                    break;
                case R.id.btn_cut:
                    listener.onCut();
                    break;
            }
        }

        dismiss();
    }

    public interface SongActionListener
    {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetRingtone();

        void onSend();

        void onDetails();

        void onRename();

        void onDelete();

        void onCut();
    }

}
