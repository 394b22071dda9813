/*
 * Shows a searchable list of every song on the device and lets the user play one or act on it
 * through a per-song menu. Once the view is created it builds the toolbar and list, then starts a
 * background task that fills allSongs. Each change of the query text rebuilds displayedSongs from
 * allSongs by a case-insensitive title match, and the adapter shares that same list object.
 * Tapping a song replaces the shared PlayerState queue with that one song, starts playback,
 * expands the player panel and pops this fragment. Opening a row's menu records its position in
 * selectedIndex, and the action callbacks read displayedSongs at that index, so the list must not
 * change between the two.
 */
package com.music.video.player.hdxo.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.ringdroid.RingdroidEditActivity;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.adapter.SongAdapter;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.DialogUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.media.ToastUtil;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.playback.PlaybackCommands;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment
        implements PlaylistDialog.PlaylistListener, SongActionDialog.SongActionListener {
    private SearchView searchView;
    private View loadingLayout;
    private View emptyText;
    private RecyclerView recyclerView;
    private SongAdapter adapter;
    /**
     * Full result of the load; it is never filtered, so any query can be re-run against it.
     */
    private List<SongItem> allSongs;
    /**
     * The filtered view. It is the same list instance handed to the adapter, so it is always
     * cleared and refilled in place rather than replaced.
     */
    private List<SongItem> displayedSongs;
    /**
     * Request codes passed to startActivityForResult to tell returning screens apart in
     * onActivityResult.
     */
    private static final int REQ_CODE_EDIT_SONG = 32;
    private static final int REQ_CODE_WRITE_SETTINGS = 33;
    /**
     * Position in displayedSongs of the row whose menu was opened last; it stays 0 until a menu is
     * opened.
     */
    private int selectedIndex;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        initViews(view);
        // onPreExecute runs synchronously inside executeOnExecutor and calls showLoading, so the
        // views must already be bound by initViews.
        new LoadSongsTask(SearchFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(View view) {
        closeSearch();
    }

    private void initViews(View view) {
        searchView = view.findViewById(R.id.search);
        searchView.onActionViewExpanded();
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(requireActivity().getComponentName()));
        // Submitting does nothing beyond consuming the event; filtering happens on every keystroke
        // instead.
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        filterSongs(query);
                        return true;
                    }
                });

        loadingLayout = view.findViewById(R.id.loading_layout);
        emptyText = view.findViewById(R.id.text_no_item);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Any scroll-state change takes focus away from the search field.
                        searchView.clearFocus();
                    }
                });
        allSongs = new ArrayList<>();
        displayedSongs = new ArrayList<>();
        // The adapter reads displayedSongs directly, so filterSongs and onSongsLoaded only need
        // notifyDataSetChanged after editing it.
        adapter = new SongAdapter(getContext(), displayedSongs, this::playSong);
        adapter.setMoreListener(this::showSongMenu);
        recyclerView.setAdapter(adapter);
    }

    private void showSongMenu(int position) {
        // Stored so the dialog callbacks below know which song the menu was opened for.
        selectedIndex = position;
        SongActionDialog songActionDialog =
                SongActionDialog.newInstance(
                        displayedSongs.get(position).getTitle(), false, true, this);
        songActionDialog.show(requireActivity().getSupportFragmentManager(), null);
    }

    /**
     * Rebuilds displayedSongs from allSongs. Both title and query are lowercased, so the query
     * "Lo" matches "Love" and "hello"; a blank or whitespace-only query restores every song. The
     * trim applies only to the blank test, so " lo" still needs the leading space in the title.
     */
    private void filterSongs(String searchText) {
        displayedSongs.clear();
        if (searchText.trim().equals("")) {
            displayedSongs.addAll(allSongs);
        } else {
            for (SongItem songItem : allSongs) {
                if (songItem.getTitle().toLowerCase().contains(searchText.toLowerCase())) {
                    displayedSongs.add(songItem);
                }
            }
        }
        // An empty result hides the list and shows the empty text instead.
        if (displayedSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The range check guards against a position that no longer fits the list; otherwise a toast is
     * shown and nothing else changes.
     */
    private void playSong(int position) {
        if (position >= 0 && position < displayedSongs.size()) {
            PlayerState.isPaused = false;
            // The queue becomes just the chosen song at index 0, and lastSongId records it as the
            // song now started.
            PlayerState.songs.clear();
            PlayerState.songs.add(displayedSongs.get(position));
            PlayerState.currentIndex = 0;
            PlayerState.songType = 7;
            PlayerState.songListId = -1L;
            PlayerState.lastSongId = displayedSongs.get(position).getId();
            // Refreshed so rows re-bind against the updated PlayerState.
            adapter.notifyDataSetChanged();
            PlaybackCommands.play(getActivity());
            ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            closeSearch();
        } else {
            ToastUtil.showToast(getContext(), getString(R.string.cannot_play_song), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Both the toolbar back button and a started song end here: the search view is collapsed, then
     * this fragment is popped off the back stack.
     */
    private void closeSearch() {
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onRename() {}

    @Override
    public void onDelete() {}

    @Override
    public void onPlayNext() {
        // The song that was last started is never moved; the user gets a toast instead.
        SongItem song = displayedSongs.get(selectedIndex);
        if (song.getId() == PlayerState.lastSongId) {
            ToastUtil.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        // Drop the song from its old place in the queue before reinserting it after the current one
        for (int i = 0; i < PlayerState.songs.size(); i++) {
            if (PlayerState.songs.get(i).getId() == song.getId()) {
                // Removing a song ahead of the current one moves the current song one step back,
                // so currentIndex is lowered to keep pointing at it.
                if (i < PlayerState.currentIndex) {
                    PlayerState.currentIndex--;
                }
                // Boxing to Integer makes List.remove drop the entry equal to the last queue index
                // rather than the element at that position.
                PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.songs.size() - 1));
                PlayerState.songs.remove(i);
            }
        }
        // After removals, the song goes right after the current one; for currentIndex 2 it lands at
        // position 3.
        PlayerState.songs.add(PlayerState.currentIndex + 1, song);
        // The inserted song pushes every later slot back by one, so shuffle entries above
        // currentIndex grow by one; with currentIndex 2, an entry of 5 becomes 6 while 2 stays 2.
        for (int i = 0; i < PlayerState.shuffleOrder.size(); i++) {
            Integer index = PlayerState.shuffleOrder.get(i);
            if (index > PlayerState.currentIndex) {
                PlayerState.shuffleOrder.set(i, index + 1);
            }
        }
        // The new slot is put at the front of the shuffle order.
        PlayerState.shuffleOrder.add(0, PlayerState.currentIndex + 1);
        ((MainActivity) requireActivity()).refreshNowPlaying();
        ToastUtil.showToast(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToQueue() {
        // Refuses the song last started and any song whose id is already queued; otherwise the
        // song is appended. With 4 songs queued it lands at index 4, and 4 is appended to
        // shuffleOrder.
        SongItem song = displayedSongs.get(selectedIndex);
        if (song.getId() == PlayerState.lastSongId) {
            ToastUtil.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        for (int i = 0; i < PlayerState.songs.size(); i++) {
            if (PlayerState.songs.get(i).getId() == song.getId()) {
                ToastUtil.showToast(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }
        PlayerState.songs.add(song);
        PlayerState.shuffleOrder.add(PlayerState.songs.size() - 1);
        ((MainActivity) requireActivity()).refreshNowPlaying();
        ToastUtil.showToast(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToPlaylist() {
        // The dialog receives the song id and reports back through onPlaylistSelected or
        // onPlaylistCreated.
        PlaylistDialog playlistDialog =
                PlaylistDialog.newInstance(displayedSongs.get(selectedIndex).getId(), this);
        playlistDialog.show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetRingtone() {
        // From API 23 on, writing system settings needs a permission the user grants on a settings
        // screen; without it the dialog sends the user there, and onActivityResult finishes the
        // job. Below API 23 the ringtone is set at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            builder.setPositiveButton(R.string.goto_settings, this::onWriteSettingsConfirmed);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            AppUtils.setRingtone(requireContext(), displayedSongs.get(selectedIndex));
        }
    }

    private void onWriteSettingsConfirmed(DialogInterface dialog, int which) {
        // The "package:" URI opens the write-settings page for this app, and the result returns
        // under REQ_CODE_WRITE_SETTINGS.
        startActivityForResult(
                new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + requireActivity().getPackageName())),
                REQ_CODE_WRITE_SETTINGS);
    }

    @Override
    public void onSend() {
        SongItem songItem = displayedSongs.get(selectedIndex);
        AppUtils.shareFile(getActivity(), songItem.getPath());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the permission is read again with canWrite to decide whether to
        // set the ringtone or show the denied toast.
        if (requestCode == REQ_CODE_WRITE_SETTINGS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                // The range check and the lookup both use displayedSongs, the list that was tapped.
                if (selectedIndex >= 0 && selectedIndex < displayedSongs.size()) {
                    AppUtils.setRingtone(requireContext(), displayedSongs.get(selectedIndex));
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDetails() {
        SongItem song = displayedSongs.get(selectedIndex);
        // %s prints "null" for any missing artist, album or path.
        DialogUtils.showConfirmDialog(
                getActivity(),
                song.getTitle(),
                String.format("Artist: %s\nAlbum: %s\nPath: %s",
                        song.getArtist(), song.getAlbum(), song.getPath()),
                null);
    }

    @Override
    public void onCut() {
        // Playback is paused before the editor opens, unless it is already paused.
        if (!PlayerState.isPaused) {
            PlaybackCommands.pause(getActivity());
        }
        // The editor gets the song's file path under "file_name" and is started for a result under
        // REQ_CODE_EDIT_SONG.
        String filePath = displayedSongs.get(selectedIndex).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", filePath);
            startActivityForResult(intent, REQ_CODE_EDIT_SONG);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onPlaylistSelected(long playlistId, String playlistName, long songId) {
        // Choosing an existing playlist first asks whether to overwrite it; nothing is written
        // unless the user confirms.
        DialogUtils.showConfirmCancelDialog(
                getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> savePlaylist(playlistId, playlistName, songId));
    }

    /**
     * The playlist is cleared by id before the song is added by name, so after confirmation it
     * holds the new song on top of an emptied playlist.
     */
    private void savePlaylist(long playlistId, String playlistName, long songId) {
        MediaQueries.clearPlaylist(getActivity(), playlistId);
        MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    @Override
    public void onPlaylistCreated(String playlistName, long songId) {
        // A newly created playlist gets the song straight away, with no confirmation.
        MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    // Loads all songs off the main thread; holds the fragment weakly so it can be collected
    private static class LoadSongsTask extends AsyncTask<Void, Void, List<SongItem>> {
        WeakReference<SearchFragment> fragmentRef;

        LoadSongsTask(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoading();
            }
        }

        @Override
        protected List<SongItem> doInBackground(Void... objects) {
            // Runs off the main thread; if the fragment has already been collected the task yields
            // null, which onSongsLoaded treats like an empty result.
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                return MediaQueries.querySongs(fragment.getContext(), null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<SongItem> songItems) {
            showSongs(songItems);
        }

        /**
         * Runs on the main thread from onPostExecute, and hands the result over only while the
         * fragment is still reachable.
         */
        protected void showSongs(List<SongItem> songItems) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onSongsLoaded(songItems);
            }
        }
    }

    /**
     * Hides the spinner; a null or empty result shows only the empty text, since showLoading
     * already hid the list. Otherwise both lists get the songs and the adapter is refreshed.
     */
    private void onSongsLoaded(List<SongItem> songItems) {
        loadingLayout.setVisibility(View.GONE);
        if (songItems == null || songItems.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            allSongs.clear();
            allSongs.addAll(songItems);
            displayedSongs.clear();
            displayedSongs.addAll(songItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from onPreExecute: only the spinner is visible while songs load.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }
}
