/*
 * Binds a list of SortableTrack folders to item_folder rows, showing each folder's title and its
 * rank followed by a localized videos label. Taps are forwarded to the ItemClickListener as the
 * row's adapter position at tap time, so the caller looks the folder up in the same list it passed
 * to this adapter.
 */
package com.music.video.player.hdxo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.listener.ItemClickListener;
import com.music.video.player.hdxo.model.SortableTrack;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

  private Context context;
  private List<SortableTrack> folders;
  private ItemClickListener listener;

  public FolderAdapter(Context context, List<SortableTrack> folders, ItemClickListener listener) {
    this.context = context;
    this.folders = folders;
    this.listener = listener;
  }

  @NonNull
  @Override
  public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_folder, parent, false);
    return new FolderViewHolder(view);
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
    // The list is held by reference, so changes the caller makes to it appear only after the
    // caller notifies this adapter.
    SortableTrack folder = folders.get(position);
    holder.nameView.setText(folder.getTitle());
    // The rank is printed as the count. For example, rank 12 gives "12 " followed by the
    // num_of_videos string.
    holder.detailView
        .setText(folder.getRank() + " " + context.getString(R.string.num_of_videos));
    // The lambda captures the holder rather than the bound position, so holder.getAdapterPosition() is read when
    // the click happens, not when the row was bound.
    holder.root.setOnClickListener(v -> handleClick(holder, v));
  }

  private void handleClick(FolderViewHolder holder, View view) {
    if (listener != null) {
      // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row is no longer bound
      // to a position, and that value is passed on unchanged.
      listener.onItemClick(holder.getAdapterPosition());
    }
  }

  @Override
  public int getItemCount() {
    return folders.size();
  }

  class FolderViewHolder extends RecyclerView.ViewHolder {

    View root;
    TextView nameView;
    TextView detailView;

    FolderViewHolder(View v) {
      super(v);
      this.root = v.findViewById(R.id.item_folder);
      this.nameView = v.findViewById(R.id.folder_name);
      this.detailView = v.findViewById(R.id.folder_detail);
    }
  }

}
