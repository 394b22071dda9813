/*
 * MediaItem subtype that adds an int duration, set only in the constructor and exposed without a
 * setter.
 */
package com.music.video.player.hdxo.model;

public class DurationItem extends MediaItem {
    private int duration;

    public DurationItem(long id, String title, int duration, long date) {
        super(id, title, date);
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
