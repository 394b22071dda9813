/*
 * Builds and refreshes a home-screen widget showing the current song with playback, shuffle and
 * repeat buttons, and relays button taps to PlaybackService. Each button's PendingIntent
 * broadcasts an "action_" intent back to this provider; onReceive starts the service if no running
 * instance is found and forwards the action to it. buildRemoteViews takes the song from
 * PlayerState when its index is valid, otherwise from the song id saved in preferences, and reads
 * the shuffle and repeat flags from the same preferences. The static requestCode is loaded from
 * "pref_req_code" and saved back on each build.
 */
package com.music.video.player.hdxo.receiver;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.SplashActivity;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.MediaQueries;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.service.PlaybackService;

public class MusicWidgetProvider extends AppWidgetProvider {
    /**
     * Counter shared by buildRemoteViews and getActionPendingIntent; each PendingIntent created
     * uses one value and advances it.
     */
    static int requestCode;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget instance gets a freshly built RemoteViews, and the counter keeps advancing,
        // so two widgets get different request codes.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context));
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        boolean isServiceStarted = false;
        // Any action starting with "action_" starts the service when it is not found running; on
        // API 26 and later the foreground variant is used, since plain background starts are
        // restricted there.
        if (!isServiceRunning(context) && intent.getAction().startsWith("action_")) {
            Intent service = new Intent(context, PlaybackService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
            isServiceStarted = true;
        }
        String action = intent.getAction();
        // Only these six actions are forwarded; other broadcasts, such as the widget update, are
        // handled only by super.onReceive, which dispatches onUpdate.
        if (action.equals("action_play") || action.equals("action_pause")
                || action.equals("action_next") || action.equals("action_previous")
                || action.equals("action_play_shuffle_widget") || action.equals("action_play_repeat_widget")) {
            if (isServiceStarted) {
                // Give the freshly started service a moment before sending it the action.
                new Handler().postDelayed(() -> sendServiceAction(context, action), 300);
            } else {
                // With the service already running, the action reaches it at once as a new start
                // request.
                Intent service = new Intent(context, PlaybackService.class);
                service.setAction(action);
                context.startService(service);
            }
        }
    }

    /**
     * Delayed counterpart of the immediate branch in onReceive, sending the same intent.
     */
    private static void sendServiceAction(Context context, String action) {
        Intent service = new Intent(context, PlaybackService.class);
        service.setAction(action);
        context.startService(service);
    }

