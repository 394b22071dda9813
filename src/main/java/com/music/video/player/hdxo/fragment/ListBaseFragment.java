/*
 * Template for list screens that can act on a group of songs. onViewCreated calls initViews,
 * creates songs and starts a LoadTask, which runs the subclass's showLoading, loadData on a pool
 * thread, and then showData. Each of the three ChooseActionListener methods starts an ActionTask
 * with an action code. That task shows a waiting dialog, runs loadSongs off the main thread to
 * fill songs, then calls performAction on the main thread. Both tasks hold the fragment weakly and
 * skip a step once the fragment is gone.
 */
package com.music.video.player.hdxo.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.model.SongItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ListBaseFragment extends Fragment implements ChooseActionDialog.ChooseActionListener
{
    /**
     * Filled by loadSongs on a background thread and read by performAction on the main thread once
     * that finishes.
     */
    protected List<SongItem> songs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_list_base, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        // Created after initViews, so a subclass's initViews must not use songs.
        songs = new ArrayList<>();

        // THREAD_POOL_EXECUTOR lets this task run alongside others instead of waiting on
        // AsyncTask's serial default executor.
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives only the codes sent by onShuffle, onPlayNext and onAddToQueue; any other value
     * falls through and does nothing.
     */
    private void performAction(int action)
    {
        switch (action)
        {
            case 4097: // play next
                MediaQueries.playNext(getActivity(), songs);
                break;
            case 4098: // add to queue
                MediaQueries.addToQueue(getActivity(), songs);
                break;
            case 4105: // shuffle
                playSongs();
                break;
        }
    }

    @Override
    public void onShuffle()
    {
        new ActionTask(this, 4105).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPlayNext()
    {
        new ActionTask(this, 4097).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddToQueue()
    {
        new ActionTask(this, 4098).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Repeats the same showLoading, loadData, showData cycle as the first load.
     */
    public void reload()
    {
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract void initViews(View rootView);

    protected abstract void playSongs();

    protected abstract void loadSongs();

    protected abstract void showLoading();

    protected abstract void loadData();

    protected abstract void showData();

    /**
     * The weak reference keeps a pending task from holding a destroyed fragment in memory.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Void>
    {

        WeakReference<ListBaseFragment> fragmentRef;

        LoadTask(ListBaseFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute()
        {
            if (fragmentRef.get() != null)
            {
                fragmentRef.get().showLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The reference is read again at each step because the fragment may be collected
            // between steps.
            if (fragmentRef.get() != null)
            {
                fragmentRef.get().loadData();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if (fragmentRef.get() != null)
            {
                fragmentRef.get().showData();
            }
        }
    }

    private static class ActionTask extends AsyncTask<Void, Void, Void>
    {
        int action;
        WeakReference<ListBaseFragment> fragmentRef;
        ProgressDialog progressDialog;

        ActionTask(ListBaseFragment fragment, int action)
        {
            this.action = action;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (fragmentRef.get() != null)
            {
                // The waiting dialog is tied to the fragment's activity and is shown while
                // loadSongs runs.
                progressDialog = new ProgressDialog(fragmentRef.get().getActivity());
                progressDialog.setMessage(fragmentRef.get().getString(R.string.dialog_waiting));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            if (fragmentRef.get() != null)
            {
                fragmentRef.get().loadSongs();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The dialog is closed before the action runs, so playback or queueing starts with it
            // gone.
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            if (fragmentRef.get() != null)
            {
                fragmentRef.get().performAction(action);
            }
        }
    }

}
