/*
 * Shows the device's videos, or only the watch history, in a swipe-to-refresh list with search
 * filtering and per-row actions. VideoLoadTask queries the library off the main thread;
 * onPostExecute then refills both the list and the adapter and reapplies the current searchQuery.
 * Tapping a row records it in a comma-separated history preference and launches the video player.
 * A row's more button stores selectedPosition and opens VideoActionDialog, whose details, share,
 * rename and delete callbacks all act on that index and push changes to VideoTabsFragment when it
 * is the fragment in content_layout.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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

/**
 * Video list for either all videos or history (listType TAB_HISTORY); selectedPosition links the
 * action dialog to one row.
 */
public class VideoListFragment extends Fragment implements VideoActionDialog.VideoActionListener {
    private Fragment contentFragment;
    private VideoAdapter videoAdapter;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    private List<TrackInfo> videos;
    private int listType = VideoTabsFragment.TAB_VIDEO;
    /**
     * Kept so a reload can reapply the last filter instead of showing the full list.
     */
    private String searchQuery = "";
    private int selectedPosition;

    public static VideoListFragment newInstance(int listType) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt("list_type", listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back from arguments and saved state so both survive recreation.
        if (getArguments() != null) listType = getArguments().getInt("list_type");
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
        return inflater.inflate(R.layout.fragment_all_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyText = view.findViewById(R.id.text_no_item);
        if (listType == VideoTabsFragment.TAB_HISTORY) {
            emptyText.setText(R.string.msg_no_history);
        }

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this::loadVideos);

        // Captured once, when the view is built. The scroll callbacks only call into it after an
        // instanceof check.
        contentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);

