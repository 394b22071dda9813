package com.music.video.player.hdxo.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private FileUtils() {
    }

    /**
     * A file uri gives its path; a content uri gives the DATA column of its row or, for a row
     * without a path (document and photo pickers), a copy of its stream in the cache. A stream that
     * cannot be opened leaves no copy, so the path then names no file. Anything else gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        // Scheme comparison ignores case.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String[] projection = new String[]{MediaStore.MediaColumns.DATA};
            // A failed query is logged and falls through to the copy.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // A provider without a DATA column gives index -1.
                    String path = index >= 0 ? cursor.getString(index) : null;
                    if (path != null) return path;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // One fixed cache name: each call overwrites the previous copy, so a path returned
            // earlier then holds the newest content.
            File copy = new File(context.getCacheDir(), "picked_content");
            // Removed first so a failed open cannot leave an earlier copy under this path.
            copy.delete();
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                // A null stream fails here and is caught like any other error, deleting the copy.
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            } catch (Exception e) {
                e.printStackTrace();
                copy.delete();
            }
            return copy.getPath();
        }
        return null;
    }
}
