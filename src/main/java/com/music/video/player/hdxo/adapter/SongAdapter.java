/*
 * Binds SongItem rows, numbering them from one, formatting a duration, and marking the current
 * song with a WaveBar in place of its number. Ad rows use SongAdViewHolder, a subclass of the song
 * holder, so they show a song and, when ads are loaded, a native ad in the same row. While
 * binding, the adapter records the id of the song it drew as playing. updatePlayingPosition later
 * uses that id to redraw the old row together with the new one. Clicks on a row and on its more
 * button are forwarded as the adapter position at click time.
 */
package com.music.video.player.hdxo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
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
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.view.WaveBar;

import java.util.List;

/**
 * Lists songs, with a native ad placed inside some rows. It also marks the row of the song in
 * PlayerState.lastSongId.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

  private static final int VIEW_TYPE_SONG = 0;
  private static final int VIEW_TYPE_AD = 1;

  private Context context;
  private List<SongItem> songs;
  private ItemClickListener itemListener;

  private List<UnifiedNativeAd> adList;
  /**
   * Id of the song last bound as the playing row, and 0 until such a row is bound. It is set only
   * during binding.
   */
  private long playingSongId = 0;
  private ClickListener moreListener;

  public SongAdapter(Context context, List<SongItem> songs, ItemClickListener listener) {
    this.context = context;
    this.songs = songs;
    this.itemListener = listener;
    adList = AdManager.getInstance().getNativeAds();
  }

  // Rows at position 1, 9, 17, ... carry a native ad.
  @Override
  public int getItemViewType(int position) {
    if ((position % 8) == 1) {
      return VIEW_TYPE_AD;
    } else {
      return VIEW_TYPE_SONG;
    }
  }

  @NonNull
  @Override
  public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (viewType == VIEW_TYPE_AD) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_song_ads, parent, false);
      return new SongAdViewHolder(view);
    } else {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_song, parent, false);
      return new SongViewHolder(view);
    }
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
    // The ad is chosen by position modulo the ad count. With 3 ads, position 9 (9 % 8 == 1) gets
    // ad 0 and position 17 gets ad 2. The song below is bound in ad rows too.
    if (getItemViewType(position) == VIEW_TYPE_AD && !adList.isEmpty()) {
      bindAd(adList.get(position % adList.size()),
          ((SongAdViewHolder) holder).adView);
    }
    SongItem song = songs.get(position);
    // Numbers are one-based: position 0 shows "1." and position 9 shows "10.".
    holder.positionView.setText((position + 1) + ".");
    holder.titleView.setText(song.getTitle());
    holder.artistView.setText(song.getArtist());
    // getLastPlayed is used as the duration in milliseconds. Below 1000 (under one second), the
    // duration is read from the file at the song's path instead, once on every bind.
    long duration = song.getLastPlayed();
    if (duration < 1000L) {
      duration = getDurationFromPath(song.getPath());
    }
    holder.durationView.setText(AppUtils.formatDuration(duration));

    // On the playing row, the indicator replaces the number. It is told it is playing only while
    // PlayerState.isPaused is false.
    if (song.getId() == PlayerState.lastSongId) {
      // Recorded so updatePlayingPosition can find and redraw this row when the playing song
      // changes.
      playingSongId = song.getId();
      holder.playingIndicator.setPlaying(!PlayerState.isPaused);
      holder.playingIndicator.setVisibility(View.VISIBLE);
      holder.positionView.setVisibility(View.GONE);
    } else {
      // Both views are reset because a recycled holder may come from a row that was previously
      // marked as playing.
      holder.playingIndicator.setPlaying(false);
      holder.playingIndicator.setVisibility(View.GONE);
      holder.positionView.setVisibility(View.VISIBLE);
    }

    holder.moreButton.setOnClickListener(v -> handleMoreClick(holder, v));
    holder.root.setOnClickListener(v -> handleItemClick(holder, v));
  }

  private void handleMoreClick(SongViewHolder holder, View v) {
    if (moreListener != null) {
      moreListener.onClick(holder.getAdapterPosition());
    }
  }

  private void handleItemClick(SongViewHolder holder, View v) {
    if (itemListener != null) {
      itemListener.onItemClick(holder.getAdapterPosition());
    }
  }

  public void setMoreListener(ClickListener listener) {
    this.moreListener = listener;
  }

  /**
   * Scans for the row holding the last recorded playing song and redraws it, then redraws
   * curPlayingPos. If that song is no longer in the list, only curPlayingPos is passed.
   */
  public void updatePlayingPosition(int curPlayingPos) {
    // Linear scan that stops at the first song whose id matches. With duplicate ids, only the
    // earliest matching row is redrawn.
    for (int i = 0; i < songs.size(); i++) {
      if (songs.get(i).getId() == playingSongId) {
        notifyItemChanged(i);
        break;
      }
    }
    // Notified even when it is the same row as the one found above.
    notifyItemChanged(curPlayingPos);
  }

  @Override
  public int getItemCount() {
    return songs.size();
  }

  class SongViewHolder extends RecyclerView.ViewHolder {

    View root;
    View background;
    TextView titleView;
    TextView artistView;
    TextView durationView;
    TextView positionView;
    View moreButton;

    WaveBar playingIndicator;

    SongViewHolder(View v) {
      super(v);
      this.root = v.findViewById(R.id.item_song);
      this.moreButton = v.findViewById(R.id.more_action);
      this.titleView = v.findViewById(R.id.song_title);
      this.artistView = v.findViewById(R.id.song_artist);
      this.positionView = v.findViewById(R.id.text_position);
      this.playingIndicator = v.findViewById(R.id.ic_selected);
      this.background = v.findViewById(R.id.song_background);
      this.durationView = v.findViewById(R.id.song_duration);
    }
  }

  /**
   * Inherits every song view, so ad rows are bound as songs and also get the ad view.
   */
  class SongAdViewHolder extends SongViewHolder {

    UnifiedNativeAdView adView;

    SongAdViewHolder(View v) {
      super(v);
      this.adView = v.findViewById(R.id.ad_view);
    }
  }

  /**
   * Reads the duration in milliseconds with MediaMetadataRetriever. It returns 0 when the file
   * cannot be opened or has no duration, because a null duration string makes Long.parseLong throw
   * and the catch turns that into 0.
   */
  private long getDurationFromPath(String filePath) {
    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    try {
      mediaMetadataRetriever.setDataSource(filePath);
      String durationStr = mediaMetadataRetriever
          .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      return Long.parseLong(durationStr);
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    } finally {
      // Release runs on both the success and failure paths. Its own failure is only logged, so the
      // value returned above is kept.
      try {
        mediaMetadataRetriever.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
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

    // A missing icon leaves the view invisible rather than gone, so the ad layout keeps its space.
    if (icon == null) {
      adView.getIconView().setVisibility(View.INVISIBLE);
    } else {
      ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
      adView.getIconView().setVisibility(View.VISIBLE);
    }

    if (nativeAd.getStarRating() == null) {
      // With no rating, the advertiser text takes its place, or is made invisible when the ad has
      // none.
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
