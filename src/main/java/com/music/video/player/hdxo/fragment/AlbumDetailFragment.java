/*
 * Shows one album's detail screen from the four values that newInstance packs into the fragment
 * arguments. onViewCreated reads them back, fills the header, loads the album art asynchronously
 * into the thumbnail and background images, and swaps in a song list for the album. The artist
 * read there is kept in a field so that setSongCount can later rebuild the detail line with the
 * real song count.
 */
package com.music.video.player.hdxo.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.MediaQueries;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class AlbumDetailFragment extends DetailFragment {
    private static final String ALBUM_ID_ARG = "albumId";
    private static final String ALBUM_NAME_ARG = "albumName";
    private static final String ALBUM_DETAIL_ARG = "albumDetail";
    private static final String ALBUM_ARTIST_ARG = "albumArtist";
    
    private String artist;

    /**
     * Arguments go in a Bundle rather than constructor fields so the framework can restore them
     * when it recreates the fragment. onViewCreated reads them back under the same keys.
     */
    public static AlbumDetailFragment newInstance(long albumId, String albumName, String albumDetail, String albumArtist) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ALBUM_ID_ARG, albumId);
        args.putString(ALBUM_NAME_ARG, albumName);
        args.putString(ALBUM_DETAIL_ARG, albumDetail);
        args.putString(ALBUM_ARTIST_ARG, albumArtist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String albumName = getArguments().getString(ALBUM_NAME_ARG);
        long albumId = getArguments().getLong(ALBUM_ID_ARG);
        String albumDetail = getArguments().getString(ALBUM_DETAIL_ARG);
        artist = getArguments().getString(ALBUM_ARTIST_ARG);

        initViews(view, albumName, albumDetail);

        final ImageView backgroundImage = view.findViewById(R.id.thumbnail_background);
        final ImageView thumbnail = view.findViewById(R.id.thumbnail);
        final View mask = view.findViewById(R.id.mask);

        // The listener fires after an asynchronous load. On success the same bitmap fills both the
        // thumbnail and the background, and the mask view is made visible over them. On failure
        // only the thumbnail gets the default album icon, and the background is left as it was.
        ImageLoader.getInstance().loadImage(MediaQueries.getAlbumArtUri(albumId).toString(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                thumbnail.setImageBitmap(loadedImage);

                backgroundImage.setImageBitmap(loadedImage);
                mask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                thumbnail.setImageResource(R.drawable.ic_album_default);
            }
        });

        replaceSongList(SongListFragment.newInstance(5, albumName, albumId));

    }

    @Override
    @SuppressLint("SetTextI18n")
    public void setSongCount(int count) {
        // Replaces the detail text with the current count. For artist "Queen" and a count of 12,
        // it gives "Queen . 12 " followed by the num_of_songs string.
        detailText.setText(artist + " . " + count + " " + getString(R.string.num_of_songs));
    }
}
