/*
 * Base media record holding an id, title and date. The id and date are fixed at construction,
 * while the title can change later.
 */
package com.music.video.player.hdxo.model;

public class MediaItem {
    private long id;
    private String title;
    private long date;

    public MediaItem(long id, String title, long date) {
        this.id = id;
        this.title = title;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Title is the only base field that can change after construction, and subclasses inherit this
     * setter.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public long getDate() {
        return date;
    }
}
