/*
 * Shows one list of songs, picked by a type code (favorites, history, playlist, album, artist,
 * folder, or every song), and lets the user play and manage them. LoadSongsTask runs the query off
 * the main thread and fills the songs list, which the adapter shares by reference. A tap goes to
 * playSong, which either resumes the paused current song or copies the whole list into the static
 * PlayerState queue through PrepareSongTask before sending a play command. Opening a row's menu
 * stores selectedPosition, and the SongActionDialog callbacks then act on the song at that index.
 * Queue edits keep PlayerState.songs, shuffleOrder and currentIndex in step, then ask MainActivity
 * to refresh the now-playing view.
 */
package com.music.video.player.hdxo.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.ringdroid.RingdroidEditActivity;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.adapter.SongAdapter;
import com.music.video.player.hdxo.media.AppLog;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.DialogUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.media.ToastUtil;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.playback.PlaybackCommands;
import com.music.video.player.hdxo.view.LoadingDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The toolbar and both dialog listener roles share the same fragment state, and most dialog
 * callbacks index songs by the selectedPosition set when the row menu was opened.
 */
public class SongListFragment extends Fragment implements Toolbar.OnMenuItemClickListener,
        PlaylistDialog.PlaylistListener, SongActionDialog.SongActionListener {
    /**
     * The list id is appended to form a selection string for querySongs; artist id 7 gives
     * "artist_id = 7".
     */
    public static final String ARTIST_SELECTION = "artist_id = ";
    public static final String ALBUM_SELECTION = "album_id = ";
    /**
     * Bundle key for the list type code that LoadSongsTask switches on.
     */
    private static final String MUSIC_LIST_KEY = "music_list";
    /**
     * Set in onAttach only when the host is a MainActivity; otherwise it stays null.
     */
    private MainActivity activity;
    private SharedPreferences preferences;

    private View emptyView;
    private View loadingView;
    private RecyclerView recyclerView;

    private SongAdapter adapter;
    /**
     * Created in initViews and handed to the adapter as the same instance, so changes to this list
     * followed by a notify call are what the screen shows.
     */
    private List<SongItem> songs;
    private String folderPath;

    /**
     * Holds the playlist, album or artist id, depending on the list type, and is compared with
     * PlayerState.songListId to tell whether the queue came from this list.
     */
    private long songListId;
    private String title;
    /**
     * musicListType picks the query; LoadSongsTask then sets songType to the same code for 1, 2,
     * 3, 4, 5 and 8, and to 7 for any other value.
     */
    private int musicListType, songType;
    /**
     * Index into songs of the row whose menu was opened last.
     */
    private int selectedPosition;

    public SongListFragment() {
        activity = null;
        musicListType = 0;
        songType = 0;
        selectedPosition = 0;
        folderPath = null;
    }

    /**
     * Leaves folder_path out of the bundle, so folderPath reads back as null in onCreate.
     */
    public static SongListFragment newInstance(int musicListType, String title, long songListId) {
        SongListFragment fragment = new SongListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MUSIC_LIST_KEY, musicListType);
        bundle.putString("title", title);
        bundle.putLong("song_list_id", songListId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * folderPath goes into the arguments bundle, so onCreate reads it back after a recreation. It
     * is used when musicListType is 8 and is copied into PlayerState when playback starts from
     * this list.
     */
    public static SongListFragment newInstance(int musicListType, String title, long songListId, String folderPath) {
        SongListFragment fragment = new SongListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MUSIC_LIST_KEY, musicListType);
        bundle.putString("title", title);
        bundle.putLong("song_list_id", songListId);
        bundle.putString("folder_path", folderPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Uses a cast rather than the context argument, so the field is filled only when the
        // hosting activity is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            songListId = getArguments().getLong("song_list_id");
            musicListType = getArguments().getInt(MUSIC_LIST_KEY);
            folderPath = getArguments().getString("folder_path");
        }
        // Each create reads the shuffle flag back from preferences; playAllShuffled writes it as
        // true.
        preferences = AppUtils.getPreferences(getActivity());
        PlayerState.shuffleEnabled = preferences.getBoolean("pref_shuffle", false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Runs on the thread pool, so a load can overlap a PrepareSongTask; the result replaces songs
     * on the main thread in onPostExecute.
     */
    void loadSongs() {
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Matches by id, replaces only the first match and redraws only that row; with no match
     * nothing changes.
     */
    void updateSong(SongItem song) {
        for (int i = 0; i < songs.size(); i++) {
            if (song.getId() == songs.get(i).getId()) {
                songs.set(i, song);
                adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * List.remove(Object) finds the entry through SongItem.equals, then the whole list is redrawn.
     */
    void removeSong(SongItem song) {
        songs.remove(song);
        adapter.notifyDataSetChanged();
    }

    /**
     * Highlights the row whose id equals PlayerState.lastSongId; when no row matches it falls back
     * to a full redraw, unlike highlightPlaying, which then does nothing.
     */
    void refreshPlayingPosition() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.lastSongId) {
                adapter.updatePlayingPosition(i);
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }

    void highlightPlaying() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.lastSongId) {
                adapter.updatePlayingPosition(i);
                return;
            }
        }
    }

    /**
     * The static sort fields are set from preferences first, so they are in place before
     * Collections.sort applies the natural ordering of SongItem.
     */
    private void sortSongs() {
        SharedPreferences preferences = AppUtils.getPreferences(getActivity());
        SongItem.sortKey = preferences.getInt("pref_sort_by", 0);
        SongItem.sortOrder = preferences.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        adapter.notifyDataSetChanged();
    }

    /**
     * Finds loadingView before calling loadSongs because LoadSongsTask.onPreExecute shows it right
     * away.
     */
    protected void initViews(View view) {
        emptyView = view.findViewById(R.id.text_no_item);
        recyclerView = view.findViewById(R.id.rv_list_songs);
        songs = new ArrayList<>();
        // Row taps pass their position to playSong, and the more button passes it to showSongMenu.
        adapter = new SongAdapter(getContext(), songs, this::playSong);
        adapter.setMoreListener(this::showSongMenu);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        loadingView = view.findViewById(R.id.loading_layout);
        loadSongs();
    }

    /**
     * Stores the position before showing the dialog so every SongActionDialog callback reads the
     * same row.
     */
    private void showSongMenu(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        SongActionDialog.newInstance(songs.get(selectedPosition).getTitle(),
                false, this).show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Deleting the song whose id equals PlayerState.lastSongId is refused with a toast; any other
     * song needs confirmation first.
     */
    private void confirmDelete(SongItem song) {
        if (PlayerState.lastSongId == song.getId()) {
            ToastUtil.showToast(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        DialogUtils.showConfirmCancelDialog(getActivity(), getString(R.string.delete),
                getString(R.string.msg_confirm_delete_song), () -> deleteSong(song));
    }

    private void deleteSong(SongItem song) {
        deleteFile(song);
    }

    /**
     * If the file is already gone, the database record is still removed, but the failure message
     * is shown.
     */
    private void deleteFile(SongItem song) {
        File file = new File(song.getPath());
        if (!file.exists()) {
            AppUtils.removeSongRecord(requireContext(), song.getId());
            ToastUtil.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
            return;
        }
        // The record and queue entry are removed only after the file itself is deleted; if delete
        // fails, only a toast is shown.
        if (file.delete()) {
            AppUtils.removeSongRecord(requireContext(), song.getId());
            // remove((Integer) ...) removes by value, not by position. It drops the deleted song's
            // index and moves the later ones back by one, as the queue does. A song before the
            // playing one moves the playing index back by one, so the same song keeps playing.
            for (int i = 0; i < PlayerState.songs.size(); i++) {
                if (song.getId() == PlayerState.songs.get(i).getId()) {
                    PlayerState.shuffleOrder.remove((Integer) i);
                    for (int k = 0; k < PlayerState.shuffleOrder.size(); k++)
                        if (PlayerState.shuffleOrder.get(k) > i) PlayerState.shuffleOrder.set(k, PlayerState.shuffleOrder.get(k) - 1);
                    // Removes the song from the queue through SongItem.equals, after the shuffle
                    // indexes were adjusted for its old position i.
                    PlayerState.songs.remove(song);
                    if (i < PlayerState.currentIndex) {
                        PlayerState.currentIndex--;
                    }
                    break;
                }
            }
            // Refreshes now-playing first, then updates this list and shows the empty view if the
            // last song is gone.
            activity.refreshNowPlaying();
            songs.remove(song);
            adapter.notifyDataSetChanged();
            if (songs.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            ToastUtil.showToast(requireContext(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            // When the fragment in content_layout is a DetailFragment, its count is set to the new
            // songs size.
            Fragment fragment = activity.getSupportFragmentManager()
                    .findFragmentById(R.id.content_layout);
            if (fragment instanceof DetailFragment) {
                ((DetailFragment) fragment).setSongCount(songs.size());
            }
        } else {
            ToastUtil.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void showRenameDialog(SongItem song) {
        DialogUtils.showEditDialogWithText(getActivity(), getString(R.string.rename), song.getTitle(),
                getString(R.string.msg_song_title_empty), s -> renameSong(song, s));
    }

    /**
     * Keeps the folder and extension and swaps only the base name: path "/music/a.mp3" with name
     * "b" gives ext ".mp3" and newPath "/music/b.mp3". The path must contain a "."; otherwise
     * lastIndexOf returns -1 and substring throws.
     */
    private void renameSong(SongItem song, String name) {
        String path = song.getPath();
        String ext = path.substring(path.lastIndexOf("."));
        String newPath = path.substring(0, path.lastIndexOf("/")) + "/" + name + ext;
        File oldFile = new File(path);
        File newFile = new File(newPath);
        // A file already at the new path stops the rename, so renameTo never replaces it.
        if (newFile.exists()) {
            ToastUtil.showToast(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
            return;
        }

        if (oldFile.renameTo(newFile)) {
            song.setTitle(name);
            song.setPath(newPath);
            // Redraws the row opened from the menu, which is the one onRename passed in.
            adapter.notifyItemChanged(selectedPosition);
            // The database is updated only after the file rename succeeds; if that update fails,
            // the file keeps its new name but the failure toast is shown.
            if (AppUtils.updateSongRecord(getActivity(), song)) {
                // The queue entry with the same id is swapped for the renamed item so now-playing
                // shows the new title.
                for (int i = 0; i < PlayerState.songs.size(); i++) {
                    if (song.getId() == PlayerState.songs.get(i).getId()) {
                        PlayerState.songs.set(i, song);
                        activity.refreshNowPlaying();
                        break;
                    }
                }
                ToastUtil.showToast(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
            } else {
                ToastUtil.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
            }
        } else {
            ToastUtil.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * An empty list only shows a toast. Otherwise shuffle is turned on and saved, the queue
     * becomes this list, and shuffleOrder is cleared before the shuffle command is sent with this
     * list's id.
     */
    void playAllShuffled() {
        if (songs.isEmpty()) {
            ToastUtil.showToast(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
            return;
        }
        PlayerState.shuffleEnabled = true;
        preferences.edit().putBoolean("pref_shuffle", true).apply();
        PlayerState.songs.clear();
        PlayerState.songs.addAll(songs);
        PlayerState.shuffleOrder.clear();
        PlaybackCommands.playShuffle(getActivity(), songListId);
        if (activity != null) {
            activity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Shows a full ad once, then clears the foreground flag so later taps skip it. Out-of-range
     * positions are ignored after that.
     */
    private void playSong(int position) {
        if (MainActivity.isInForeground) {
            if (activity != null) {
                activity.showFullAd();
            }
            MainActivity.isInForeground = false;
        }
        if (position >= songs.size() || position < 0) {
            return;
        }
        // Tapping the song already current does something only when it is paused; tapping it while
        // playing leaves playback alone.
        if (songs.get(position).getId() == PlayerState.lastSongId) {
            if (PlayerState.isPaused) {
                // The queue is rebuilt from this list when its type or list id differs from the
                // current source, or when the queue holds a single song; otherwise the paused
                // queue is simply resumed.
                if (PlayerState.songType != songType || songListId != PlayerState.songListId ||
                        PlayerState.songs.size() == 1) {
                    PlayerState.songs.clear();
                    PlayerState.songs.addAll(songs);
                    PlayerState.songListId = songListId;
                    PlayerState.currentIndex = position;
                    PlayerState.lastSongId = songs.get(position).getId();
                    PlayerState.songType = songType;
                    PlayerState.shuffleOrder.clear();
                    // rebuildShuffleOrder rebuilds shuffleOrder. The playing position is then
                    // removed by value, so shuffle never picks the current song again as "next".
                    PlayerState.rebuildShuffleOrder();
                    PlayerState.shuffleOrder.remove((Integer) position);
                    activity.refreshNowPlaying();

                    PlayerState.songListId = songListId;
                    PlayerState.folderPath = folderPath;
                    PlayerState.songType = songType;
                    // Writes the queue source, folder, position and type under these preference
                    // keys.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("song_list_id", PlayerState.songListId);
                    editor.putString("path_folder", PlayerState.folderPath);
                    editor.putInt("song_pos", PlayerState.currentIndex);
                    editor.putInt("song_type", PlayerState.songType);
                    editor.apply();
                }
                PlaybackCommands.play(getActivity());
            }
        } else {
            // Any other song goes through PrepareSongTask, which replaces the queue and then sends
            // play.
            new PrepareSongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        }
    }

    /**
     * The first argument of saveSortSettings picks the key (0 for the A–Z items, 1 for the time
     * items), the second the order (0 ascending, 1 descending). Every handled item returns true,
     * and unknown ids return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort_by_az:
                saveSortSettings(0, 0);
                return true;
            case R.id.menu_sort_by_za:
                saveSortSettings(0, 1);
                return true;
            case R.id.menu_sort_order_time_asc:
                saveSortSettings(1, 0);
                return true;
            case R.id.menu_sort_order_time_desc:
                saveSortSettings(1, 1);
                return true;
            case R.id.action_delete:
                // An empty history preference string means there is nothing to clear, so only a
                // toast is shown.
                if (preferences.getString("pref_list_history", "").equals("")) {
                    ToastUtil.showToast(requireContext(), R.string.msg_no_history, Toast.LENGTH_SHORT);
                    return true;
                } else {
                    confirmClearHistory();
                    return true;
                }
            case R.id.action_search:
                // Adds search on top of the current content and puts it on the back stack, so Back
                // returns to this list.
                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_layout,
                        SearchFragment.newInstance()).addToBackStack(null).commit();
                return true;
            default:
                return false;
        }
    }

    /**
     * apply updates the in-memory preferences at once, so sortSongs reads the new values even
     * before they reach disk.
     */
    private void saveSortSettings(int sortKey, int sortOrder) {
        preferences.edit().putInt("pref_sort_by", sortKey).apply();
        preferences.edit().putInt("pref_sort_order", sortOrder).apply();
        sortSongs();
    }

    private void confirmClearHistory() {
        DialogUtils.showConfirmCancelDialog(getActivity(), getString(R.string.delete_history),
                getString(R.string.msg_confirm_delete_history), this::clearHistory);
    }

    /**
     * Empties the history preference, then reloads so the list reflects it.
     */
    private void clearHistory() {
        preferences.edit().putString("pref_list_history", "").apply();
        loadSongs();
        ToastUtil.showToast(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
    }

    /**
     * The current song is refused. Any earlier copy of the song is taken out of the queue, and
     * currentIndex drops by one when that copy sat before it, so the same song stays current.
     */
    @Override
    public void onPlayNext() {
        SongItem songItem = songs.get(selectedPosition);
        if (songItem.getId() == PlayerState.lastSongId) {
            ToastUtil.showToast(getActivity(), R.string.msg_not_add_play_next,
                    Toast.LENGTH_SHORT);
            return;
        }
        for (int i = 0; i < PlayerState.songs.size(); i++) {
            if (PlayerState.songs.get(i).getId() == songItem.getId()) {
                if (i < PlayerState.currentIndex) {
                    PlayerState.currentIndex--;
                }
                PlayerState.shuffleOrder.remove((Integer) (PlayerState.songs.size() - 1));
                PlayerState.songs.remove(i);
            }
        }
        // Inserts the song directly after the current one.
        PlayerState.songs.add(PlayerState.currentIndex + 1, songItem);
        // Shuffle indexes after the insert point move up by one to follow the shifted songs. The
        // new slot is put first, so shuffle plays it next. Example: currentIndex 2, indexes
        // [1,3,4] become [1,4,5] after the shift, then [3,1,4,5].
        for (int i = 0; i < PlayerState.shuffleOrder.size(); i++) {
            int n = PlayerState.shuffleOrder.get(i);
            if (n > PlayerState.currentIndex) {
                PlayerState.shuffleOrder.set(i, (n + 1));
            }
        }
        PlayerState.shuffleOrder.add(0, PlayerState.currentIndex + 1);
        activity.refreshNowPlaying();
        ToastUtil.showToast(getActivity(), R.string.msg_play_next,
                Toast.LENGTH_SHORT);
        // Shows a full ad only when the current millisecond count is even.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    /**
     * The current song and songs already in the queue are refused; otherwise the song is appended
     * and its new last index goes to the end of shuffleOrder.
     */
    @Override
    public void onAddToQueue() {
        SongItem songItem = songs.get(selectedPosition);
        if (songItem.getId() == PlayerState.lastSongId) {
            ToastUtil.showToast(getActivity(), R.string.msg_not_add_play_next,
                    Toast.LENGTH_SHORT);
            return;
        }
        for (int i = 0; i < PlayerState.songs.size(); i++) {
            if (PlayerState.songs.get(i).getId() == songItem.getId()) {
                ToastUtil.showToast(getActivity(), R.string.msg_song_in_queue,
                        Toast.LENGTH_SHORT);
                return;
            }
        }
        PlayerState.songs.add(songItem);
        PlayerState.shuffleOrder.add(PlayerState.songs.size() - 1);
        activity.refreshNowPlaying();
        ToastUtil.showToast(getActivity(), R.string.msg_add_to_queue,
                Toast.LENGTH_SHORT);
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    /**
     * PlaylistDialog reports back through onPlaylistSelected or onPlaylistCreated with this song's
     * id.
     */
    @Override
    public void onAddToPlaylist() {
        PlaylistDialog.newInstance(songs.get(selectedPosition).getId(),
                this).show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public void onSetRingtone() {
        // On Android 6.0 and later, setting a ringtone needs the write-settings permission, so
        // without it the user is sent to the system screen; request code 33 links that screen to
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(),
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            builder.setPositiveButton(R.string.goto_settings, this::openWriteSettings);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            AppUtils.setRingtone(requireContext(), songs.get(selectedPosition));
        }
    }

    private void openWriteSettings(DialogInterface dialog, int which) {
        // The package URI opens the write-settings page for this app.
        @SuppressLint("InlinedApi")
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + requireActivity().getPackageName()));
        startActivityForResult(intent, 33);
    }

    /**
     * Only request 33 is handled. The result code is ignored and the permission is checked again
     * directly, and selectedPosition is range-checked again because the list may have changed
     * meanwhile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 33) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                if (selectedPosition >= 0 && selectedPosition < songs.size()) {
                    AppUtils.setRingtone(requireContext(), songs.get(selectedPosition));
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSend() {
        // Shares the file at the selected song's path.
        AppUtils.shareFile(getActivity(), songs.get(selectedPosition).getPath());
    }

    @Override
    public void onDetails() {
        SongItem songItem = songs.get(selectedPosition);
        // The message lists artist, album and path on separate lines under the song title.
        DialogUtils.showConfirmDialog(getActivity(), songItem.getTitle(),
                getString(R.string.artist) + ": " + songItem.getArtist() + "\n" +
                        getString(R.string.album) + ": " + songItem.getAlbum() + "\n" +
                        getString(R.string.path) + ": " + songItem.getPath(), null);
    }

    @Override
    public void onRename() {
        // The current song cannot be renamed; every other song goes to the rename dialog.
        SongItem songItem = songs.get(selectedPosition);
        if (songItem.getId() == PlayerState.lastSongId) {
            ToastUtil.showToast(requireContext(), R.string.msg_rename_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        showRenameDialog(songItem);
    }

    @Override
    public void onDelete() {
        confirmDelete(songs.get(selectedPosition));
    }

    @Override
    public void onCut() {
        // Pauses playback first if it is running, then opens the editor with the file path in the
        // file_name extra.
        if (!PlayerState.isPaused) {
            PlaybackCommands.pause(getActivity());
        }
        String path = songs.get(selectedPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(android.content.Intent.ACTION_EDIT);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);
            if (activity != null) {
                activity.showFullAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.errorLogTagged("Ringdroid", "Couldn't start editor");
        }
    }

    /**
     * Choosing an existing playlist asks before overwriting it.
     */
    @Override
    public void onPlaylistSelected(long playlistId, String title, long songId) {
        DialogUtils.showConfirmCancelDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), () -> overwritePlaylist(playlistId, title, songId));
    }

    /**
     * Clears the playlist first, then adds the song under the playlist title.
     */
    private void overwritePlaylist(long playlistId, String title, long songId) {
        MediaQueries.clearPlaylist(getActivity(), playlistId);
        MediaQueries.addSongToPlaylist(getActivity(), title, songId);
    }

    @Override
    public void onPlaylistCreated(String title, long songId) {
        // The ad is shown only when the add succeeded and the millisecond count is even.
        boolean added = MediaQueries.addSongToPlaylist(getActivity(), title, songId);
        if (added && System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    /**
     * Shows a progress dialog on the main thread and sets the shared PlayerState fields on a
     * worker thread. It then highlights the row and sends play on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class PrepareSongTask extends AsyncTask<Integer, Void, Void> {
        ProgressDialog progressDialog;
        /**
         * Kept as a field so onPostExecute can highlight the same row that doInBackground
         * prepared.
         */
        int songPosition = 0;

        @Override
        protected void onPreExecute() {
            progressDialog = LoadingDialog.createProgressDialog(getActivity(), "Prepare song...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The position was range-checked by playSong before the task started.
            songPosition = params[0];
            // Replaces the queue with this list and records this list as its source.
            PlayerState.songs.clear();
            PlayerState.songs.addAll(songs);
            PlayerState.songListId = songListId;
            PlayerState.folderPath = folderPath;
            // isPaused is cleared so the play command treats this as a new song rather than a
            // resume.
            PlayerState.isPaused = false;
            PlayerState.currentIndex = songPosition;
            PlayerState.lastSongId = songs.get(songPosition).getId();
            PlayerState.songType = songType;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismisses only if the dialog is still showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            adapter.updatePlayingPosition(songPosition);
            PlaybackCommands.play(getActivity());
        }
    }

    /**
     * Hides the list and empty view while loading, runs the query for the list type, then shows
     * either the songs or the empty view.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadSongsTask extends AsyncTask<Void, Void, List<SongItem>> {
        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<SongItem> doInBackground(Void... params) {
            // Example: type 5 with id 12 runs querySongs with "album_id = 12" and sets songType 5;
            // an unlisted type such as 0 falls to the default, sets songType 7 and passes a null
            // selection.
            switch (musicListType) {
                case 1:
                    songType = 1;
                    return MediaQueries.getFavoriteSongs(getContext());

                case 3:
                    songType = 3;
                    return MediaQueries.getPlaylistSongs(getContext(), songListId);

                case 5:
                    songType = 5;
                    return MediaQueries.querySongs(getContext(), ALBUM_SELECTION + songListId);

                case 4:
                    songType = 4;
                    return MediaQueries.querySongs(getContext(), ARTIST_SELECTION + songListId);

                case 2:
                    songType = 2;
                    return MediaQueries.getHistorySongs(getContext());

                case 8:
                    songType = 8;
                    return MediaQueries.getSongsInFolder(getContext(), folderPath);

                default:
                    songType = 7;
                    return MediaQueries.querySongs(getContext(), null);
            }
        }

        @Override
        protected void onPostExecute(List<SongItem> songList) {
            loadingView.setVisibility(View.GONE);
            // On an empty or null result, the recycler stays hidden and songs is emptied.
            if (songList == null || songList.isEmpty()) {
                songs.clear();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            // The recycler becomes visible only when there is data; the empty view stays hidden
            // from onPreExecute.
            recyclerView.setVisibility(View.VISIBLE);
            songs.clear();
            songs.addAll(songList);
            adapter.notifyDataSetChanged();
        }
    }
}
