/*
 * Lists every album from the media store in a RecyclerView and connects each row to a detail
 * screen and an action menu. The base-class hooks do the filling: loadData appends albums to the
 * list the adapter already holds, and showLoading and showData switch between the spinner, the
 * list and an empty message. Opening a row's menu records selectedPosition, which loadSongs,
 * playSongs and the album-art change all read to know which album to act on.
 */
package com.music.video.player.hdxo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.adapter.AlbumAdapter;
import com.music.video.player.hdxo.media.AlbumArtUpdater;
import com.music.video.player.hdxo.media.BitmapLoader;
import com.music.video.player.hdxo.media.FileUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.ToastUtil;
import com.music.video.player.hdxo.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends ListBaseFragment {
    private RecyclerView albumRecycler;
    private View loadingLayout;
    private TextView emptyText;
    private AlbumAdapter albumAdapter;

    /**
     * Shared with the adapter by reference, so loadData only has to add to it and showData only
     * has to call notifyDataSetChanged.
     */
    private List<VideoItem> albums;
    private int selectedPosition;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    @Override
    protected void initViews(View view) {
        albums = new ArrayList<>();
        albumAdapter = new AlbumAdapter(getActivity(), albums, this::openAlbumDetail);
        albumAdapter.setListener(this::showAlbumMenu);

        albumRecycler = view.findViewById(R.id.recycler_view);
        albumRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        albumRecycler.setAdapter(albumAdapter);

        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    private void showAlbumMenu(int position) {
        selectedPosition = position;
        ChooseActionDialog.newInstance(ChooseActionDialog.TYPE_ALBUM, this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void playSongs() {
        // Shuffles and plays the songs that loadSongs gathered. It passes the selected album's id
        // and the same value 5 that AlbumDetailFragment passes to SongListFragment.
        MediaQueries.shuffleAndPlay(getActivity(), songs, albums.get(selectedPosition).getId(), 5);
    }

    @Override
    protected void loadSongs() {
        songs.clear();
        // Builds a plain SQL selection so that only that album's tracks are queried; for example,
        // album id 42 gives "album_id = 42".
        songs.addAll(MediaQueries.querySongs(getActivity(), MediaStore.Audio.AudioColumns.ALBUM_ID + " = " + albums.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        albumRecycler.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        albums.addAll(MediaQueries.getAlbums(getContext()));
    }

    @Override
    protected void showData() {
        loadingLayout.setVisibility(View.GONE);
        // The loading layout is hidden in both branches. When there are no albums the recycler
        // stays hidden, leaving only the no_have_album text.
        if (albums.isEmpty()) {
            emptyText.setText(R.string.no_have_album);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            albumRecycler.setVisibility(View.VISIBLE);
            albumAdapter.notifyDataSetChanged();

        }
    }

    private void openAlbumDetail(final int position) {
        VideoItem album = albums.get(position);
        long albumId = album.getId();
        String albumName = album.getTitle();
        // For an album whose getUrl() is "Queen" with 10 songs, this gives "Queen . 10 " plus the
        // num_of_songs string. getUrl() is also passed separately as the artist, so the detail
        // screen can rebuild the line with its own count.
        String detail = album.getUrl() + " . " + album.getCount() + " " + getString(R.string.num_of_songs);

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, AlbumDetailFragment.newInstance(albumId, albumName, detail, album.getUrl()));
        transaction.addToBackStack(null);
        transaction.commit();
        // Shows a full-screen ad only when the current millisecond count is even, which is roughly
        // every other album opened.
        if(System.currentTimeMillis()%2 == 0){
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    @Override
    public void onChangeAlbumArt() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // onActivityResult checks for request code 258 to recognise the picked image.
        startActivityForResult(intent, 258);
    }

    @Override
    public void onRename() {

    }

    @Override
    public void onDelete() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // Resolves the picked content URI to a file path, then decodes the image scaled
            // against the screen width in pixels before writing it as the album's art.
            String path = FileUtils.getPathFromUri(getContext(), uri);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            BitmapLoader loader = new BitmapLoader(getContext());
            Bitmap bitmap = loader.loadScaled(path, displayMetrics.widthPixels);
            // selectedPosition must still point at the album chosen in showAlbumMenu.
            if (AlbumArtUpdater.updateAlbumArt(getContext(), bitmap, albums.get(selectedPosition).getId())) {
                // On success only the changed row is redrawn. The activity and the now-playing
                // view are also told, so art shown elsewhere updates too.
                albumAdapter.notifyItemChanged(selectedPosition);
                ((MainActivity) requireActivity()).onAlbumArtChanged();
                ((MainActivity) requireActivity()).getNowPlaying().refreshCurrentSong();
            } else {
                ToastUtil.showToast(getContext(), getString(R.string.msg_change_album_art_fail), Toast.LENGTH_SHORT);
            }
        }
    }
}
