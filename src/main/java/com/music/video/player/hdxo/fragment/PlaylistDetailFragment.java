/*
 * Shows one playlist's songs inside the shared detail layout. The factory packs id, name and
 * detail text into the fragment arguments, and onViewCreated reads them back. It then fills the
 * header through the parent's initViews, sets the default playlist image and swaps in a
 * SongListFragment for that playlist.
 */
package com.music.video.player.hdxo.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.music.video.player.hdxo.R;

public class PlaylistDetailFragment extends DetailFragment {

    private static final String ARG_PLAYLIST_ID = "playlistId";
    private static final String ARG_PLAYLIST_NAME = "playlistName";
    private static final String ARG_PLAYLIST_DETAIL = "playlistDetail";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PlaylistDetailFragment.
     */
    public static PlaylistDetailFragment newInstance(long playlistId, String playlistName, String detail) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putString(ARG_PLAYLIST_NAME, playlistName);
        args.putString(ARG_PLAYLIST_DETAIL, detail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments is non-null only for instances built by newInstance; the framework restores
        // these arguments when the fragment is recreated, so the values survive configuration
        // changes.
        String playlistName = getArguments().getString(ARG_PLAYLIST_NAME);
        long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
        String playlistDetail = getArguments().getString(ARG_PLAYLIST_DETAIL);

        initViews(view, playlistName, playlistDetail);
        ImageView thumbnail =  view.findViewById(R.id.thumbnail);
        thumbnail.setImageResource(R.drawable.ic_playlist_default);
        replaceSongList(SongListFragment.newInstance(3, playlistName, playlistId));
    }
}
