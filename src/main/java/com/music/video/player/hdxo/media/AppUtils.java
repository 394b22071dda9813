package com.music.video.player.hdxo.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.model.SongItem;

import java.io.File;
import java.util.Locale;

public class AppUtils {
    /** Seek bars and progress bars use their default range, 0 to 100. */
    private static final int MAX_PROGRESS = 100;

    private AppUtils() {
    }

    /**
     * The one preference store of the app: UI, service, widget and notification all read and
     * write the same keys here.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on; e.g. 215000 gives "03:35".
     */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // For example, 3725000 gives "1:02:05".
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTime(long ms) {
        return formatDuration(ms);
    }

    /**
     * Position to seek-bar progress; 0 while the duration is unknown.
     */
    public static int getProgress(long current, long total) {
        if (total <= 0) return 0;
        // Multiplying before dividing keeps precision. 30000 of 120000 gives 25; a position past
        // the duration gives more than 100.
        return (int) (current * MAX_PROGRESS / total);
    }

    /**
     * Seek-bar progress back to a position in milliseconds; the inverse of getProgress.
     */
    public static int getTimeFromProgress(int progress, int total) {
        // The long cast keeps progress * total from overflowing int. 100 * 30000000 is past the
        // int range. 25 of 120000 gives 30000.
        return (int) ((long) progress * total / MAX_PROGRESS);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Stands in when nothing has focus, so getWindowToken is not called on null.
        if (view == null) view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the app's store page; without a store app the web page is opened instead.
     */
    public static void openAppPage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void sendEmail(Activity activity, String subject, String address) {
        // The address goes in both the mailto uri and EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Drops the song's row from the media store; the file itself is deleted by the caller.
     */
    public static void removeSongRecord(Context context, long songId) {
        // Matched by _ID; an unknown id deletes nothing.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)});
    }

    /**
     * Writes the song's title and file path to its media store row after a rename; true when the
     * row was changed.
     */
    public static boolean updateSongRecord(Activity activity, SongItem song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        // The display name is the last part of the new path.
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(song.getPath()).getName());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        try {
            return activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes the song the phone's default ringtone; the caller has checked the write-settings
     * permission.
     */
    public static void setRingtone(Context context, SongItem song) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
    }

    public static void shareFile(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, FileUris.getFileUri(activity, new File(path)));
        // Lets the receiving app read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
    }
}
