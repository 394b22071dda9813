package com.music.video.player.hdxo.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class AlbumArtUpdater {
    private AlbumArtUpdater() {
    }

    /**
     * Saves the picked image as a JPEG in the app's own "albumart" folder and points the album's
     * art row at it, replacing any earlier row; false when there is no image or a step fails.
     */
    public static boolean updateAlbumArt(Context context, Bitmap bitmap, long albumId) {
        if (bitmap == null) return false;
        File dir = context.getExternalFilesDir("albumart");
        // The external dir is null when shared storage is unavailable; internal storage is used
        // then.
        if (dir == null) dir = new File(context.getFilesDir(), "albumart");
        if (!dir.exists() && !dir.mkdirs()) return false;
        // One file per album, overwritten on each update.
        File file = new File(dir, "album_" + albumId + ".jpg");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A failed compress returns false and may leave a partial file behind.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return false;
            }
            ContentResolver resolver = context.getContentResolver();
            // Deleting first keeps a single art row per album. If the insert then fails, the album
            // has no row.
            resolver.delete(MediaQueries.ALBUM_ART_URI, "album_id=?", new String[]{String.valueOf(albumId)});
            ContentValues values = new ContentValues();
            values.put("album_id", albumId);
            values.put("_data", file.getAbsolutePath());
            return resolver.insert(MediaQueries.ALBUM_ART_URI, values) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
