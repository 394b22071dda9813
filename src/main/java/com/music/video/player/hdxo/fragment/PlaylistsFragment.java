/*
 * Lists the user's playlists on top of ListBaseFragment's load-and-show steps. loadData fills the
 * list, showLoading and showData switch between the spinner, the empty text and the list. Tapping
 * a row opens PlaylistDetailFragment. The more button stores selectedIndex and opens
 * ChooseActionDialog. Its callbacks (rename, delete, and the inherited song loading and playing
 * through loadSongs and playSongs) all act on the playlist at that index.
 */
package com.music.video.player.hdxo.fragment;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.adapter.PlaylistAdapter;
import com.music.video.player.hdxo.media.DialogUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.ToastUtil;
import com.music.video.player.hdxo.model.PositionItem;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsFragment extends ListBaseFragment {

    private List<PositionItem> playlists;
    private PlaylistAdapter playlistAdapter;
    private RecyclerView recyclerView;
    private TextView emptyText;

    private View loadingView;
    /**
     * Set only by showPlaylistMenu. It is read without a bounds check by every menu action that
     * follows.
     */
    private int selectedIndex;

    public static PlaylistsFragment newInstance() {
        return new PlaylistsFragment();
    }

    @Override
    protected void initViews(View view) {
        // The adapter holds this list object, so loadData refills it in place rather than
        // replacing it.
        playlists = new ArrayList<>();
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, PlaylistAdapter.DISPLAY_MODE_FULL,
                position -> openPlaylist(position));

        playlistAdapter.setMoreListener(position -> showPlaylistMenu(position));

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(playlistAdapter);

        emptyText = view.findViewById(R.id.text_no_item);
        loadingView = view.findViewById(R.id.loading_layout);
    }

    private void showPlaylistMenu(int position) {
        selectedIndex = position;
        ChooseActionDialog.newInstance(ChooseActionDialog.TYPE_PLAYLIST, this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void playSongs() {

        // Plays the songs list loaded by loadSongs for the playlist at selectedIndex. The argument
        // 3 is passed to MediaQueries unchanged.
        MediaQueries.shuffleAndPlay(getActivity(), songs,
                playlists.get(selectedIndex).getId(), 3);
    }

    @Override
    protected void loadSongs() {

        // Refills the inherited songs list in place from the selected playlist's id.
        songs.clear();
        songs.addAll(MediaQueries.getPlaylistSongs(getActivity(), playlists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        playlists.clear();
        // Replaces the whole list with the current playlists; with no playlists it stays empty and
        // showData shows the empty text.
        playlists.addAll(MediaQueries.getPlaylists(getContext()));
    }

    @Override
    protected void showData() {
        loadingView.setVisibility(View.GONE);
        // The empty case leaves the RecyclerView hidden as showLoading left it. The other case
        // shows the list without touching the empty text, which showLoading has already hidden.
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            playlistAdapter.notifyDataSetChanged();
        }
    }

    private void openPlaylist(int position) {
        PositionItem item = playlists.get(position);
        long id = item.getId();
        String title = item.getTitle();
        // The playlist's getPosition value is shown before the num_of_songs string as the subtitle
        // of the detail screen.
        String info = item.getPosition() + " " + getString(R.string.num_of_songs);

        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(id, title, info));
        // Added to the back stack so the back button returns to this list.
        ft.addToBackStack(null);
        ft.commit();

        // Show a full-screen ad on roughly half of the openings
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    @Override
    public void onChangeAlbumArt() {
    }

    @Override
    public void onRename() {
        DialogUtils.showEditDialogWithText(getContext(),
                getString(R.string.rename),
                playlists.get(selectedIndex).getTitle(),
                getString(R.string.msg_song_title_empty),
                newName -> renamePlaylist(newName));
    }

    private void renamePlaylist(String newName) {
        int result = MediaQueries.renamePlaylist(getContext(),
                playlists.get(selectedIndex).getId(), newName);

        // A positive result from renamePlaylist counts as success. Only then is the local title
        // changed and the list redrawn.
        if (result > 0) {
            playlists.get(selectedIndex).setTitle(newName);
            playlistAdapter.notifyDataSetChanged();
            ToastUtil.showToast(getContext(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
        } else {
            ToastUtil.showToast(getContext(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        DialogUtils.showConfirmCancelDialog(getActivity(),
                getString(R.string.delete),
                getString(R.string.msg_confirm_delete_playlist),
                () -> deletePlaylist());
    }

    private void deletePlaylist() {
        int res = MediaQueries.deletePlaylist(getActivity(),
                playlists.get(selectedIndex).getId());
        if (res > 0) {
            // Removed locally only after deletePlaylist reports a positive result, so a failed
            // delete leaves the row in place.
            playlists.remove(selectedIndex);
            playlistAdapter.notifyDataSetChanged();
            ToastUtil.showToast(getActivity(),
                    getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);

            // When the last playlist is deleted, the view switches to the same empty state that
            // showData uses.
            if (playlists.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyText.setText(R.string.no_have_playlist);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtil.showToast(getActivity(),
                    getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
        }
    }
}
