/*
 * Shows the videos that sit directly in one folder, with a search filter and per-video actions:
 * play, details, share, rename and delete. newInstance stores the folder path and title as
 * arguments, which onCreate reads back. onViewCreated builds the toolbar and then the list, which
 * starts a background LoadVideosTask that refills the adapter on the main thread. Tapping a row
 * records the video id in a capped history preference and opens ExoPlayerActivity. The more button
 * stores selectedPosition and opens VideoActionDialog, whose callbacks all act on
 * videos.get(selectedPosition). Rename and delete also update VideoLibrary and the "last video"
 * preferences that VideoTabsFragment reads for its play-last button.
 */
package com.music.video.player.hdxo.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.adapter.VideoAdapter;
import com.music.video.player.hdxo.exoplayer.ExoPlayerActivity;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.DialogUtils;
import com.music.video.player.hdxo.media.FileUris;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.media.ToastUtil;
import com.music.video.player.hdxo.media.VideoLibrary;
import com.music.video.player.hdxo.model.TrackInfo;
import com.music.video.player.hdxo.playback.PlaybackCommands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment2 extends Fragment implements VideoActionDialog.VideoActionListener {
    private VideoAdapter adapter;
    /**
     * Index into videos of the row whose more button was pressed last. The dialog callbacks take
     * no position, so they read it here. onSaveInstanceState saves it and onCreate restores it.
     */
    private int selectedPosition;
    private List<TrackInfo> videos;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The last search text. onPostExecute applies it again after each load, so a pull-to-refresh
     * keeps the current filter.
     */
    private String query = "";
    private String title;
    private String folderPath;
    private SearchView searchView;
    private View emptyView;

    /**
     * Create the fragment through this factory so that the arguments exist before onCreate reads
     * them.
     */
    public static VideoListFragment2 newInstance(String folderPath, String title) {
        VideoListFragment2 fragment = new VideoListFragment2();
        // folderPath and title are kept in the arguments, so they come back if the system
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putString("folder_path", folderPath);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            folderPath = getArguments().getString("folder_path");
            title = getArguments().getString("title");
        }
        // Restored only when there is saved state; on a fresh start it keeps the default 0.
        if (savedInstanceState != null) selectedPosition = savedInstanceState.getInt("selected_position");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_position", selectedPosition);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar must be set up first, because searchView is created there and onResume uses
        // it. setupRecyclerView then starts the first load.
        setupToolbar(view);
        setupRecyclerView(view);
    }

    private void setupRecyclerView(View view) {
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Each pull starts a new LoadVideosTask; onPostExecute stops the spinner again.
        refreshLayout.setOnRefreshListener(this::loadVideos);

        emptyView = view.findViewById(R.id.text_no_item);

        RecyclerView recyclerView = view.findViewById(R.id.rv_videos);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // videos starts empty and is handed to the adapter. The background task fills the adapter
        // through addVideo.
        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setListener(new VideoAdapter.VideoActionListener() {
            public void onItemClick(int position) {
                // If PlayerState reports playback is not paused, PlaybackCommands pauses it before
                // the video player opens.
                if (!PlayerState.isPaused) {
                    PlaybackCommands.pause(getContext());
                }

                // The playing type is written before the range check, so it is set even when the
                // tap is then ignored.
                AppUtils.getPreferences(getContext()).edit().putInt("pref_playing_type", 0).apply();

                // Ignores positions outside the list; for example, with 3 videos a position of 3
                // or -1 returns without opening anything.
                if (position >= videos.size() || position < 0) {
                    return;
                }

                TrackInfo video = videos.get(position);
                // History entries are ids with a trailing comma; id 42 is stored as "42,".
                saveHistory(video.getId() + ",");

                // The extra keys "video_name" and "video_path" are the same ones
                // VideoTabsFragment.playLastVideo sends to this activity.
                Intent intent = new Intent(requireActivity(), ExoPlayerActivity.class);
                intent.putExtra("video_name", video.getTitle());
                intent.putExtra("video_path", video.getPath());
                requireActivity().startActivity(intent);
            }

            public void onMoreClick(int position) {
                selectedPosition = position;
                VideoActionDialog dialog = VideoActionDialog.newInstance(VideoListFragment2.this);
                // The dialog is shown in the child fragment manager with no tag. It calls back
                // into this fragment through VideoActionListener.
                dialog.show(getChildFragmentManager(), null);
            }
        });

        recyclerView.setAdapter(adapter);
        refreshLayout.setRefreshing(true);
        loadVideos();
    }


    // Moves the entry to the front of the comma-separated history list
    private void saveHistory(String entry) {
        SharedPreferences preferences = AppUtils.getPreferences(requireContext());
        String listHistory = preferences.getString("pref_list_history_video", "");

        // If the history is empty, it simply becomes the entry. Otherwise any earlier copy is
        // removed and the entry is put in front; for example, history "7,42,3," with entry "42,"
        // becomes "42,7,3,".
        if (!"".equals(listHistory)) {
            // Prefixing a comma makes matching whole-entry: with history "142,7," and entry
            // "42,", ",142,7," does not contain ",42,", so 142 stays.
            if (("," + listHistory).contains("," + entry)) {
                // Removing ",entry" leaves a single comma, and substring(1) drops the added
                // leading one, e.g. ",7,42,3," becomes "7,3,".
                listHistory = ("," + listHistory).replace("," + entry, ",").substring(1);
            }
            listHistory = entry + listHistory;
        } else {
            listHistory = entry;
        }
        // keep only the 20 most recent entries
        String[] arrItems = listHistory.split(",");
        // split drops the trailing empty piece, so "a,b," counts as 2. With 21 ids, only the first
        // 20 (the newest, since entries are prepended) are rebuilt, each followed by a comma.
        if (arrItems.length > 20) {
            listHistory = "";
            for (int i = 0; i < 20; i++) {
                listHistory = listHistory + arrItems[i] + ",";
            }
        }
        preferences.edit().putString("pref_list_history_video", listHistory).apply();
    }

    private void loadVideos() {
        // The thread-pool executor lets loads overlap. Each onPostExecute clears the adapter
        // before adding, so the task that finishes last decides the contents.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // title comes from the arguments and is null when none were given.
        toolbar.setTitle(title);

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClick);

        toolbar.inflateMenu(R.menu.menu_list_video);

        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Submit and every text change both filter, so the list updates as the user types.
                filterVideos(query);
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                filterVideos(newText);
                return true;
            }
        });
        // clearQuery returns false, so SearchView still performs its own close after the stored
        // query is reset.
        searchView.setOnCloseListener(this::clearQuery);
    }

    private void onBackClick(View view) {
        // The back arrow first collapses an open search. Only when the search is already closed
        // does it pop the activity's back stack.
        if (!closeSearch()) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private boolean clearQuery() {
        query = "";
        return false;
    }

    private void filterVideos(String query) {
        this.query = query;
        // The adapter's item count after filtering decides the view: with no matches the list is
        // hidden and emptyView is shown.
        adapter.filter(query);
        if (adapter.getItemCount() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the search field from holding focus when the screen comes back into view.
        searchView.clearFocus();
    }

    @Override
    public void onDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);

        TrackInfo video = videos.get(selectedPosition);
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.title)).append(": ").append(video.getTitle()).append("\n");
        // Duration is formatted by AppUtils.formatDuration. The path goes on the last line without
        // a trailing newline.
        message.append(getString(R.string.duration)).append(": ").append(AppUtils.formatDuration(video.getDuration())).append("\n");
        message.append(getString(R.string.path)).append(": ").append(video.getPath());

        builder.setMessage(message.toString());
        builder.setPositiveButton(R.string.dialog_btn_ok, null);

        builder.show();
    }

    @Override
    public void onShare() {
        TrackInfo video = videos.get(selectedPosition);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        // The read-permission flag applies to the URI from FileUris.getFileUri, so the chosen
        // receiving app can open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, FileUris.getFileUri(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String title = videos.get(selectedPosition).getTitle();
        // The extension is hidden while editing: "clip.mp4" is offered as "clip". A name such as
        // ".hidden" has its dot at index 0, so it is offered whole.
        int extensionStartIndex = title.lastIndexOf(".");
        if (extensionStartIndex > 0) title = title.substring(0, extensionStartIndex);
        DialogUtils.showEditDialogWithText(getContext(), getString(R.string.rename), title, getString(R.string.msg_video_title_empty),
                this::onRenameConfirmed);
    }

    private void onRenameConfirmed(String title) {
        // Input that is only spaces trims to empty and gets the "title empty" toast instead of a
        // rename.
        title = title.trim();
        if (TextUtils.isEmpty(title)) {
            ToastUtil.showToast(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
        } else {
            renameFile(title);
        }
    }

    private void renameFile(String title) {
        TrackInfo video = videos.get(selectedPosition);
        String oldPath = video.getPath();
        // The old extension, dot included, is added back to the new name, e.g. "/a/clip.mp4"
        // renamed to "x" gives "/a/x.mp4"; a file name without a dot has none.
        int dot = oldPath.lastIndexOf(".");
        // The dot must come after the last slash. For "/a.b/clip", the dot is at 2 and the slash
        // at 4, so the extension is "" rather than ".b/clip".
        String extension = dot > oldPath.lastIndexOf("/") ? oldPath.substring(dot) : "";
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + title + extension;

        // The clash check ignores case and covers only the loaded list. It includes the video
        // itself, so renaming "Clip.mp4" to "clip" is refused.
        for (TrackInfo otherVideo: videos) {
            if (newPath.equalsIgnoreCase(otherVideo.getPath())) {
                ToastUtil.showToast(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        File file = new File(oldPath);
        // If renameTo fails, nothing else is changed and the failure toast is shown.
        if (file.renameTo(new File(newPath))) {
            // The stored title keeps the extension: typing "x" for "clip.mp4" stores "x.mp4".
            video.setTitle(title + extension);
            video.setPath(newPath);

            // The library record is found by id, so its title and path follow the file on disk.
            VideoLibrary.updateVideo(requireContext(), video.getTitle(), video.getPath(), video.getId());
            adapter.updateVideo(selectedPosition, video);
            adapter.notifyDataSetChanged();

            SharedPreferences preferences = AppUtils.getPreferences(requireContext());
            // If the renamed file was the last one played, its path is redirected so the play-last
            // button in VideoTabsFragment opens the new path.
            if (oldPath.equals(preferences.getString("last_video_path", ""))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", title);
                editor.apply();
            }

            ToastUtil.showToast(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtil.showToast(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle).setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, this::onDeleteConfirmed)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        TrackInfo video = videos.get(selectedPosition);
        // A file that no longer exists counts as deleted, so its library entry is still removed.
        boolean isDeleted = true;
        File file = new File(video.getPath());

        if (file.exists()) {
            if (!file.delete()) {
                isDeleted = false;
                ToastUtil.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
        if (isDeleted) {
            // deleteVideo reports how many records were removed. Zero is treated as a failure, and
            // the list is left unchanged.
            if (VideoLibrary.deleteVideo(getContext(), video.getId()) > 0) {
                // The video is removed from both lists by object, then its row from the screen.
                adapter.removeVideo(video);
                adapter.notifyItemRemoved(selectedPosition);

                SharedPreferences preferences = AppUtils.getPreferences(requireContext());
                if (video.getPath().equals(preferences.getString("last_video_path", ""))) {
                    // Turns off play_last_video so VideoTabsFragment stops offering the deleted
                    // file.
                    preferences.edit().putBoolean("play_last_video", false).apply();
                }
                ToastUtil.showToast(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
            } else {
                ToastUtil.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Returns true only if it collapsed an open search, which tells onBackClick the back press was
     * used.
     */
    public boolean closeSearch() {
        if (searchView.isIconified()) return false;
        searchView.onActionViewCollapsed();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<TrackInfo>> {
        protected List<TrackInfo> doInBackground(Void... params) {
            List<TrackInfo> videoList = VideoLibrary.getVideosInFolder(getContext(), folderPath);

            List<TrackInfo> folderVideos = new ArrayList<>();
            // only files directly inside the folder, not in its subfolders
            for (TrackInfo v : videoList) {
                // With folderPath "/m/Movies", "/m/Movies/a.mp4" leaves "a.mp4" and is kept, while
                // "/m/Movies/sub/b.mp4" leaves "sub/b.mp4" and is dropped.
                String relativePathInsideFolder = v.getPath().replace(folderPath + "/", "");
                if (!relativePathInsideFolder.contains("/")) {
                    folderVideos.add(v);
                }
            }
            return folderVideos;
        }

        protected void onPostExecute(List<TrackInfo> folderVideos) {
            // Adapter updates happen on the main thread; the list is cleared first so a reload
            // does not add duplicates.
            adapter.clearVideos();
            for (TrackInfo v : folderVideos) {
                adapter.addVideo(v);
            }
            adapter.filter(query);
            // Stops the spinner started by setupRecyclerView or by a pull.
            refreshLayout.setRefreshing(false);
        }
    }
}
