/*
 * Binds a caller-owned list of VideoItem albums into item_album rows through AlbumViewHolder. Each
 * bind puts the default album icon in the thumbnail, then asks the shared ImageLoader to load the
 * art from MediaQueries' album art uri over it. A row tap goes to the ItemClickListener and a
 * more-button tap to the ClickListener given to setListener, both with the row's current adapter
 * position. The list reference is kept as passed, not copied, so the caller edits it and then
 * notifies the adapter.
 */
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
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.model.VideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Shows albums: title, artist (the item's url) and song count, with the album art when there is one.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private final Context context;
    private final List<VideoItem> albums;
    private final ItemClickListener itemListener;
    /**
     * Null until setListener is called, so it must be set before any row's more button can be
     * tapped.
     */
    private ClickListener moreListener;

    public AlbumAdapter(Context context, List<VideoItem> albums, ItemClickListener listener) {
        this.context = context;
        this.albums = albums;
        this.itemListener = listener;
    }

    public void setListener(ClickListener listener) {
        this.moreListener = listener;
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        VideoItem album = albums.get(position);
        holder.titleView.setText(album.getTitle());
        // For example, url "Adele" and count 11 give "Adele - 11 " followed by the num_of_songs
        // string.
        holder.detailView.setText(album.getUrl() + " - " + album.getCount() + " " + context.getString(R.string.num_of_songs));
        // Holders are recycled, so the default icon is set first; otherwise a reused row would
        // keep the previous album's picture until the new load replaced it.
        holder.thumbnailView.setImageResource(R.drawable.ic_album_default);
        ImageLoader.getInstance().displayImage(MediaQueries.getAlbumArtUri(album.getId()).toString(), holder.thumbnailView);
        // The position is read when the click happens rather than captured at bind time, so it
        // stays right after rows move; it is NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener(v -> itemListener.onItemClick(holder.getAdapterPosition()));
        holder.moreButton.setOnClickListener(v -> moreListener.onClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /** The album row, also used by ArtistAdapter. */
    static class AlbumViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnailView;
        final TextView titleView;
        final TextView detailView;
        final View moreButton;

        /**
         * The four views are looked up once per holder, and every bind then only sets their
         * contents.
         */
        AlbumViewHolder(View view) {
            super(view);
            thumbnailView = view.findViewById(R.id.thumbnail);
            titleView = view.findViewById(R.id.title);
            detailView = view.findViewById(R.id.text_detail);
            moreButton = view.findViewById(R.id.btn_more);
        }
    }
}
