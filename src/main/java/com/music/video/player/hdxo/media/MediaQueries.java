package com.music.video.player.hdxo.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.model.DurationItem;
import com.music.video.player.hdxo.model.PositionItem;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.model.VideoItem;
import com.music.video.player.hdxo.playback.PlaybackCommands;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MediaStore access for songs, albums, artists and playlists, the queue helpers run on a whole list
 * of songs, and the restore of the last playback source. A song's lastPlayed holds its duration in
 * ms, as its readers use it, and its date the date added.
 */
public class MediaQueries {
    /**
     * Artist name to one of that artist's album ids, for the artist picture; filled while albums
     * or artists are queried.
     */
    public static Map<String, Long> albumIdByArtist = new HashMap<>();

    /**
     * The art of one album is this uri with the album id appended, e.g. ".../albumart/12" for
     * album 12.
     */
    static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * The cursor indexes in query() follow this order, shifted by one for the id column in front:
     * title 1, artist 2, data 3, album 4, album id 5, duration 6, date added 7.
     */
    private static final String[] SONG_COLUMNS = new String[]{
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED
    };

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    /**
     * Null when the album has no art or it cannot be decoded.
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(getAlbumArtUri(albumId));
            // A failure to open the art, as when the album has none, lands in the catch; data that
            // is not an image makes decodeStream return null.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            // A failing close does not lose the decoded picture.
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null when no song has this id.
     */
    public static SongItem getSongById(Context context, long id) {
        List<SongItem> songs = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)}, null);
        // The id matches at most one row, so only the first is looked at.
        return songs.isEmpty() ? null : songs.get(0);
    }

    /**
     * Music files only, by title; selection (nullable) narrows them, e.g. "album_id = 12". All songs
     * (no selection) come in the order saved from the sort menu, by SongItem's rule.
     */
    public static List<SongItem> querySongs(Context context, String selection) {
        List<SongItem> songs = querySongs(context, selection, null);
        // Only the unfiltered list is re-sorted; filtered lists keep the title order from the
        // query.
        if (selection == null && context != null) {
            SharedPreferences preferences = AppUtils.getPreferences(context);
            // The sort key and order are statics read by SongItem's comparison, so they must be
            // set before the sort.
            SongItem.sortKey = preferences.getInt("pref_sort_by", 0);
            SongItem.sortOrder = preferences.getInt("pref_sort_order", 0);
            Collections.sort(songs);
        }
        return songs;
    }

    /**
     * Includes the songs of the folder's subfolders, as VideoLibrary.getVideosInFolder does.
     */
    public static List<SongItem> getSongsInFolder(Context context, String folder) {
        // The slash before the final wildcard keeps sibling folders out: "/sdcard/Music" matches
        // "/sdcard/Music/a.mp3" and "/sdcard/Music/Live/b.mp3" but not "/sdcard/Music2/c.mp3".
        return querySongs(context, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{"%" + folder + "/%"});
    }

    public static List<SongItem> getPlaylistSongs(Context context, long playlistId) {
        return query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    /**
     * Favorites are stored as comma-terminated ids ("12,40,") in the order they were liked.
     */
    public static List<SongItem> getFavoriteSongs(Context context) {
        String favorites = AppUtils.getPreferences(context).getString("pref_list_favorites", "");
        // split drops the trailing empty string, so "12,40," gives ["12", "40"]; an empty
        // preference gives [""], which songsInOrder skips.
        return songsInOrder(context, favorites.split(","));
    }

    /**
     * History is stored newest first as comma-terminated ids; at most pref_num_of_song_history
     * (50 by default) of them are returned.
     */
    public static List<SongItem> getHistorySongs(Context context) {
        SharedPreferences preferences = AppUtils.getPreferences(context);
        String[] ids = preferences.getString("pref_list_history", "").split(",");
        int max = preferences.getInt("pref_num_of_song_history", 50);
        // Newest ids come first, so cutting the tail keeps the latest: 60 stored ids and a max of
        // 50 keep the first 50.
        if (ids.length > max) {
            String[] kept = new String[max];
            System.arraycopy(ids, 0, kept, 0, max);
            ids = kept;
        }
        return songsInOrder(context, ids);
    }

    /**
     * Albums by name: id = album id, title = album, url = artist, thumbnail = art uri, count = songs.
     */
    public static List<VideoItem> getAlbums(Context context) {
        List<VideoItem> albums = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS}, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
        if (cursor == null) return albums;
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String artist = cursor.getString(2);
                albums.add(new VideoItem(id, cursor.getString(1), artist, getAlbumArtUri(id).toString(), cursor.getInt(3), 0));
                // Albums arrive by name and an entry is never replaced, so an artist keeps the
                // first of their albums in that order.
                if (!albumIdByArtist.containsKey(artist)) albumIdByArtist.put(artist, id);
            }
        } finally {
            cursor.close();
        }
        return albums;
    }

    /**
     * Artists by name: id = artist id, title = artist, duration = number of songs.
     */
    public static List<DurationItem> getArtists(Context context) {
        List<DurationItem> artists = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS}, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");
        if (cursor == null) return artists;
        try {
            while (cursor.moveToNext()) {
                artists.add(new DurationItem(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), 0));
            }
        } finally {
            cursor.close();
        }
        // One album of each artist's songs is remembered for the artist picture.
        Cursor albums = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID}, null, null, null);
        if (albums != null) {
            try {
                while (albums.moveToNext()) {
                    // Only artists still missing are added; those set earlier keep their album.
                    if (!albumIdByArtist.containsKey(albums.getString(0))) albumIdByArtist.put(albums.getString(0), albums.getLong(1));
                }
            } finally {
                albums.close();
            }
        }
        return artists;
    }

    /**
     * Playlists by name: id = playlist id, title = name, position = song count, date = date added.
     */
    public static List<PositionItem> getPlaylists(Context context) {
        List<PositionItem> playlists = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME,
                        MediaStore.Audio.Playlists.DATE_ADDED}, null, null, MediaStore.Audio.Playlists.NAME + " ASC");
        if (cursor == null) return playlists;
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // countMembers runs one more query for each playlist.
                playlists.add(new PositionItem(id, cursor.getString(1), countMembers(resolver, id), cursor.getLong(2)));
            }
        } finally {
            cursor.close();
        }
        return playlists;
    }

    public static void clearPlaylist(Context context, long playlistId) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), null, null);
    }

    /**
     * The playlist is found by name, ignoring case as PlaylistDialog does, and created when absent.
     * Returns false when it cannot be created or already holds the song.
     */
    public static boolean addSongToPlaylist(Context context, String playlistName, long songId) {
        ContentResolver resolver = context.getContentResolver();
        // -1 means no playlist of that name was found.
        long playlistId = -1;
        for (PositionItem playlist : getPlaylists(context)) {
            if (playlistName.equalsIgnoreCase(playlist.getTitle())) {
                playlistId = playlist.getId();
                break;
            }
        }
        if (playlistId == -1) {
            // MediaStore date columns hold seconds, not milliseconds.
            long now = System.currentTimeMillis() / 1000;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
            Uri created = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            if (created == null) return false;
            playlistId = ContentUris.parseId(created);
        }
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = resolver.query(members, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(songId)}, null);
        if (cursor != null) {
            try {
                // A song already in the playlist is not added a second time.
                if (cursor.getCount() > 0) return false;
            } finally {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        // The new member goes last: with 3 members its play order is 4.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, countMembers(resolver, playlistId) + 1);
        return resolver.insert(members, values) != null;
    }

    /**
     * Returns the number of playlists renamed.
     */
    public static int renamePlaylist(Context context, long id, String newName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, newName);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        return context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the number of playlists deleted.
     */
    public static int deletePlaylist(Context context, long id) {
        return context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Same as SongListFragment.playAllShuffled for a list picked elsewhere: shuffle is turned on
     * and saved, the queue becomes these songs with an empty shuffle order, and the service starts
     * the shuffled play of list listId.
     */
    public static void shuffleAndPlay(Activity activity, List<SongItem> songs, long listId, int listType) {
        // With no songs the queue and the shuffle switch stay as they were.
        if (songs.isEmpty()) {
            ToastUtil.showToast(activity, activity.getString(R.string.no_have_song), Toast.LENGTH_SHORT);
            return;
        }
        PlayerState.shuffleEnabled = true;
        AppUtils.getPreferences(activity).edit().putBoolean("pref_shuffle", true).apply();
        // The queue is replaced, not merged; songs queued before are dropped.
        PlayerState.songs.clear();
        PlayerState.songs.addAll(songs);
        PlayerState.shuffleOrder.clear();
        PlayerState.songType = listType;
        PlaybackCommands.playShuffle(activity, listId);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * The play-next rule of SongListFragment.onPlayNext for every song of the list: the playing
     * song is skipped, an existing copy is removed first, and the song goes right after the playing
     * one and first in the shuffle order. Walking the list from its end keeps its order in both.
     */
    public static void playNext(Activity activity, List<SongItem> songs) {
        // Each song goes to currentIndex + 1 and pushes the ones placed before it down, so walking
        // backwards turns [A, B, C] into current, A, B, C.
        for (int s = songs.size() - 1; s >= 0; s--) {
            SongItem songItem = songs.get(s);
            // The playing song is not moved, so currentIndex keeps pointing at it.
            if (songItem.getId() == PlayerState.lastSongId) continue;
            for (int i = PlayerState.songs.size() - 1; i >= 0; i--) {
                if (PlayerState.songs.get(i).getId() == songItem.getId()) {
                    // Removing a copy before the current song moves the current song up one place,
                    // so the index follows it.
                    if (i < PlayerState.currentIndex) {
                        PlayerState.currentIndex--;
                    }
                    // The Integer cast makes this remove the value, not the element at that
                    // position. Dropping the largest index keeps the shuffle order a permutation
                    // of the queue's indexes once the queue is one shorter.
                    PlayerState.shuffleOrder.remove((Integer) (PlayerState.songs.size() - 1));
                    PlayerState.songs.remove(i);
                }
            }
            PlayerState.songs.add(PlayerState.currentIndex + 1, songItem);
            // Entries past the current song move up one to make room for the inserted index;
            // entries at or before it are unchanged.
            for (int i = 0; i < PlayerState.shuffleOrder.size(); i++) {
                int n = PlayerState.shuffleOrder.get(i);
                if (n > PlayerState.currentIndex) {
                    PlayerState.shuffleOrder.set(i, n + 1);
                }
            }
            // The inserted song also comes next in shuffled play.
            PlayerState.shuffleOrder.add(0, PlayerState.currentIndex + 1);
        }
        // One refresh and one message cover the whole list.
        queueChanged(activity, R.string.msg_play_next);
    }

    /**
     * The add-to-queue rule of SongListFragment.onAddToQueue for every song of the list: the
     * playing song and songs already queued are skipped, the others go at the end and into the
     * shuffle order.
     */
    public static void addToQueue(Activity activity, List<SongItem> songs) {
        for (SongItem songItem : songs) {
            // A song added earlier in this loop already counts as queued, so a song listed twice
            // goes in once.
            if (songItem.getId() == PlayerState.lastSongId || isQueued(songItem.getId())) continue;
            PlayerState.songs.add(songItem);
            // The new song's index is the last one of the grown queue.
            PlayerState.shuffleOrder.add(PlayerState.songs.size() - 1);
        }
        queueChanged(activity, R.string.msg_add_to_queue);
    }

    /**
     * Rebuilds the queue from the source saved with the history (song_type: 1 favorites,
     * 2 history, 3 playlist, 4 artist, 5 album, 8 folder, any other all songs; song_list_id;
     * path_folder) and points at the saved song, found by song_id or else at song_pos. The saved
     * shuffle and repeat switches come back with it. False when nothing was ever played or the
     * source has no songs left.
     */
    public static boolean restorePlaybackState(Context context) {
        SharedPreferences preferences = AppUtils.getPreferences(context);
        // song_id is only present once something has been played.
        if (!preferences.contains("song_id")) return false;
        long songListId = preferences.getLong("song_list_id", -1);
        String folderPath = preferences.getString("path_folder", null);
        long songId = preferences.getLong("song_id", -1);
        int songPosition = preferences.getInt("song_pos", 0);
        // 7 has no case of its own, so a missing type means all songs.
        int songType = preferences.getInt("song_type", 7);
        List<SongItem> songs;
        switch (songType) {
            case 1:
                songs = getFavoriteSongs(context);
                break;
            case 2:
                songs = getHistorySongs(context);
                break;
            case 3:
                songs = getPlaylistSongs(context, songListId);
                break;
            case 4:
                // Artist and album lists keep the title order; only the all-songs list takes the
                // saved sort.
                songs = querySongs(context, MediaStore.Audio.Media.ARTIST_ID + " = ?", new String[]{String.valueOf(songListId)});
                break;
            case 5:
                songs = querySongs(context, MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[]{String.valueOf(songListId)});
                break;
            case 8:
                songs = getSongsInFolder(context, folderPath);
                break;
            default:
                songs = querySongs(context, null);
                break;
        }
        if (songs.isEmpty()) return false;
        // The saved position is a fallback for a song that is gone, used only when in range:
        // position 12 in a list of 10 gives 0.
        int index = songPosition >= 0 && songPosition < songs.size() ? songPosition : 0;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == songId) {
                index = i;
                break;
            }
        }
        PlayerState.songs.clear();
        PlayerState.songs.addAll(songs);
        PlayerState.currentIndex = index;
        PlayerState.lastSongId = songs.get(index).getId();
        PlayerState.songListId = songListId;
        PlayerState.folderPath = folderPath;
        PlayerState.songType = songType;
        PlayerState.shuffleEnabled = preferences.getBoolean("pref_shuffle", false);
        PlayerState.repeatOne = preferences.getBoolean("pref_repeat_one", false);
        PlayerState.repeatAll = preferences.getBoolean("pref_repeat_all", false);
        // Called last, once the queue, the index and the shuffle switch are in place.
        PlayerState.rebuildShuffleOrder();
        return true;
    }

    private static List<SongItem> querySongs(Context context, String selection, String[] selectionArgs) {
        // The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
        // result past music files.
        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        if (selection != null) where += " AND (" + selection + ")";
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID, where,
                selectionArgs, MediaStore.Audio.Media.TITLE + " ASC");
    }

    /**
     * Songs of the given ids in the order of the ids; empty entries and ids with no song are left
     * out, and each song is used once.
     */
    private static List<SongItem> songsInOrder(Context context, String[] ids) {
        List<SongItem> ordered = new ArrayList<>();
        List<String> args = new ArrayList<>();
        StringBuilder marks = new StringBuilder();
        for (String id : ids) {
            // Leading or doubled commas give empty entries; they get no placeholder.
            if (id.isEmpty()) continue;
            args.add(id);
            // One placeholder per id, so the ids are bound as arguments, not written into the SQL.
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        if (args.isEmpty()) return ordered;
        Map<String, SongItem> byId = new HashMap<>();
        for (SongItem song : query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media._ID + " IN (" + marks + ")", args.toArray(new String[0]), null)) {
            // Keyed by the id as text, the form the stored ids are compared in.
            byId.put(String.valueOf(song.getId()), song);
        }
        for (String id : args) {
            // remove hands each song out once, so an id listed twice yields one entry, at its
            // first place.
            SongItem song = byId.remove(id);
            if (song != null) ordered.add(song);
        }
        return ordered;
    }

    /**
     * idColumn is the column holding the song id: _id for the audio table, audio_id for playlist
     * members.
     */
    private static List<SongItem> query(Context context, Uri uri, String idColumn, String selection, String[] selectionArgs, String sortOrder) {
        List<SongItem> songs = new ArrayList<>();
        // A null context yields an empty list rather than an error.
        if (context == null) return songs;
        String[] projection = new String[SONG_COLUMNS.length + 1];
        projection[0] = idColumn;
        // The id column comes first, so the song columns sit at indexes 1 to 7.
        System.arraycopy(SONG_COLUMNS, 0, projection, 1, SONG_COLUMNS.length);
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) return songs;
        try {
            while (cursor.moveToNext()) {
                // Indexes follow the projection built above. Duration fills two fields, lastPlayed
                // among them, as the class notes.
                long duration = cursor.getLong(6);
                songs.add(new SongItem(cursor.getLong(0), cursor.getString(1), cursor.getString(4), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(5), duration, duration, cursor.getLong(7)));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    private static int countMembers(ContentResolver resolver, long playlistId) {
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        // A null cursor counts as an empty playlist.
        if (cursor == null) return 0;
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private static boolean isQueued(long songId) {
        for (SongItem song : PlayerState.songs) {
            // Matched by id, so another SongItem of the same song counts as queued.
            if (song.getId() == songId) return true;
        }
        return false;
    }

    private static void queueChanged(Activity activity, int messageRes) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).refreshNowPlaying();
        }
        ToastUtil.showToast(activity, messageRes, Toast.LENGTH_SHORT);
    }
}