        recyclerView = view.findViewById(R.id.rv_videos);
        LinearLayoutManager layout = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layout);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change in the all-videos tab clears focus from the tabs
                // fragment's search box.
                if (listType == VideoTabsFragment.TAB_VIDEO && contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment)contentFragment).clearSearchFocus();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                SharedPreferences preferences = AppUtils.getPreferences(requireContext());
                // With play_last_video set, the button update runs on every scroll and passes true
                // while the final row is off-screen. For 30 videos, it passes false only when
                // position 29 is the last visible row.
                if (preferences.getBoolean("play_last_video", false) && contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment)contentFragment).updatePlayLastButton(layout.findLastVisibleItemPosition() != videos.size() - 1);
                }
            }
        });

        videos = new ArrayList<>();
        videoAdapter = new VideoAdapter(getContext(), videos);
        videoAdapter.setListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onItemClick(int position) {
                // Music is paused and pref_playing_type is set to 0 before the bounds check, so
                // both happen even for an out-of-range position.
                if (!PlayerState.isPaused) {
                    PlaybackCommands.pause(getContext());
                }
                AppUtils.getPreferences(getContext()).edit().putInt("pref_playing_type", 0).apply();

                if (position < videos.size() && position >= 0) {
                    TrackInfo v = videos.get(position);
                    // The trailing comma matches the entry format that addToHistory stores and
                    // searches for.
                    addToHistory(v.getId() + ",");

                    // The history tab reloads itself from the updated history. Other tabs ask the
                    // tabs fragment to refresh the tab of this type.
                    if (listType == VideoTabsFragment.TAB_HISTORY) {
                        loadVideos();
                    } else {
                        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                        if (fragment instanceof VideoTabsFragment) {
                            ((VideoTabsFragment)fragment).refreshTabFragment(listType);
                        }
                    }
                    Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
                    intent.putExtra("video_name", v.getTitle());
                    intent.putExtra("video_path", v.getPath());
                    requireActivity().startActivity(intent);
                }
            }

            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                // The child fragment manager ties the dialog to this fragment. The dialog reports
                // back through the VideoActionListener methods below.
                VideoActionDialog.newInstance(VideoListFragment.this).show(getChildFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(videoAdapter);
        refreshLayout.setRefreshing(true);
        loadVideos();
    }

    /**
     * Stores history as ids, each followed by a comma, with the newest first and at most 20 kept.
     * Example: with "12,7,3," stored and id "7,", the padded ",12,7,3," loses ",7," to become
     * "12,3,", and the saved result is "7,12,3,". When the store is empty, "7," is saved as is.
     */
    private void addToHistory(String id) {
        SharedPreferences preferences = AppUtils.getPreferences(requireContext());
        String history = preferences.getString("pref_list_history_video", "");
        if (!"".equals(history)) {
            // drop the id if already listed, matching whole entries only
            String padded = "," + history;
            // The leading comma makes "7," match only a whole entry, so an entry such as "17," is
            // left alone.
            if (padded.contains("," + id)) {
                history = padded.replace("," + id, ",").substring(1);
            }
            id += history;
        }
        String[] ids = id.split(",");
        // split drops the trailing empty piece, so "7,12,3," counts as 3 ids. Past 20, only the
        // first 20 are rebuilt, each with its comma.
        if (ids.length > 20) {
            id = "";
            for (int i = 0; i < 20; i++) {
                id += ids[i] + ",";
            }
        }
        preferences.edit().putString("pref_list_history_video", id).apply();
    }

    void loadVideos() {
        // Runs on the shared thread pool, so a reload does not queue behind other AsyncTasks on
        // the default serial executor.
        new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void applyFilter(String filter) {
        searchQuery = filter;
        videoAdapter.filter(filter);
        // When nothing matches, the whole refresh layout is hidden, not just the list, so the
        // empty message is shown alone. Any match scrolls back to the first row.
        if (videoAdapter.getItemCount() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(0);
            emptyText.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);

        TrackInfo video = videos.get(selectedPosition);
        builder.setMessage(getString(R.string.title) + ": " + video.getTitle() + "\n"
                + getString(R.string.duration) + ": " + AppUtils.formatDuration(video.getDuration()) + "\n"
                + getString(R.string.path) + ": " + video.getPath());
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        TrackInfo video = videos.get(selectedPosition);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("video/*");
        // The read-grant flag lets the receiving app open the content URI that FileUris builds for
        // the file.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, FileUris.getFileUri(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(share, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String title = videos.get(selectedPosition).getTitle();
        // Only the base name is offered for editing: "clip.mp4" becomes "clip". A leading-dot name
        // such as ".hidden" has its dot at index 0 and is kept whole.
        int index = title.lastIndexOf(".");
        if (index > 0) {
            title = title.substring(0, index);
        }
        DialogUtils.showEditDialogWithText(getContext(), getString(R.string.rename),
                title, getString(R.string.msg_video_title_empty), this::applyNewTitle);
    }

    private void applyNewTitle(String title) {
        // Whitespace is trimmed first, so a title made only of spaces is rejected with the same
        // message as an empty one.
        title = title.trim();
        if (TextUtils.isEmpty(title)) {
            ToastUtil.showToast(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
        } else {
            doRename(title);
        }
    }

    private void doRename(String title) {
        TrackInfo track = videos.get(selectedPosition);
        String oldPath = track.getPath();
        // Keeps the old extension, if its file name has one, and folder; only the base name changes.
        int dot = oldPath.lastIndexOf(".");
        // For "/sdcard/Movies/clip.mp4" and title "trip", this gives ext ".mp4" and the path
        // "/sdcard/Movies/trip.mp4". For "/sdcard/a.b/clip", the only dot comes before the last
        // slash, so ext is empty.
        String ext = dot > oldPath.lastIndexOf("/") ? oldPath.substring(dot) : "";
        String filePath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + title + ext;
        // Collisions are checked case-insensitively, against the loaded list only. A match stops
        // the rename with a message.
        for (TrackInfo v : videos) {
            if (filePath.equalsIgnoreCase(v.getPath())) {
                ToastUtil.showToast(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        if (new File(oldPath).renameTo(new File(filePath))) {
            track.setTitle(title + ext);
            track.setPath(filePath);
            // The library row gets the new title and path only after the file rename succeeds, so
            // a failed rename leaves the list and the library unchanged.
            VideoLibrary.updateVideo(requireContext(), track.getTitle(), track.getPath(), track.getId());

            videoAdapter.updateVideo(selectedPosition, track);
            videoAdapter.notifyDataSetChanged();

            SharedPreferences preferences = AppUtils.getPreferences(requireContext());
            // If the renamed file was the last one played, the saved path follows it so play-last
            // still finds it. The saved title leaves out the extension, while the track title
            // keeps it.
            if (oldPath.equals(preferences.getString("last_video_path", ""))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_video_path", filePath);
                editor.putString("last_video_title", title);
                editor.apply();
            }

            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
            if (fragment instanceof VideoTabsFragment) {
                ((VideoTabsFragment)fragment).refreshTabFragment(listType);
            }

            ToastUtil.showToast(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtil.showToast(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> deleteVideo(dialog, which))
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private void deleteVideo(DialogInterface dialog, int which) {
        TrackInfo video = videos.get(selectedPosition);
        boolean deleteResult = true;
        File videoFile = new File(video.getPath());
        // If the file is already gone, deleteResult stays true and the library entry is still
        // removed. Only a failed delete of an existing file stops here.
        if (videoFile.exists()) {
            deleteResult = videoFile.delete();
            if (!deleteResult) {
                ToastUtil.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
        if (deleteResult) {
            if (VideoLibrary.deleteVideo(getContext(), video.getId()) > 0) {
                videoAdapter.removeVideo(video);
                videoAdapter.notifyItemRemoved(selectedPosition);

                Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                boolean isTabsFragment = fragment instanceof VideoTabsFragment;
                if (isTabsFragment) {
                    ((VideoTabsFragment)fragment).refreshFolders();
                    ((VideoTabsFragment)fragment).refreshTabFragment(listType);
                }

                SharedPreferences preferences = AppUtils.getPreferences(requireContext());
                // Deleting the last-played video also hides the play-last button and clears
                // play_last_video, so it is no longer offered.
                if (video.getPath().equals(preferences.getString("last_video_path", ""))) {
                    if (isTabsFragment) {
                        ((VideoTabsFragment)fragment).hidePlayLastButton();
                    }
                    preferences.edit().putBoolean("play_last_video", false).apply();
                }

                ToastUtil.showToast(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
            } else {
                ToastUtil.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class VideoLoadTask extends AsyncTask<Void, Void, List<TrackInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The empty message stays hidden while loading. onPostExecute shows it again only if
            // nothing came back.
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected List<TrackInfo> doInBackground(Void ... params) {
            List<TrackInfo> videoList;
            if (listType == VideoTabsFragment.TAB_HISTORY) {
                videoList = VideoLibrary.getHistoryVideos(getContext());
            } else {
                videoList = VideoLibrary.getAllVideos(getContext());
            }
            return videoList;
        }

        @Override
        protected void onPostExecute(List<TrackInfo> videoList) {
            // The list and adapter are replaced on the main thread, which the RecyclerView reads
            // them on, then filtered.
            videos.clear();
            videos.addAll(videoList);
            videoAdapter.replaceVideos(videoList);
            // Reapplies searchQuery so a pull-to-refresh keeps the current search. The empty
            // message below depends on the unfiltered list.
            videoAdapter.filter(searchQuery);
            if (videos.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }
            refreshLayout.setRefreshing(false);
        }
    }
}
