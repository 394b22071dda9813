/*
 * Binds a caller-owned list of DurationItem artists into the same item_album row, reusing
 * AlbumAdapter.AlbumViewHolder, so artist and album lists look alike. Row taps go to the
 * ItemClickListener and more-button taps to the ClickListener from setMoreListener, each with the
 * holder's adapter position at click time.
 */
package com.music.video.player.hdxo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.listener.ClickListener;
import com.music.video.player.hdxo.listener.ItemClickListener;
import com.music.video.player.hdxo.model.DurationItem;

import java.util.List;

/**
 * Shows artists: name and number of songs (the item's duration), in the album row layout.
 */
public class ArtistAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private final Context context;
    private final List<DurationItem> artists;
    private final ItemClickListener itemListener;
    /**
     * Null until setMoreListener is called, so it must be set before a more button can be tapped.
     */
    private ClickListener moreListener;

    public ArtistAdapter(Context context, List<DurationItem> artists, ItemClickListener listener) {
        this.context = context;
        this.artists = artists;
        this.itemListener = listener;
    }

    public void setMoreListener(ClickListener listener) {
        this.moreListener = listener;
    }

    @NonNull
    @Override
    public AlbumAdapter.AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AlbumAdapter.AlbumViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumAdapter.AlbumViewHolder holder, int position) {
        DurationItem artist = artists.get(position);
        holder.titleView.setText(artist.getTitle());
        // The song count comes from the duration field, so a duration of 7 shows as "7 " followed
        // by the num_of_songs string.
        holder.detailView.setText(artist.getDuration() + " " + context.getString(R.string.num_of_songs));
        // Artists get a fixed icon and no image load, so the icon is set on every bind to replace
        // whatever a recycled row showed.
        holder.thumbnailView.setImageResource(R.drawable.ic_artist_default);
        holder.itemView.setOnClickListener(v -> itemListener.onItemClick(holder.getAdapterPosition()));
        holder.moreButton.setOnClickListener(v -> moreListener.onClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }
}
