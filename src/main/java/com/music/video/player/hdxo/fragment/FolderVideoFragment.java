/*
 * Lists video folders in a swipe-to-refresh list and opens a folder's video list when one is
 * tapped. Loading happens in LoadFoldersTask: the folder query runs off the main thread, and
 * onPostExecute refills the shared folders list, notifies the adapter, toggles the empty-state
 * text and stops the spinner. The initial load in onViewCreated and each pull-to-refresh both go
 * through loadFolders, and openFolder reads the same folders list by the position the adapter
 * reports.
 */
package com.music.video.player.hdxo.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.adapter.FolderAdapter;
import com.music.video.player.hdxo.media.VideoLibrary;
import com.music.video.player.hdxo.model.SortableTrack;

import java.util.ArrayList;
import java.util.List;

public class FolderVideoFragment extends Fragment {

    private FolderAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private List<SortableTrack> folders;
    private TextView emptyText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folder_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyText = view.findViewById(R.id.text_no_item);

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(this::loadFolders);

        // The list must exist before the adapter is built, and it is later refilled in place
        // rather than reassigned, so openFolder and the adapter keep reading the same object.
        folders = new ArrayList<>();
        adapter = new FolderAdapter(requireActivity(), folders, this::openFolder);

        RecyclerView listFolders = view.findViewById(R.id.rv_folders);
        listFolders.setLayoutManager(new LinearLayoutManager(getActivity()));
        listFolders.setAdapter(adapter);

        // A swipe shows the indicator by itself, but this first load is started in code, so the
        // spinner is switched on by hand and onPostExecute switches it off.
        swipeRefresh.setRefreshing(true);
        loadFolders();
    }

    private void openFolder(int position) {
        SortableTrack folder = folders.get(position);
        // Putting the replacement on the back stack lets Back return to this folder list.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_layout, VideoListFragment2.newInstance(folder.getAlbum(),
                        folder.getTitle()))
                .addToBackStack(null)
                .commit();

        // Done on roughly every other folder opening
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadFoldersTask extends AsyncTask<Void, Void, List<SortableTrack>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The empty message is hidden at the start of every load so a stale one does not sit
            // over new results; it comes back only if the new result is empty.
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected List<SortableTrack> doInBackground(Void... voids) {
            return VideoLibrary.getVideoFolders(getContext());
        }

        @Override
        protected void onPostExecute(List<SortableTrack> result) {
            super.onPostExecute(result);
            // The list is refilled and the adapter told here, back on the main thread that reads
            // them.
            folders.clear();
            folders.addAll(result);
            adapter.notifyDataSetChanged();

            if (folders.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }

            swipeRefresh.setRefreshing(false);
        }
    }

    public void loadFolders() {
        // The pool executor lets this run alongside other AsyncTasks instead of queueing behind
        // them, and each call starts a new task.
        new FolderVideoFragment.LoadFoldersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
