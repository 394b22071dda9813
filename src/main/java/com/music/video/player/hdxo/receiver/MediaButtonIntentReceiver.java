package com.music.video.player.hdxo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.playback.PlaybackCommands;

/**
 * Turns headset and media keys into PlaybackService actions. Only the key press (ACTION_DOWN)
 * acts, so one press is one command.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Null when the intent carries no key event; such intents are ignored below.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        switch (event.getKeyCode()) {
            // The headset button has no separate play and pause, so it toggles like the play/pause
            // key.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // A paused player resumes, a playing one pauses.
                if (PlayerState.isPaused) PlaybackCommands.play(context);
                else PlaybackCommands.pause(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                PlaybackCommands.next(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                PlaybackCommands.previous(context);
                break;
            // These keys act one way whatever the state, unlike the toggle above.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                PlaybackCommands.play(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                PlaybackCommands.pause(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                PlaybackCommands.stop(context);
                break;
            default:
                // Unhandled keys return before abortBroadcast, so other receivers still get them.
                return;
        }
        // A handled key is not passed on to lower-priority receivers.
        if (isOrderedBroadcast()) abortBroadcast();
    }
}
