/*
 * Reads video rows from the Android MediaStore external video table and turns them into TrackInfo
 * lists, folder summaries and a recent-history list, and also renames or deletes store rows.
 * queryVideos is the shared query path: getAllVideos, getVideosInFolder and getHistoryVideos each
 * pass it a selection. It drops rows with no path or with an .mpg or .mpeg path, and it fills
 * short durations from the file through getVideoDuration. getVideoFolders makes its own pass over
 * the DATA column alone, counting videos per parent directory. History order comes from a
 * comma-separated id string kept in shared preferences under "pref_list_history_video".
 */
package com.music.video.player.hdxo.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.music.video.player.hdxo.model.SortableTrack;
import com.music.video.player.hdxo.model.TrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoLibrary {
    /**
     * Passes no selection, so every video row is read; with a null context the list is empty.
     */
    public static List<TrackInfo> getAllVideos(Context context) {
        return queryVideos(context, null, null);
    }

    /**
     * Rows arrive newest id first because of "_id DESC", and the list keeps that order minus
     * skipped rows. An exception during the pass is printed, and the rows added before it are
     * still returned, so a caller can get a partial list instead of an error.
     */
    public static List<TrackInfo> queryVideos(Context context, String filter, String[] filterArgs) {
        List<TrackInfo> videos = new ArrayList<>();
        if (context == null) return videos;
        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DATE_ADDED
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, filter, filterArgs, "_id DESC");
        // The cursor is closed after the pass, whether it was empty or an exception ended it.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION));
                        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                        String resolution = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RESOLUTION));
                        long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
                        // The extension test is case-sensitive, so "clip.MPG" is kept while
                        // "clip.mpg" is dropped; getVideoFolders applies the same test, so folder
                        // counts match these lists.
                        if (!TextUtils.isEmpty(path) && !path.endsWith(".mpg") && !path.endsWith(".mpeg")) {
                            if (TextUtils.isEmpty(name)) {
                                name = "Unknown";
                            }
                            // The store may lack a usable duration; read it from the file instead.
                            if (duration < 1000) {
                                // The threshold is one second in milliseconds, so a stored 0 or
                                // 999 triggers the file read; if that read fails, the -1 it
                                // returns is stored as the duration.
                                duration = getVideoDuration(path);
                            }
                            videos.add(new TrackInfo(id, name, path, duration, size, resolution, dateAdded));
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return videos;
    }

    public static List<SortableTrack> getVideoFolders(Context context) {
        List<SortableTrack> folders = new ArrayList<>();
        if (context == null) return folders;
        // Maps each parent directory path to the number of videos found in it.
        HashMap<String, Integer> folderMap = new HashMap<>();
        String[] projection = new String[]{MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, "_id DESC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        // A row with no DATA value is skipped, as in queryVideos.
                        if (!TextUtils.isEmpty(path) && !path.endsWith(".mpg") && !path.endsWith(".mpeg")) {
                            // The parent is everything before the last "/", so
                            // "/sdcard/Movies/a.mp4" counts toward "/sdcard/Movies".
                            String folderPath = path.substring(0, path.lastIndexOf("/"));
                            if (folderMap.containsKey(folderPath)) {
                                folderMap.put(folderPath, folderMap.get(folderPath) + 1);
                            } else {
                                folderMap.put(folderPath, 1);
                            }
                        }
                    } while (cursor.moveToNext());
                    // Entries are built only after the full pass, and only when the cursor had at
                    // least one row; HashMap order is unspecified, so the sort below sets the
                    // final order.
                    for (Map.Entry<String, Integer> entry : folderMap.entrySet()) {
                        String path = entry.getKey();
                        SortableTrack folder = new SortableTrack();
                        // The full directory path is stored through setAlbum and the video count
                        // through setRank.
                        folder.setAlbum(path);
                        if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            folder.setTitle("Internal memory");
                        } else {
                            // Only the local copy is trimmed, to find the last separator; the
                            // title is then cut from the key, so "/sdcard/Movies" yields "Movies".
                            while (path.endsWith("/")) {
                                path = path.substring(0, path.length() - 1);
                            }
                            folder.setTitle(entry.getKey().substring(path.lastIndexOf("/") + 1));
                        }
                        folder.setRank(Integer.parseInt(entry.getValue().toString()));
                        folders.add(folder);
                    }
                    // Order follows SortableTrack's natural ordering.
                    Collections.sort(folders);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return folders;
    }

    public static List<TrackInfo> getVideosInFolder(Context context, String folder) {
        // The pattern matches any path containing the folder followed by "/", so "/sdcard/Movies"
        // also matches "/sdcard/Movies/old/b.mp4" in a subfolder.
        return queryVideos(context, MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{"%" + folder + "/%"});
    }

    public static List<TrackInfo> getHistoryVideos(Context context) {
        List<TrackInfo> historyVideos = new ArrayList<>();
        if (context == null) return historyVideos;
        SharedPreferences historyPreferences = AppUtils.getPreferences(context);
        // Holds ids such as "12,7,30,"; the result follows this stored order.
        String videoIds = historyPreferences.getString("pref_list_history_video", "");
        if ("".equals(videoIds)) return historyVideos;
        // Stored ids end with a trailing comma.
        videoIds = videoIds.substring(0, videoIds.length() - 1);
        // For "12,7,30," the trimmed string "12,7,30" goes straight into the IN clause.
        List<TrackInfo> allVideos = queryVideos(context, MediaStore.Video.Media._ID + " IN (" + videoIds + ")", null);
        String[] split = videoIds.split(",");
        // Only the first 20 ids are kept, and the shortened list, with its trailing comma, is
        // written back; the query above already ran over every id, so extra rows are fetched but
        // not returned.
        if (split.length > 20) {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                ids.append(split[i]).append(",");
            }
            split = ids.toString().split(",");
            historyPreferences.edit().putString("pref_list_history_video", ids.toString()).apply();
        }
        // Each id is matched against the fetched rows and the match is removed, so results follow
        // the stored order, not "_id DESC". An id with no row is skipped, and a repeated id
        // appears once because its row is already gone.
        for (String id : split) {
            for (int i = 0; i < allVideos.size(); i++) {
                if (allVideos.get(i).getId() == Long.parseLong(id)) {
                    historyVideos.add(allVideos.get(i));
                    allVideos.remove(i);
                    break;
                }
            }
        }
        return historyVideos;
    }

    /**
     * Returns the duration in milliseconds from the file metadata, or -1 if setDataSource fails or
     * the key is absent, since parsing null throws; the retriever is released either way.
     */
    public static int getVideoDuration(String videoPath) throws IOException {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        int duration = -1;
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            duration = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mediaMetadataRetriever.release();
        }
        return duration;
    }

    /**
     * Sets title, display name and path on the row with this id and returns the number of rows
     * changed; for example "trip.final.mp4" gets the title "trip.final".
     */
    public static int updateVideo(Context context, String videoName, String videoPath, long videoId) {
        ContentValues values = new ContentValues();
        // Title is the name without its extension; a name with no dot is the title itself.
        int dot = videoName.lastIndexOf(".");
        values.put(MediaStore.Video.VideoColumns.TITLE, dot >= 0 ? videoName.substring(0, dot) : videoName);
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, videoName);
        values.put(MediaStore.Video.VideoColumns.DATA, videoPath);
        return context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, "_id=?", new String[]{String.valueOf(videoId)});
    }

    /**
     * Returns the resolver's deleted-row count, or the id unchanged when the context is null or
     * the id is -1.
     */
    public static long deleteVideo(Context context, long id) {
        if (context == null || id == -1) return id;
        return context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id ='" + id + "'", null);
    }
}
