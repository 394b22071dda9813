/*
 * Builds the media-style playback notification for the current song and, as side effects,
 * publishes that song's metadata and play or pause state to the given media session. All song data
 * comes from PlayerState, so currentIndex must be a valid index into PlayerState.songs before
 * calling. The static requestCode is loaded from preferences, advanced once for every
 * PendingIntent created here, then saved back. Each build therefore hands out a fresh run of
 * request codes that continues across process restarts.
 */
package com.music.video.player.hdxo.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.service.PlaybackService;

public class NotificationHelper {
    /**
     * This counter is shared with actionPendingIntent, which increments it for every call.
     */
    private static int requestCode = 10;

    public static Notification buildNotification(Context context, MediaSessionCompat mediaSession) {
        // A build uses five codes: the content intent, previous, play or pause, next and stop.
        // Starting from 10, they are 10 through 14, and 15 is stored for the next build.
        requestCode = AppUtils.getPreferences(context).getInt("pref_req_code", 10);

        int playbackState = (PlayerState.isPaused) ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;

        SongItem info = PlayerState.songs.get(PlayerState.currentIndex);
        String songTitle = info.getTitle();
        String songArtist = info.getArtist();

        // These fallback names are used only in the session metadata. The notification text below
        // uses the raw title and artist.
        songTitle = TextUtils.isEmpty(songTitle) ? "Song Unknown" : songTitle;
        // The album art load is synchronous, so this call blocks until it finishes. If there is no
        // art, the bundled default image is used instead.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaQueries.getAlbumArtUri(info.getAlbumId()).toString());
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.default_art);
        }
        songArtist = TextUtils.isEmpty(songArtist) ? "Unknown" : songArtist;

        // This branch only runs if the default resource also fails to decode. The metadata is then
        // published without art.
        if (bitmap != null) {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songArtist)
                    .build()
            );
        } else {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songArtist)
                    .build()
            );
        }

        // This action mask tells media controllers which transport buttons the session accepts.
        long actions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

        // The position is reported as unknown, with a speed of 1.
        mediaSession.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                        .setActions(actions)
                        .build());

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("action_expanded_panel");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        androidx.core.app.NotificationCompat.Builder notificationBuilder;
        // From API 26 a notification needs a channel, and CHANNEL_ID must already be
        // registered for it to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context, PlaybackService.CHANNEL_ID);
        else
            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context);

        notificationBuilder
                .setContentTitle(info.getTitle())  // title for notification
                .setContentText(info.getArtist())  // message for notification
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_previous_white, "", actionPendingIntent(context, "action_previous"));

        notificationBuilder.setLargeIcon(bitmap);
        // Exactly one toggle action is added, and which one depends on the pause flag. This keeps
        // the action order fixed at previous, toggle, next.
        if (PlayerState.isPaused)
            notificationBuilder.addAction(R.drawable.ic_play_arrow, "", actionPendingIntent(context, "action_play"));
        else
            notificationBuilder.addAction(R.drawable.ic_pause_white, "", actionPendingIntent(context, "action_pause"));

        notificationBuilder.addAction(R.drawable.ic_next_white, "", actionPendingIntent(context, "action_next"))
                .setShowWhen(false);

        // Indices 1 and 2 refer to the toggle and next actions, in the order they were added
        // above. The compact view therefore shows play or pause and next.
        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(actionPendingIntent(context, "action_stop")));

        //small_notification_icon for notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setSmallIcon(R.drawable.ic_song_notifcation);
        else
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        // The advanced counter is saved so that later builds keep counting from here.
        AppUtils.getPreferences(context)
                .edit()
                .putInt("pref_req_code", requestCode)
                .apply();

        return notificationBuilder.build();
    }

    /**
     * Builds a PendingIntent that sends the given action string to PlaybackService. Each call
     * takes the next request code.
     */
    private static PendingIntent actionPendingIntent(Context context, String action) {
        Intent actionIntent = new Intent(context, PlaybackService.class);
        actionIntent.setAction(action);

        return PendingIntent.getService(context, requestCode++,
                actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
