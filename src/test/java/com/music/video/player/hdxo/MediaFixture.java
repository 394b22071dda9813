package com.music.video.player.hdxo;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.music.video.player.hdxo.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Puts media into the MediaStore stand-in the way a device's scanner would: a file on disk, its
 * row, and Robolectric's MediaPlayer told about it so it can play.
 */
public final class MediaFixture {
    private MediaFixture() {
    }

    /** Registers the stand-in provider for authority "media"; call once per test before the app queries. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Each install also empties FileProvider's cache, so roots from an earlier test's folders
        // aren't reused.
        resetFileProvider();
    }

    /** FileProvider keeps its roots in a static cache: each test has its own temporary folders. */
    public static void resetFileProvider() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field stops the test here, instead of letting it run on stale roots.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the new row's ID, taken from the inserted URI.
     */
    public static long addSong(Context context, File file, String title, String artist, String album, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        return insert(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, values, durationMs);
    }

    public static long addVideo(Context context, File file, String resolution, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put("resolution", resolution);
        // Bucket is the parent folder's name, so file must have a parent.
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, values, durationMs);
    }

    /**
     * Indexes the audio (mp3, m4a, ogg, wav, flac) and video (mp4, mkv, 3gp, webm) files under folder as a
     * scanner would: title from the file name, album from the folder it sits in, size and date from the
     * file. No decoder runs here, so every file gets durationMs.
     */
    public static int indexFolder(Context context, File folder, int durationMs) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files == null) return 0;
        // listFiles gives no set order. Sorting makes rows and their IDs come in name order on
        // every run.
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            // With no dot, lastIndexOf is -1 and ext is the whole name. A file named just "mp3" is
            // still indexed, with title "mp3".
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
            String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            if (file.isDirectory()) {
                // Checked before the extension, so a folder named like "x.mp4" is descended into.
                // Its files add to count.
                count += indexFolder(context, file, durationMs);
            } else if (java.util.Arrays.asList("mp3", "m4a", "ogg", "wav", "flac").contains(ext)) {
                // Album is the folder's name; the artist is unknown.
                addSong(context, file, title, MediaStore.UNKNOWN_STRING, folder.getName(), durationMs);
                count++;
            } else if (java.util.Arrays.asList("mp4", "mkv", "3gp", "webm").contains(ext)) {
                addVideo(context, file, null, durationMs);
                count++;
            }
        }
        return count;
    }

    private static long insert(Context context, Uri table, File file, ContentValues values, int durationMs) {
        try {
            file.getParentFile().mkdirs();
            // A missing file gets 1024 zero bytes so it has a size; an existing file is left as it
            // is.
            if (!file.exists()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(new byte[1024]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // DATE_ADDED is in seconds and lastModified in milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        // Robolectric's MediaPlayer can prepare and play only sources it has been told about; 0 is
        // the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Uri uri = context.getContentResolver().insert(table, values);
        // The provider answers with a URI ending in the row's ID.
        return Long.parseLong(uri.getLastPathSegment());
    }
}
