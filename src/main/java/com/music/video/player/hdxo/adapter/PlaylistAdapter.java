/*
 * Builds playlist rows from PositionItem data, choosing the layout in onCreateViewHolder from
 * displayMode and the position-based view type. In full mode, ad rows use a holder that extends
 * the normal playlist holder. onBindViewHolder therefore fills the playlist text and, when ads are
 * available, also fills the native ad view in the same row. Row taps go to the ItemClickListener,
 * and more-button taps go to the ClickListener from setMoreListener. Both receive the adapter
 * position read at tap time.
 */
package com.music.video.player.hdxo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdManager;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.listener.ClickListener;
import com.music.video.player.hdxo.listener.ItemClickListener;
import com.music.video.player.hdxo.model.PositionItem;

import java.util.List;

/**
 * Shows playlists in one of two layouts chosen by displayMode. DISPLAY_MODE_FULL gives full rows,
 * and some of them carry a native ad. Any other mode gives title-only rows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public static final int DISPLAY_MODE_FULL = 1;
  public static final int DISPLAY_MODE_TITLE = 2;
  private static final int VIEW_TYPE_AD = 1;
  private static final int VIEW_TYPE_ITEM = 0;

  private Context context;
  private List<PositionItem> playlists;
  private ItemClickListener itemListener;
  /**
   * No method here changes it after construction, so the layout choice is fixed for the life of
   * the adapter.
   */
  private int displayMode;
  /**
   * Read once from AdManager in the constructor. Bind code picks from it by position modulo its
   * size.
   */
  private List<UnifiedNativeAd> adList;
  private ClickListener moreListener;

  public PlaylistAdapter(Context context, List<PositionItem> playlists, int displayMode,
      ItemClickListener listener) {
    this.context = context;
    this.playlists = playlists;
    this.displayMode = displayMode;
    this.itemListener = listener;
    this.adList = AdManager.getInstance().getNativeAds();
  }

  // Rows at position 2, 9, 16, ... carry a native ad.
  @Override
  public int getItemViewType(int position) {
    if ((position % 7) == 2) {
      return VIEW_TYPE_AD;
    } else {
      return VIEW_TYPE_ITEM;
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // For any displayMode other than DISPLAY_MODE_FULL, every position gets a title-only row,
    // whatever its view type.
    if (displayMode == DISPLAY_MODE_FULL) {
      if (viewType == VIEW_TYPE_AD) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_playlist_ads, parent, false);
        return new PlaylistAdViewHolder(view);
      } else {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_playlist, parent, false);
        return new PlaylistViewHolder(view);
      }
    } else {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_playlist_only_title, parent, false);
      return new PlaylistTitleViewHolder(view);
    }
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    PositionItem playlist = playlists.get(position);
    if (holder instanceof PlaylistViewHolder) {
      // Only holders built in full mode reach this branch, so an ad view type here means the
      // holder was created as a PlaylistAdViewHolder and the cast holds.
      int type = getItemViewType(position);
      if (type == VIEW_TYPE_AD && !adList.isEmpty()) {
        // The ad is chosen by position modulo the number of ads. With 3 ads, position 9 (9 % 7 ==
        // 2) shows ad 9 % 3 = 0, and position 16 shows ad 1. An empty list skips binding, so there
        // is no modulo by zero.
        bindAd(adList.get(position % adList.size()), ((PlaylistAdViewHolder) holder).adView);
      }
      PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
      viewHolder.titleView.setText(playlist.getTitle());
      viewHolder.songCountView
          .setText(playlist.getPosition() + " " + context.getString(R.string.num_of_songs));
      viewHolder.root.setOnClickListener(v -> handleItemClick(holder, v));
      // moreListener is read when the click happens, so a listener set after binding still
      // receives it.
      viewHolder.moreButton.setOnClickListener((v -> handleMoreClick(holder, v)));
    } else if (holder instanceof PlaylistTitleViewHolder) {
      PlaylistTitleViewHolder viewHolder = (PlaylistTitleViewHolder) holder;
      viewHolder.titleView.setText(playlist.getTitle());
      viewHolder.root.setOnClickListener(v -> handleTitleClick(holder, v));
    }
  }

  private void handleItemClick(@NonNull RecyclerView.ViewHolder holder, View v) {
    if (itemListener != null) {
      itemListener.onItemClick(holder.getAdapterPosition());
    }
  }

  private void handleMoreClick(@NonNull RecyclerView.ViewHolder holder, View v) {
    if (moreListener != null) {
      moreListener.onClick(holder.getAdapterPosition());
    }
  }

  private void handleTitleClick(@NonNull RecyclerView.ViewHolder holder, View v) {
    if (itemListener != null) {
      itemListener.onItemClick(holder.getAdapterPosition());
    }
  }

  /**
   * Can be called at any time. Passing null stops more-button clicks from being forwarded.
   */
  public void setMoreListener(ClickListener listener) {
    this.moreListener = listener;
  }

  @Override
  public int getItemCount() {
    return playlists.size();
  }

  private class PlaylistViewHolder extends RecyclerView.ViewHolder {

    View root;
    TextView titleView;
    TextView songCountView;
    View moreButton;

    PlaylistViewHolder(View v) {
      super(v);
      this.root = v.findViewById(R.id.item_playlist);
      this.titleView = v.findViewById(R.id.playlist_title);
      this.songCountView = v.findViewById(R.id.num_of_song);
      this.moreButton = v.findViewById(R.id.btn_more);
    }
  }

  /**
   * Used for every row when displayMode is not DISPLAY_MODE_FULL. It has no count view and no more
   * button.
   */
  private class PlaylistTitleViewHolder extends RecyclerView.ViewHolder {

    View root;
    TextView titleView;

    PlaylistTitleViewHolder(View v) {
      super(v);
      this.root = itemView.findViewById(R.id.item_playlist);
      this.titleView = itemView.findViewById(R.id.playlist_title);
    }
  }

  /**
   * Extends the full row holder, so ad rows still show and handle a playlist entry alongside the
   * ad.
   */
  class PlaylistAdViewHolder extends PlaylistViewHolder {

    UnifiedNativeAdView adView;

    PlaylistAdViewHolder(View v) {
      super(v);
      this.adView = v.findViewById(R.id.ad_view);
    }
  }

  /**
   * Assigns the asset views on the ad view and fills them from the ad. It then registers the ad
   * with setNativeAd as the last step, after all assets are in place.
   */
  private void bindAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
    adView.setVisibility(View.VISIBLE);
    adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
    adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
    adView.setIconView(adView.findViewById(R.id.ad_icon));
    adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
    adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

    // Icon, rating and advertiser are checked for null before they are shown.
    NativeAd.Image icon = nativeAd.getIcon();

    // With no icon, the image is cleared and the icon view's visibility is left as it was.
    if (icon != null) {
      ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
      adView.getIconView().setVisibility(View.VISIBLE);
    } else {
      ((ImageView) adView.getIconView()).setImageBitmap(null);
    }

    // Without a rating, the advertiser text is shown instead, or its view is made invisible when
    // the ad has no advertiser.
    if (nativeAd.getStarRating() == null) {
      adView.getStarRatingView().setVisibility(View.GONE);
      if (nativeAd.getAdvertiser() == null) {
        adView.getAdvertiserView().setVisibility(View.INVISIBLE);
      } else {
        ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        adView.getAdvertiserView().setVisibility(View.VISIBLE);
      }
    } else {
      ((RatingBar) adView.getStarRatingView())
          .setRating(nativeAd.getStarRating().floatValue());
      adView.getStarRatingView().setVisibility(View.VISIBLE);
    }

    adView.setNativeAd(nativeAd);
  }
}
