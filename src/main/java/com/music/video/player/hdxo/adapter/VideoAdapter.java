/*
 * Shows TrackInfo videos with title, formatted duration, optional resolution and a Glide
 * thumbnail, and places a native ad into some rows through VideoAdViewHolder. The adapter keeps
 * two lists. videos is the caller's list and is what the RecyclerView shows, while allVideos is
 * the adapter's own copy that filter searches and rebuilds videos from. The edit methods change
 * these lists without notifying the RecyclerView, so callers send the matching notify call
 * themselves. Row and more-button taps go to the VideoActionListener set with setListener.
 */
package com.music.video.player.hdxo.adapter;

import android.content.Context;
import android.net.Uri;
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
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.model.TrackInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

  private static final int VIEW_TYPE_VIDEO = 0;
  private static final int VIEW_TYPE_AD = 1;

  private Context context;
  private List<TrackInfo> videos;
  private List<TrackInfo> allVideos;
  private List<UnifiedNativeAd> adList;
  private VideoActionListener listener;
  private com.bumptech.glide.request.RequestOptions requestOptions;

  public interface VideoActionListener {

    void onItemClick(int position);

    void onMoreClick(int position);
  }

  public VideoAdapter(Context context, List<TrackInfo> videos) {
    this.context = context;
    this.videos = videos;
    // A separate list, so clearing videos during filtering never loses items.
    allVideos = new ArrayList<TrackInfo>();
    allVideos.addAll(this.videos);

    // Glide loads each thumbnail at a 400 by 400 target size rather than the view's own size.
    requestOptions = new com.bumptech.glide.request.RequestOptions().override(400, 400);

    adList = AdManager.getInstance().getNativeAds();
  }

  // Rows at position 1, 6, 11, ... carry a native ad.
  @Override
  public int getItemViewType(int position) {
    if ((position % 5) == 1) {
      return VIEW_TYPE_AD;
    } else {
      return VIEW_TYPE_VIDEO;
    }
  }

  @NonNull
  @Override
  public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (viewType == VIEW_TYPE_AD) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_video_ads, parent, false);
      return new VideoAdViewHolder(view);
    } else {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_video, parent, false);
      return new VideoViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
    // With 2 ads, position 6 (6 % 5 == 1) shows ad 0 and position 11 shows ad 1. The video below
    // is bound in ad rows too.
    if (getItemViewType(position) == VIEW_TYPE_AD && !adList.isEmpty()) {
      bindAd(adList.get(position % adList.size()),
          ((VideoAdViewHolder) holder).adView);
    }
    TrackInfo video = videos.get(position);
    holder.titleView.setText(video.getTitle());
    // A null resolution hides that view.
    holder.durationView.setText(AppUtils.formatDuration(video.getDuration()));
    if (video.getResolution() == null) {
      holder.resolutionView.setVisibility(View.GONE);
    } else {
      holder.resolutionView.setVisibility(View.VISIBLE);
      holder.resolutionView.setText(video.getResolution());
    }

    // The thumbnail is loaded from the video file.
    Glide.with(context)
        .load(Uri.fromFile(new File(video.getPath())))
        .apply(requestOptions)
        .into(holder.thumbnailView);

    holder.itemView.setOnClickListener(
        v -> handleItemClick(holder, v)
    );

    holder.moreButton.setOnClickListener(v -> handleMoreClick(holder, v));
  }

  private void handleMoreClick(VideoViewHolder holder, View v) {
    if (listener != null) {
      listener.onMoreClick(holder.getAdapterPosition());
    }
  }

  private void handleItemClick(VideoViewHolder holder, View view) {
    if (listener != null) {
      listener.onItemClick(holder.getAdapterPosition());
    }
  }

  @Override
  public int getItemCount() {
    return videos.size();
  }

  /**
   * Until a listener is set, taps are dropped.
   */
  public void setListener(VideoActionListener listener) {
    this.listener = listener;
  }

  public void filter(String query) {

    // A single-space query returns with the list unchanged. Any other query, including an empty
    // one, rebuilds videos from allVideos, and an empty query matches every title.
    if (query.equals(" ")) {
      return;
    }
    // videos is the list passed to the constructor, so clearing it here also empties the caller's
    // list.
    videos.clear();

    // Lower-casing both the query and each title makes the match case-insensitive. For example,
    // "cat" matches "My CAT Video".
    query = query.toLowerCase();

    for (TrackInfo video : allVideos) {
      if (video.getTitle().toLowerCase()
          .contains(query)) {
        videos.add(video);
      }
    }

    notifyDataSetChanged();
  }

  /**
   * Only the full copy changes. The shown list picks up the new items at the next filter call.
   */
  public void replaceVideos(List<TrackInfo> items) {
    allVideos.clear();
    allVideos.addAll(items);
  }

  public void removeVideoAt(int position) {
    videos.remove(position);
    // The same index is removed from both lists, so it refers to the same video only while both
    // lists are in the same order, as when no filter is active.
    allVideos.remove(position);
  }

  public void removeVideo(TrackInfo video) {
    // Removes the first element equal to video from each list.
    videos.remove(video);
    allVideos.remove(video);
  }

  public void addVideo(TrackInfo trackInfo) {
    videos.add(trackInfo);
    allVideos.add(trackInfo);
  }

  public void updateVideo(int position, TrackInfo trackInfo) {
    // Only the shown list is replaced. allVideos keeps the old item.
    videos.set(position, trackInfo);
  }

  public void clearVideos() {
    videos.clear();
    allVideos.clear();
  }

  public class VideoViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public TextView durationView;
    TextView resolutionView;
    ImageView thumbnailView;
    ImageView moreButton;

    VideoViewHolder(View v) {
      super(v);
      this.titleView = v.findViewById(R.id.title);
      this.durationView = v.findViewById(R.id.duration);
      this.resolutionView = v.findViewById(R.id.resolution);
      this.thumbnailView = v.findViewById(R.id.thumbnail);
      this.moreButton = v.findViewById(R.id.btn_more);
    }
  }

  /**
   * Extends the video holder, so ad rows also show and handle a video.
   */
  class VideoAdViewHolder extends VideoViewHolder {

    UnifiedNativeAdView adView;

    VideoAdViewHolder(View v) {
      super(v);
      this.adView = v.findViewById(R.id.ad_view);
    }
  }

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

    if (icon != null) {
      ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
      adView.getIconView().setVisibility(View.VISIBLE);
    } else {
      ((ImageView) adView.getIconView()).setImageBitmap(null);
    }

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
      // The rating takes the advertiser's place, so a recycled row drops the previous ad's text.
      adView.getAdvertiserView().setVisibility(View.INVISIBLE);
    }

    adView.setNativeAd(nativeAd);
  }
}
