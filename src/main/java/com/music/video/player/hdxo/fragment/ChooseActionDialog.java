/*
 * Shows a menu of group actions and forwards the tapped one to a ChooseActionListener. A type
 * given to the two-argument factory goes into the arguments and is read back in onCreate.
 * onCreateDialog then decides which of the album-art, rename and delete buttons get the click
 * handler and which are hidden. Shuffle, play next and add to queue are wired for every type.
 * onClick maps the view id to the matching listener method and then dismisses.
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

public class ChooseActionDialog extends DialogFragment implements View.OnClickListener
{

    /**
     * Any type other than TYPE_ALBUM or TYPE_PLAYLIST takes the default branch, which shows only
     * the three shared buttons.
     */
    public static final int TYPE_SONG = 0;
    public final static int TYPE_ALBUM = 1;
    public static final int TYPE_PLAYLIST = 2;
    private static final String KEY_TYPE = "isPlaylist";
    /**
     * Set only by the factories and not stored in the arguments.
     */
    private ChooseActionListener listener;
    /**
     * Stays TYPE_SONG when the one-argument factory is used, because that factory sets no
     * arguments.
     */
    private int type = TYPE_SONG;

    public static ChooseActionDialog newInstance(ChooseActionListener listener)
    {
        ChooseActionDialog dialog = new ChooseActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static ChooseActionDialog newInstance(int type, ChooseActionListener listener)
    {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);

        ChooseActionDialog dialog = new ChooseActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Null arguments means the one-argument factory was used, so type keeps its default.
        if (getArguments() != null)
        {
            type = getArguments().getInt(KEY_TYPE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The window exists only once the dialog from onCreateDialog has been built, so the
        // animation is set here.
        if (getDialog().getWindow() != null)
        {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action_2, null);
        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);

        // Each optional button is either given this click handler or hidden. Album wires album-art
        // only, playlist wires rename and delete, and every other type hides all three.
        switch (type)
        {
            case TYPE_ALBUM:
                view.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
            case TYPE_PLAYLIST:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setOnClickListener(this);
                view.findViewById(R.id.btn_delete).setOnClickListener(this);
                break;
            default:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // A null listener on the cancel button just closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View view)
    {
        // Returns before dismiss, so with no listener a tap leaves the dialog open.
        if (listener == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.btn_shuffle:
                listener.onShuffle();
                break;
            case R.id.btn_play_next:
                listener.onPlayNext();
                break;
            case R.id.btn_add_to_queue:
                listener.onAddToQueue();
                break;
            case R.id.btn_change_album_art:
                listener.onChangeAlbumArt();
                break;
            case R.id.btn_rename:
                listener.onRename();
                break;
            case R.id.btn_delete:
                listener.onDelete();
                break;
        }

        // Dismisses after the listener call, so the chosen action has already been started when
        // the dialog closes.
        dismiss();
    }

    public interface ChooseActionListener
    {
        void onShuffle();

        void onPlayNext();

        void onAddToQueue();

        void onChangeAlbumArt();

        void onRename();

        void onDelete();
    }
}
