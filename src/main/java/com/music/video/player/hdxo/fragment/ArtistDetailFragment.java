/*
 * Shows one artist's detail screen from the id, name and detail text that newInstance packs into
 * the fragment arguments. onViewCreated fills the header and borrows the art of one of the
 * artist's albums for the thumbnail and background. It then swaps in the artist's song list.
 */
package com.music.video.player.hdxo.fragment;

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

public class ArtistDetailFragment extends DetailFragment {
    private static final String ARTIST_ID_ARG = "artistId";
    private static final String ARTIST_NAME_ARG = "artistName";
    private static final String ARTIST_DETAIL_ARG = "artistDetail";

    public static ArtistDetailFragment newInstance(long artistId, String artistName, String artistDetail) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARTIST_ID_ARG, artistId);
        args.putString(ARTIST_NAME_ARG, artistName);
        args.putString(ARTIST_DETAIL_ARG, artistDetail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String artistName = getArguments().getString(ARTIST_NAME_ARG);
        long artistId = getArguments().getLong(ARTIST_ID_ARG);
        String artistDetail = getArguments().getString(ARTIST_DETAIL_ARG);
        initViews(view, artistName, artistDetail);

        final ImageView backgroundImage = view.findViewById(R.id.thumbnail_background);
        final ImageView thumbnail = view.findViewById(R.id.thumbnail);
        final View mask = view.findViewById(R.id.mask);
        // The artist name is looked up in a map from artist to album id, and that album's art is
        // used. A null result means no album is known, and the image load is skipped.
        Long albumId = MediaQueries.albumIdByArtist.get(artistName);

        if (albumId != null) {
            // On success the bitmap fills both images and the mask is revealed. On failure only
            // the thumbnail gets the default artist icon, the same result as when no album is
            // known.
            ImageLoader.getInstance().loadImage(MediaQueries.getAlbumArtUri(albumId).toString(), new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    thumbnail.setImageBitmap(loadedImage);

                    backgroundImage.setImageBitmap(loadedImage);
                    mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    thumbnail.setImageResource(R.drawable.ic_artist_default);
                }
            });
        } else {
            thumbnail.setImageResource(R.drawable.ic_artist_default);
        }

        // Passes the value 4 with the artist's name and id, where AlbumDetailFragment passes 5
        // with the album's name and id.
        replaceSongList(SongListFragment.newInstance(4, artistName, artistId));
    }
}
