package com.music.video.player.hdxo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {

    private final Context context;
    private final List<DurationItem> artists;
    private final ItemClickListener itemListener;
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
    public ArtistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ArtistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ArtistViewHolder holder, int position) {
        DurationItem artist = artists.get(position);
        holder.titleView.setText(artist.getTitle());
        holder.detailView.setText(artist.getDuration() + " " + context.getString(R.string.num_of_songs));
        holder.thumbnailView.setImageResource(R.drawable.ic_artist_default);
        holder.itemView.setOnClickListener(v -> itemListener.onItemClick(holder.getAdapterPosition()));
        holder.moreButton.setOnClickListener(v -> {
            if (moreListener != null) moreListener.onClick(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    static class ArtistViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnailView;
        final TextView titleView;
        final TextView detailView;
        final View moreButton;

        ArtistViewHolder(View view) {
            super(view);
            thumbnailView = view.findViewById(R.id.thumbnail);
            titleView = view.findViewById(R.id.title);
            detailView = view.findViewById(R.id.text_detail);
            moreButton = view.findViewById(R.id.btn_more);
        }
    }
}
