/*
 * Lets the user put a song into an existing playlist or a newly named one, reporting the choice
 * through a PlaylistListener. The song id travels in the arguments. onCreateDialog loads the
 * playlists once through MediaQueries and lists them. Tapping a row reports its title and the song
 * id through onPlaylistCreated. The create-new button closes this dialog and opens a name prompt.
 * The name is then matched against the loaded playlists, ignoring case, to call either
 * onPlaylistSelected with the existing id or onPlaylistCreated with the new name.
 */
package com.music.video.player.hdxo.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.adapter.PlaylistAdapter;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.DialogUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.model.PositionItem;

import java.util.List;

public class PlaylistDialog extends DialogFragment
{

    private PlaylistListener listener;
    /**
     * Read from the arguments bundle under "song_id", which the fragment framework restores when
     * the dialog is recreated.
     */
    private long songId;
    /**
     * Loaded in onCreateDialog and read again by addSongToPlaylist after this dialog has been
     * dismissed.
     */
    private List<PositionItem> playlists;

    public static PlaylistDialog newInstance(long songId, PlaylistListener listener)
    {
        PlaylistDialog dialog = new PlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("song_id", songId);
        dialog.setArguments(bundle);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        songId = getArguments().getLong("song_id");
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
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_playlist, null);

        RecyclerView recyclerView = view.findViewById(R.id.rv_playlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        playlists = MediaQueries.getPlaylists(getActivity());
        recyclerView.setAdapter(new PlaylistAdapter(getActivity(), playlists, PlaylistAdapter.DISPLAY_MODE_TITLE, position -> onPlaylistClicked(position)));

        view.findViewById(R.id.create_new).setOnClickListener(v -> onCreateNewPlaylist(v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    private void onPlaylistClicked(int position)
    {
        if (listener != null)
        {
            // position indexes the same list the adapter shows. Only the title is passed on, and
            // no playlist id.
            String playlistName = playlists.get(position).getTitle();
            listener.onPlaylistCreated(playlistName, songId);
        }
        dismiss();
    }

    private void onCreateNewPlaylist(View view)
    {
        // The keyboard is hidden before the name prompt opens.
        AppUtils.hideKeyboard(requireActivity());
        // This dialog is dismissed right after the prompt is shown, but the callback still refers
        // to this fragment and its playlists.
        DialogUtils.showEditDialogWithText(getActivity(), getString(R.string.create_new), null, getString(R.string.msg_playlist_name_empty), this::onNewPlaylistNamed);
        dismiss();
    }

    private void onNewPlaylistNamed(String name)
    {
        addSongToPlaylist(name);
    }

    /**
     * An existing "Rock" with input "rock" calls onPlaylistSelected with Rock's id and the typed
     * "rock". Input "Jazz" with no match calls onPlaylistCreated("Jazz", songId).
     */
    private void addSongToPlaylist(String playlistName)
    {
        for (PositionItem playlist : playlists)
        {
            if (playlistName.equalsIgnoreCase(playlist.getTitle()))
            {
                if (listener != null)
                {
                    listener.onPlaylistSelected(playlist.getId(), playlistName, songId);
                }

                // Stops at the first match, so among playlists with the same title ignoring case,
                // only the earliest in the list is chosen.
                return;
            }
        }

        if (listener != null)
        {
            listener.onPlaylistCreated(playlistName, songId);
        }
    }

    public interface PlaylistListener
    {
        void onPlaylistSelected(long playlistId, String playlistTitle, long songId);

        void onPlaylistCreated(String playlistTitle, long songId);
    }
}
