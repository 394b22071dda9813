// A stand-in for the device's media provider, which Robolectric lacks: MediaStore's audio, video,
// album, artist, playlist and album-art tables under the authority "media", kept in an in-memory
// SQLite database that starts empty (tests put in their own rows and files).
package com.music.video.player.hdxo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Uris (volume "external"), each a directory and, with a trailing id, one
 * row: audio/media, video/media, audio/albums and audio/artists (read-only views over audio, id =
 * album_id / artist_id), audio/playlists, audio/playlists/ID/members (audio columns joined with
 * the member rows; _id is the member row, audio_id the song) and audio/albumart (the trailing id
 * is the album_id; openFile gives the art file).
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int MEMBERS = 11, ALBUMART = 13;
    /** Tables read and written for the paths below, in their order; the views cannot be written. */
    private static final String[] READ = {"audio", "video", "albums", "artists", "playlists", "playlist_members", "albumart"};
    private static final String[] WRITE = {"audio", "video", null, null, "playlists", "audio_playlists_map", "albumart"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "video/media", "audio/albums", "audio/artists", "audio/playlists", "audio/playlists/#/members", "audio/albumart"};
        for (int i = 0; i < paths.length; i++) {
            // Only the external volume is matched here. A uri on the internal volume throws
            // IllegalArgumentException in this stub, unlike the platform's media provider, which
            // serves that volume too.
            MATCHER.addURI("media", "external/" + paths[i], 2 * i + 1);
            MATCHER.addURI("media", "external/" + paths[i] + "/#", 2 * i + 2);
        }
    }

    private static final String[] AUDIO_COLUMNS = {"_data TEXT", "_display_name TEXT", "title TEXT", "artist TEXT",
            "artist_id INTEGER", "album TEXT", "album_id INTEGER", "duration INTEGER", "_size INTEGER", "date_added INTEGER",
            "is_music INTEGER DEFAULT 1"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder memberColumns = new StringBuilder();
                for (String column : AUDIO_COLUMNS) memberColumns.append(", audio.").append(column.split(" ")[0]);
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", AUDIO_COLUMNS) + ")");
                db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
                        + " duration INTEGER, _size INTEGER, resolution TEXT, date_added INTEGER, bucket_display_name TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER,"
                        + " date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                        + " audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE albumart (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER UNIQUE ON CONFLICT REPLACE, _data TEXT)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, MIN(album) AS album, MIN(artist) AS artist,"
                        + " COUNT(DISTINCT _id) AS numsongs FROM audio WHERE is_music != 0 AND album_id IS NOT NULL GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, MIN(artist) AS artist, COUNT(DISTINCT _id) AS number_of_tracks"
                        + " FROM audio WHERE is_music != 0 AND artist_id IS NOT NULL GROUP BY artist_id");
                db.execSQL("CREATE VIEW playlist_members AS SELECT audio_playlists_map._id AS _id, playlist_id, audio_id, play_order"
                        + memberColumns + " FROM audio_playlists_map JOIN audio ON audio._id = audio_playlists_map.audio_id");
                // As on a device, a deleted song leaves every playlist and a deleted playlist
                // takes its member rows with it.
                db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
                db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = new Target(uri, selection, selectionArgs);
        Cursor cursor = helper.getReadableDatabase().query(READ[target.kind], projection, target.where, target.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * This stub gives no MIME type for any uri, unlike the platform's media provider, which
     * returns one such as vnd.android.cursor.dir/audio (MediaStore.Audio.Media.CONTENT_TYPE) for
     * the audio table.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A song without album_id or artist_id gets the id of the first song with the same album or
     * artist name, or a new one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = new Target(uri, null, null);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (target.code == MEMBERS) row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        if (target.code == ALBUMART + 1) row.put("album_id", ContentUris.parseId(uri));
        SQLiteDatabase db = helper.getWritableDatabase();
        if (target.kind == 0) {
            deriveId(db, row, "album", "album_id");
            deriveId(db, row, "artist", "artist_id");
        }
        long id = db.insert(target.table(), null, row);
        if (id == -1) return null;
        notifyChange(uri);
        if (target.code % 2 == 0) return uri;
        Long albumId = row.getAsLong("album_id");
        return ContentUris.withAppendedId(uri, target.code == ALBUMART && albumId != null ? albumId : id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().update(target.table(), values, target.where, target.args);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().delete(target.table(), target.where, target.args);
        if (count > 0) notifyChange(uri);
        return count;
    }

    /**
     * Opens the file named by the _data of the uri's row (the art file for audio/albumart/ALBUM_ID).
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = new Target(uri, null, null);
        String path = null;
        Cursor cursor = helper.getReadableDatabase().query(READ[target.kind], new String[]{"_data"}, target.where, target.args, null, null, null);
        try {
            if (cursor.moveToFirst()) path = cursor.getString(0);
        } finally {
            cursor.close();
        }
        if (path == null) throw new FileNotFoundException("No file for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private void deriveId(SQLiteDatabase db, ContentValues row, String nameColumn, String idColumn) {
        String name = row.getAsString(nameColumn);
        if (row.containsKey(idColumn) || name == null) return;
        Cursor cursor = db.rawQuery("SELECT IFNULL((SELECT " + idColumn + " FROM audio WHERE " + nameColumn + " = ? AND "
                + idColumn + " IS NOT NULL LIMIT 1), (SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio))", new String[]{name});
        try {
            cursor.moveToFirst();
            row.put(idColumn, cursor.getLong(0));
        } finally {
            cursor.close();
        }
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * The table of a uri, with the rows the uri itself names (a trailing id, a playlist's members)
     * put before the caller's selection.
     */
    private static class Target {
        final int code, kind;
        final String where;
        final String[] args;

        Target(Uri uri, String selection, String[] selectionArgs) {
            code = MATCHER.match(uri);
            if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown uri " + uri);
            kind = (code - 1) / 2;
            List<String> clauses = new ArrayList<>();
            List<String> values = new ArrayList<>();
            if (code == MEMBERS || code == MEMBERS + 1) {
                clauses.add("playlist_id = ?");
                values.add(uri.getPathSegments().get(3));
            }
            if (code % 2 == 0) {
                clauses.add((code == ALBUMART + 1 ? "album_id" : "_id") + " = ?");
                values.add(uri.getLastPathSegment());
            }
            if (selection != null && !selection.isEmpty()) clauses.add("(" + selection + ")");
            if (selectionArgs != null) for (String arg : selectionArgs) values.add(arg);
            where = clauses.isEmpty() ? null : String.join(" AND ", clauses);
            args = values.isEmpty() ? null : values.toArray(new String[0]);
        }

        String table() {
            if (WRITE[kind] == null) throw new UnsupportedOperationException("Read-only uri, code " + code);
            return WRITE[kind];
        }
    }
}
