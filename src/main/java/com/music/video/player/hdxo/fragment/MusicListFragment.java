/*
 * Shows the shared song list and turns row taps and menu actions into changes to playback, files
 * and playlists. The list object comes from PlayerState.songs, so removing or replacing a row also
 * changes the playback queue. A row's more button stores its index in selectedPosition before
 * opening SongActionDialog. Each dialog callback (send, details, rename, delete, ringtone, cut,
 * playlist) then reads the song at that index. Rename, delete and ringtone first check or ask for
 * something (file name clash, playing song, write-settings permission) before they change
 * anything.
 */
package com.music.video.player.hdxo.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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

import java.io.File;
import java.util.List;

/**
 * Song list screen. Row taps start playback; the row's more button opens an action dialog whose
 * callbacks act on the song at selectedPosition.
 */
public class MusicListFragment extends Fragment implements PlaylistDialog.PlaylistListener,
        SongActionDialog.SongActionListener {

    /**
     * The same list object as PlayerState.songs, assigned in setupViews, so rows here are queue
     * entries.
     */
    private List<SongItem> songs;
    private SongAdapter songAdapter;
    /**
     * Index of the row whose menu was opened last. Every SongActionListener callback reads it, and
     * only showSongMenu and onActivityResult check it against the list size.
     */
    private int selectedPosition = 0;
    /**
     * Row of the song that was playing before the last playSong switch, or -1 once
     * resetPlayingHighlight has redrawn it.
     */
    private int prevPlayingIndex = -1;
    private int playingIndex = -1;

    public static MusicListFragment newInstance() {
        return new MusicListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(View view) {
        // Shares the list instead of copying it, so deleteSongFile and renameSong update this
        // adapter's data and the queue at the same time.
        songs = PlayerState.songs;

        songAdapter = new SongAdapter(getContext(), songs,
                position -> playSong(position));

        songAdapter.setMoreListener(position -> showSongMenu(position));

        RecyclerView recyclerView = view.findViewById(R.id.rv_list_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(songAdapter);
    }

    private void showSongMenu(int position) {
        // Out-of-range indexes open no menu and leave selectedPosition at its previous value.
        if (position >= 0 && position < songs.size()) {
            // Must be set before the dialog opens, because its callbacks carry no position and
            // read this field.
            selectedPosition = position;
            SongActionDialog.newInstance(songs.get(position).getTitle(), true, this)
                    .show(requireActivity().getSupportFragmentManager(), null);
        }
    }

    private void confirmDeleteSong(SongItem song) {
        // The song whose id matches PlayerState.lastSongId is the current track and cannot be
        // deleted. The user gets a toast and no dialog.
        if (PlayerState.lastSongId == song.getId()) {
            ToastUtil.showToast(getActivity(), R.string.msg_delete_playing_song,
                    Toast.LENGTH_SHORT);
            return;
        }
        DialogUtils.showConfirmCancelDialog(getActivity(),
                getString(R.string.delete), getString(R.string.msg_confirm_delete_song),
                () -> deleteSong(song));
    }

    private void deleteSong(SongItem song) {
        // Runs only after the user confirms in the dialog opened by confirmDeleteSong.
        deleteSongFile(song);
    }

    private void deleteSongFile(SongItem song) {
        File file = new File(song.getPath());
        // A path with no file behind it is treated as a failed delete. Its record is removed, but
        // the in-memory list and queue are left unchanged.
        if (file.exists()) {
            // The record removal, list update and UI refresh all run only when the file was
            // actually removed from disk.
            if (file.delete()) {
                AppUtils.removeSongRecord(requireContext(), song.getId());
                for (int i = 0; i < PlayerState.songs.size(); i++) {
                    if (song.getId() == PlayerState.songs.get(i).getId()) {
                        // Drop the highest index from the shuffle order, since the list shrinks by one
                        PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.songs.size() - 1));
                        // Removes the song by object, while the loop matches by id. The
                        // currentIndex shift below uses the matched index i.
                        PlayerState.songs.remove(song);
                        // Keeps PlayerState.currentIndex on the same song: removing row 2 while row 5
                        // plays moves the playing row to 4. Removing a row after it leaves it
                        // unchanged.
                        if (i < PlayerState.currentIndex) {
                            PlayerState.currentIndex--;
                        }
                        break;
                    }
                }
                ((MainActivity) requireActivity()).showTrack(song, true);
                songAdapter.notifyDataSetChanged();
                ToastUtil.showToast(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            AppUtils.removeSongRecord(requireContext(), song.getId());
            ToastUtil.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void showRenameDialog(SongItem song) {
        DialogUtils.showEditDialogWithText(getActivity(), getString(R.string.rename), song.getTitle(),
                getString(R.string.msg_song_title_empty),
                newName -> renameSong(song, newName));
    }

    private void renameSong(SongItem song, String newName) {
        String oldPath = song.getPath();
        // The new path keeps the old directory and extension. For example, old path /music/a.mp3
        // with new name b gives ext .mp3 and new path /music/b.mp3.
        String ext = oldPath.substring(oldPath.lastIndexOf("."));
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newName + ext;
        File from = new File(oldPath);
        File to = new File(newPath);
        // An existing file at the target path stops the rename before anything on disk changes.
        if (to.exists()) {
            ToastUtil.showToast(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
            return;
        }
        if (from.renameTo(to)) {
            song.setTitle(newName);
            song.setPath(newPath);
            // The renamed song is redrawn at selectedPosition, the row whose menu started the
            // rename.
            songAdapter.notifyItemChanged(selectedPosition);

            // The title and path on the SongItem are already updated even if this record update
            // fails. Only the queue entry and MainActivity are skipped.
            if (AppUtils.updateSongRecord(getActivity(), song)) {
                for (int i = 0; i < PlayerState.songs.size(); i++) {
                    if (song.getId() == PlayerState.songs.get(i).getId()) {
                        // Puts the same updated object back at its index. MainActivity is notified
                        // with false, unlike the delete path.
                        PlayerState.songs.set(i, song);
                        ((MainActivity) requireActivity()).showTrack(song, false);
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
     * Callable before the view exists; without an adapter it does nothing.
     */
    void refreshList() {
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    void resetPlayingHighlight() {
        if (songAdapter != null) {
            // After playSong has set prevPlayingIndex, only the old and new playing rows are
            // redrawn, and the marker is cleared. Otherwise the whole list is redrawn.
            if (prevPlayingIndex >= 0) {
                songAdapter.notifyItemChanged(prevPlayingIndex);
                songAdapter.notifyItemChanged(playingIndex);
                prevPlayingIndex = -1;
            } else {

                songAdapter.notifyDataSetChanged();
            }
        }
    }

    void highlightPlayingSong() {
        // Marks the first row whose id equals PlayerState.lastSongId. If no row matches, the
        // adapter's playing position is left as it was.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.lastSongId) {
                songAdapter.updatePlayingPosition(i);
                break;
            }
        }
    }

    private void playSong(int position) {

        // A position outside the queue, or any position in an empty queue, plays nothing.
        if (PlayerState.songs.isEmpty() ||
                (position < 0 || position >= PlayerState.songs.size())) {
            return;
        }

        // Tapping the current song starts no new track. It resumes if paused and otherwise does
        // nothing.
        if (songs.get(position).getId() == PlayerState.lastSongId) {
            if (PlayerState.isPaused) {
                PlaybackCommands.play(getActivity());
            }
            return;
        }

        // Remember the row of the song that was playing so it can be redrawn
        int i = 0;
        // Runs before lastSongId changes below; afterwards this search would find the newly chosen
        // song instead of the old one.
        for (SongItem song : songs) {
            if (PlayerState.lastSongId == song.getId()) {
                prevPlayingIndex = i;
                break;
            }
            i++;
        }

        playingIndex = position;

        PlayerState.isPaused = false;
        PlayerState.currentIndex = position;
        // currentIndex and lastSongId are set before PlaybackCommands.play, so playback picks up
        // the newly chosen song rather than the old one.
        PlayerState.lastSongId = songs.get(position).getId();
        PlaybackCommands.play(getActivity());
    }

    @Override
    public void onAddToPlaylist() {
        PlaylistDialog.newInstance(songs.get(selectedPosition).getId(), this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetRingtone() {
        // From API 23 on, changing the ringtone needs the write-settings permission. Without it
        // the user is sent to the system settings screen, and onActivityResult retries after
        // request code 33 returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            builder.setPositiveButton(R.string.goto_settings, (dialog, which) -> onPermissionDialogClick(dialog, which));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            AppUtils.setRingtone(requireContext(), songs.get(selectedPosition));
        }
    }

    private void onPermissionDialogClick(final DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + requireActivity().getPackageName()));
        // Request code 33 is the value onActivityResult checks to retry the ringtone.
        startActivityForResult(intent, 33);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: retry setting the ringtone
        if (requestCode == 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                // selectedPosition is rechecked because the list may have changed while the
                // settings screen was open.
                if (selectedPosition >= 0 && selectedPosition < songs.size()) {
                    AppUtils.setRingtone(requireContext(), songs.get(selectedPosition));
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string
                        .write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSend() {
        // Like the other menu callbacks, this trusts selectedPosition as set by showSongMenu.
        AppUtils.shareFile(getActivity(), songs.get(selectedPosition).getPath());
    }

    @Override
    public void onDetails() {
        SongItem song = songs.get(selectedPosition);
        DialogUtils.showConfirmDialog(getActivity(), song.getTitle(), getString(R.string.artist)
                + ": " + song.getArtist() + "\n" + getString(R.string.album) + ": "
                + song.getAlbum() + "\n" + getString(R.string.path) + ": " + song.getPath(), null);
    }

    @Override
    public void onRename() {
        SongItem song = songs.get(selectedPosition);

        // The playing song cannot be renamed. This is checked before the edit dialog opens, so no
        // input is collected.
        if (song.getId() == PlayerState.lastSongId) {
            ToastUtil.showToast(requireContext(), R.string.msg_rename_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        showRenameDialog(song);
    }

    @Override
    public void onDelete() {
        confirmDeleteSong(songs.get(selectedPosition));
    }

    @Override
    public void onCut() {
        // Playback is paused, if running, before the editor opens on the song's file.
        if (!PlayerState.isPaused) {
            PlaybackCommands.pause(getActivity());
        }
        String filename = songs.get(selectedPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", filename);
            // Any exception while building or starting the editor is printed and ignored, so the
            // menu action just does nothing visible.
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaylistSelected(long playlistId, String name, long songId) {
        // Picking an existing playlist asks for confirmation first; only on confirm is it cleared
        // and given this song.
        DialogUtils.showConfirmCancelDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), () -> overwritePlaylist(playlistId, name, songId));
    }

    private void overwritePlaylist(long playlistId, String name, long songId) {
        // Clears the playlist by id and then adds the song by name, then has MainActivity reload
        // its playlists.
        MediaQueries.clearPlaylist(getActivity(), playlistId);
        MediaQueries.addSongToPlaylist(getActivity(), name, songId);
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }

    @Override
    public void onPlaylistCreated(String name, long songId) {
        // Adds the song to the playlist by name, then has MainActivity reload its playlists.
        MediaQueries.addSongToPlaylist(getActivity(), name, songId);
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }

    @Override
    public void onPlayNext() {

    }

    @Override
    public void onAddToQueue() {

    }
}
