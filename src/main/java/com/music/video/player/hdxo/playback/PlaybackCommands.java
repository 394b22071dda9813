/*
 * Static helpers that ask PlaybackService to do something by starting it with an Intent whose
 * action string names the command. Each call is fire-and-forget: startService returns at once, and
 * the service, started if it is not already running, receives the action afterwards.
 */
package com.music.video.player.hdxo.playback;

import android.content.Context;
import android.content.Intent;

import com.music.video.player.hdxo.service.PlaybackService;

public class PlaybackCommands {
    public static void play(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play");
        context.startService(i);
    }

    public static void playShuffle(Context context, long songListId) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play_shuffle");
        i.putExtra("song_list_id", songListId);
        context.startService(i);
    }

    public static void playShuffleFromFolder(Context context, long songListId, String folderPath) {
        Intent i = new Intent(context, PlaybackService.class);
        // Uses the same action as playShuffle. The extra path_folder is what sets this request
        // apart.
        i.setAction("action_play_shuffle");
        i.putExtra("song_list_id", songListId);
        i.putExtra("path_folder", folderPath);
        context.startService(i);
    }

    public static void pause(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_pause");
        context.startService(i);
    }

    public static void next(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_next");
        context.startService(i);
    }

    public static void previous(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_previous");
        context.startService(i);
    }

    public static void stop(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_stop");
        context.startService(i);
    }

    public static void startSleepTimer(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        // No duration is sent; the intent carries only the action.
        intent.setAction("action_time_countdown");
        context.startService(intent);
    }
}
