package com.music.video.player.hdxo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.music.video.player.hdxo.playback.PlaybackCommands;

/**
 * Pauses the music when the headphones are unplugged, so it does not go on from the speaker, and
 * when another player of the app (MediaPlayerActivity) asks other playback to stop.
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver {
    /**
     * Action of the app's own broadcast asking background playback to stop.
     */
    public static final String ACTION_STOP_PLAY = "com.music.video.player.hdxo.ACTION_STOP_PLAY";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast that reaches this receiver pauses, whatever its action.
        PlaybackCommands.pause(context);
    }
}
