/*
 * Shows the device's artists in a list and lets the user open one artist's detail screen or run a
 * bulk action on all of that artist's songs. The base class's load cycle calls showLoading, then
 * loadData off the main thread to fill artists, then showData to show either the list or the empty
 * message. Tapping a row's more button stores selectedIndex and opens ChooseActionDialog with this
 * fragment as listener. The base action task then calls loadSongs to fill songs for that artist,
 * and playSongs when the action is shuffle.
 */
package com.music.video.player.hdxo.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.adapter.ArtistAdapter;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.model.DurationItem;

import java.util.ArrayList;
import java.util.List;

public class ArtistFragment extends ListBaseFragment
{
    /**
     * Shared with artistAdapter: loadData appends to it on a background thread, and showData
     * notifies the adapter afterwards on the main thread.
     */
    private List<DurationItem> artists = new ArrayList<>();
    private ArtistAdapter artistAdapter;
    private RecyclerView recyclerView;
    private View loadingLayout;
    private TextView emptyText;
    /**
     * Index into artists of the row whose more button was tapped last; loadSongs and playSongs
     * both read it.
     */
    private int selectedIndex;

    public static ArtistFragment newInstance()
    {
        return new ArtistFragment();
    }

    @Override
    protected void initViews(View rootView)
    {
        // A new list is made here and handed to the adapter, so loadData must add to this same
        // instance for the rows to appear.
        artists = new ArrayList<>();
        artistAdapter = new ArtistAdapter(getActivity(), artists, position -> openArtistDetail(position));
        artistAdapter.setMoreListener(position -> showActionDialog(position));

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(artistAdapter);

        emptyText = rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    private void showActionDialog(int clickPosition)
    {
        this.selectedIndex = clickPosition;
        ChooseActionDialog.newInstance(this).show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void playSongs()
    {
        // Uses the songs filled by loadSongs and the selected artist's id.
        MediaQueries.shuffleAndPlay(getActivity(), songs, artists.get(selectedIndex).getId(), 4);
    }

    @Override
    protected void loadSongs()
    {
        // Cleared first so songs from an earlier chosen artist don't stay; the selection is
        // ARTIST_SELECTION followed by the id, so id 12 appends "12".
        songs.clear();
        songs.addAll(MediaQueries.querySongs(getActivity(), SongListFragment.ARTIST_SELECTION + artists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading()
    {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadData()
    {
        // Runs on a background thread from the load task, so it only fills the list and touches no
        // views.
        artists.addAll(MediaQueries.getArtists(getContext()));
    }

    @Override
    protected void showData()
    {
        // When artists is empty, the recycler stays hidden from showLoading, so only the message
        // is visible.
        loadingLayout.setVisibility(View.GONE);

        if (artists.isEmpty())
        {
            emptyText.setText(R.string.no_have_artist);
            emptyText.setVisibility(View.VISIBLE);
        } else
        {
            recyclerView.setVisibility(View.VISIBLE);
            artistAdapter.notifyDataSetChanged();
        }
    }

    // launch artist detail fragment
    private void openArtistDetail(int position)
    {
        DurationItem artist = artists.get(position);
        long artistId = artist.getId();
        String artistName = artist.getTitle();
        // Subtitle is the item's getDuration value, a space and the song-count label; a value of 7
        // gives "7 " followed by the label.
        String detail = artist.getDuration() + " " + getString(R.string.num_of_songs);

        // The replace is added to the back stack, so Back returns to this list.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, ArtistDetailFragment.newInstance(artistId, artistName, detail));
        transaction.addToBackStack(null);
        transaction.commit();
        // shows the ad on roughly every second opening
        if (System.currentTimeMillis() % 2 == 0)
        {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    /**
     * The one-argument ChooseActionDialog factory used here keeps the song type, which hides the
     * album-art, rename and delete buttons, so these three callbacks stay empty.
     */
    @Override
    public void onChangeAlbumArt()
    {

    }

    @Override
    public void onRename()
    {

    }

    @Override
    public void onDelete()
    {

    }
}
