/*
 * Holds global playback state in static fields, which the service and helper classes read and
 * write directly, with no locking. songs is the queue and currentIndex points into it, where -1
 * means no song is selected. shuffleOrder holds the queue positions still to play when shuffle is
 * on.
 */
package com.music.video.player.hdxo.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.music.video.player.hdxo.model.SongItem;

public class PlayerState {

    public static List<SongItem> songs = new ArrayList<>();

    public static List<Integer> shuffleOrder = new ArrayList<>();

    public static long pendingSeekMs = -1;

    public static long lastSongId = -1;

    public static int currentIndex = -1, repeatMode = 0;

    public static String currentArtPath = null;

    public static boolean isPaused = true;

    public static boolean shuffleEnabled = false;

    public static boolean repeatOne = false;

    public static boolean repeatAll = false;

    public static long songListId = -1;

    public static int songType = 0;

    public static String folderPath = null;

    public static boolean completed = true;

    public static boolean useInAppEqualizer = false;

    public static boolean isPrepared = false;

    public static boolean isBuffering = false;

    /**
     * When shuffle is on, this fills the order with every queue index, shuffles it and removes the
     * current song. For example, 5 songs with currentIndex 2 give a random order of 0, 1, 3 and 4.
     * The Integer cast makes remove drop that value rather than the element at position 2. When
     * shuffle is off, the order is left empty.
     */
    public static void rebuildShuffleOrder() {
        if (shuffleEnabled) {
            shuffleOrder.clear();
            for (int i = 0; i < songs.size(); i++) shuffleOrder.add(i);
            Collections.shuffle(shuffleOrder);
            if (currentIndex != -1)
                shuffleOrder.remove((Integer) currentIndex);
        } else {
            shuffleOrder.clear();
        }
    }

    /**
     * The service calls this after the selection or the shuffle flag changes, so the order
     * matches the current queue and setting.
     */
    public static void reset() {
        rebuildShuffleOrder();
    }
}