    public static RemoteViews buildRemoteViews(Context context) {
        SharedPreferences sharedPreferences = AppUtils.getPreferences(context);
        // Starts from the saved value, or 10 on first use. With 10, the open intent uses code 28,
        // the six buttons use 11 to 16, and 17 is saved at the end.
        requestCode = sharedPreferences.getInt("pref_req_code", 10);
        Intent openPanelIntent = new Intent(context, SplashActivity.class);
        openPanelIntent.setAction("action_expanded_panel");
        PendingIntent pendingOpen = PendingIntent.getActivity(context, requestCode++ + 18, openPanelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingPlay = getActionPendingIntent(context, "action_play");
        PendingIntent pendingPause = getActionPendingIntent(context, "action_pause");
        PendingIntent pendingPrevious = getActionPendingIntent(context, "action_previous");
        PendingIntent pendingNext = getActionPendingIntent(context, "action_next");
        PendingIntent pendingShuffle = getActionPendingIntent(context, "action_play_shuffle_widget");
        PendingIntent pendingRepeat = getActionPendingIntent(context, "action_play_repeat_widget");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.music_widget_provider_layout);
        remoteViews.setOnClickPendingIntent(R.id.song_thumbnail, pendingOpen);
        remoteViews.setOnClickPendingIntent(R.id.btn_pre_song, pendingPrevious);
        remoteViews.setOnClickPendingIntent(R.id.btn_next_song, pendingNext);
        remoteViews.setOnClickPendingIntent(R.id.btn_pause, pendingPause);
        remoteViews.setOnClickPendingIntent(R.id.btn_play, pendingPlay);
        remoteViews.setOnClickPendingIntent(R.id.btn_shuffle, pendingShuffle);
        remoteViews.setOnClickPendingIntent(R.id.btn_repeat, pendingRepeat);

        // PlayerState is used only when currentIndex is a valid index into songs; otherwise the
        // song comes from the id saved under "song_id".
        if (PlayerState.songs.isEmpty() || PlayerState.currentIndex < 0 || PlayerState.currentIndex >= PlayerState.songs.size()) {
            // The id defaults to 0 when nothing was saved; a null result shows the "no song"
            // strings and the default art.
            SongItem songItem = MediaQueries.getSongById(context, sharedPreferences.getLong("song_id", 0));
            if (songItem != null) {
                remoteViews.setTextViewText(R.id.song_title, songItem.getTitle());
                remoteViews.setTextViewText(R.id.song_artist, songItem.getArtist());
                Bitmap albumArt = MediaQueries.getAlbumArt(context, songItem.getAlbumId());
                if (albumArt != null) {
                    remoteViews.setImageViewBitmap(R.id.song_thumbnail, albumArt);
                } else {
                    remoteViews.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art);
                }
            } else {
                remoteViews.setTextViewText(R.id.song_title, context.getString(R.string.no_song_selected));
                remoteViews.setTextViewText(R.id.song_artist, context.getString(R.string.no_artist));
                remoteViews.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art);
            }
            // Without a valid queue entry the widget always offers play.
            remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
        } else {
            // A paused song shows the play button and hides pause; a playing one shows pause.
            if (PlayerState.isPaused) {
                remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
                remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.btn_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btn_play, View.GONE);
            }

            // The index was range-checked above, so this lookup stays inside the list; blank title
            // or artist fields get placeholder text below.
            SongItem currentSong = PlayerState.songs.get(PlayerState.currentIndex);
            String title = currentSong.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = "Song Unknown";
            }
            String artist = currentSong.getArtist();
            if (TextUtils.isEmpty(artist)) {
                artist = "Unknown";
            }
            remoteViews.setTextViewText(R.id.song_title, title);
            remoteViews.setTextViewText(R.id.song_artist, artist);
            Bitmap albumArt = MediaQueries.getAlbumArt(context, currentSong.getAlbumId());
            if (albumArt != null) {
                remoteViews.setImageViewBitmap(R.id.song_thumbnail, albumArt);
            } else {
                remoteViews.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art);
            }
        }
        // The shuffle icon mirrors the "pref_shuffle" flag, which defaults to off.
        if (sharedPreferences.getBoolean("pref_shuffle", false)) {
            remoteViews.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_shuffle);
        } else {
            remoteViews.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_non_shuffle_white);
        }
        boolean isRepeatOne = sharedPreferences.getBoolean("pref_repeat_one", false);
        boolean isRepeatAll = sharedPreferences.getBoolean("pref_repeat_all", false);
        // Both flags true shows repeat-one, repeat-all alone shows repeat-all, and repeat-one
        // alone falls through to the no-repeat icon.
        if (isRepeatOne && isRepeatAll) {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_one);
        } else {
            if (isRepeatAll) {
                remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_all);
            } else {
                remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_non_repeat_white);
            }
        }
        if (PlaybackService.messageHandler != null) {
            // Message code 10 carries the repeat-one flag as its obj to the service's handler,
            // which is only reached while the handler exists.
            PlaybackService.messageHandler.sendMessage(PlaybackService.messageHandler.obtainMessage(10, isRepeatOne));
        }
        // Saved so the next build continues from this value, even in a new process.
        sharedPreferences.edit().putInt("pref_req_code", requestCode).apply();
        return remoteViews;
    }

    public static PendingIntent getActionPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, MusicWidgetProvider.class);
        intent.setAction(action);
        // Each call uses the current counter value as the request code and then advances it.
        return PendingIntent.getBroadcast(context, requestCode++, intent, 0);
    }

    /**
     * Scans the running services for PlaybackService's class name; a match means the service is
     * up, and no match means onReceive starts it.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlaybackService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
