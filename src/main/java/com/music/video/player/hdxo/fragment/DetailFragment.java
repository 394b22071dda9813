/*
 * Base screen for a detail page: a toolbar with back and search, a detail line, a shuffle button
 * and a child SongListFragment hosted in layout_list_song. Subclasses call initViews on the
 * inflated view and put the list in place through replaceSongList. Each public helper looks up the
 * current child in that container and forwards the call only when it is a SongListFragment;
 * otherwise the call does nothing.
 */
package com.music.video.player.hdxo.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.model.SongItem;

public class DetailFragment extends Fragment
{

    /**
     * Assigned in initViews, so setSongCount works only after initViews has run.
     */
    TextView detailText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    /**
     * Expects the view inflated from fragment_detail, since it looks up toolbar, text_detail and
     * btn_shuffle by id.
     */
    protected void initViews(View view, String sectionTitle, String detail)
    {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(sectionTitle);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        detailText = view.findViewById(R.id.text_detail);
        detailText.setText(detail);

        view.findViewById(R.id.btn_shuffle).setOnClickListener(this::onShuffleClick);
    }

    private void onNavigationClick(View view)
    {
        // Pops the activity's back stack, returning to the screen that added this one with
        // addToBackStack.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Returns true only for the search item to mark it handled; any other item returns false.
     */
    private boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.action_search)
        {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, SearchFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }
        return false;
    }

    private void onShuffleClick(View view)
    {
        // Uses the child fragment manager because the song list is nested inside this fragment.
        Fragment containerFragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (containerFragment instanceof SongListFragment)
        {
            ((SongListFragment) containerFragment).playAllShuffled();
        }
    }

    void replaceSongList(SongListFragment fragment)
    {
        // No back stack entry is added, so Back does not undo a list swap.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_list_song, fragment);
        transaction.commit();
    }

    public void refreshSongList()
    {
        Fragment containerFragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (containerFragment instanceof SongListFragment)
        {
            ((SongListFragment) containerFragment).highlightPlaying();
        }
    }

    /**
     * A non-null obj must be a SongItem, otherwise the cast throws ClassCastException. That song
     * is removed, while a null obj only refreshes the playing position.
     */
    public void handleSongMessage(Message message)
    {
        Fragment containerFragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (containerFragment instanceof SongListFragment)
        {
            if (message.obj != null)
            {
                ((SongListFragment) containerFragment).removeSong((SongItem) message.obj);
            } else
            {
                ((SongListFragment) containerFragment).refreshPlayingPosition();
            }
        }
    }

    /**
     * isSongRemoved picks removal over an in-place update of the same song.
     */
    public void updateSong(SongItem song, boolean isSongRemoved)
    {
        Fragment containerFragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (containerFragment instanceof SongListFragment)
        {
            if (isSongRemoved)
            {
                ((SongListFragment) containerFragment).removeSong(song);
            } else
            {
                ((SongListFragment) containerFragment).updateSong(song);
            }
        }
    }

    public void reloadSongs()
    {
        Fragment containerFragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (containerFragment instanceof SongListFragment)
        {
            ((SongListFragment) containerFragment).loadSongs();
        }
    }

    @SuppressLint("SetTextI18n")
    public void setSongCount(int count)
    {
        // A count of 5 shows "5 " followed by the song-count label.
        detailText.setText(count + " " + getString(R.string.num_of_songs));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
