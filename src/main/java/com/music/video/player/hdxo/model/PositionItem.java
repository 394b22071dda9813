/*
 * MediaItem subtype that carries an extra int position, fixed at construction with no setter.
 */
package com.music.video.player.hdxo.model;

public class PositionItem extends MediaItem {
    private int position;

    public PositionItem(long id, String title, int position, long date) {
        super(id, title, date);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
