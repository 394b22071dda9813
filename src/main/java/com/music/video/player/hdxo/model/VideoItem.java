/*
 * MediaItem subtype for videos that adds a url, a thumbnail string and an int count. All three are
 * set once in the constructor and exposed read-only.
 */
package com.music.video.player.hdxo.model;

public class VideoItem extends MediaItem {
    private String url;
    private String thumbnail;
    private int count;

    public VideoItem(long id, String title, String url, String thumbnail, int count, long date) {
        super(id, title, date);
        this.url = url;
        this.thumbnail = thumbnail;
        this.count = count;
    }

    public String getUrl() {
        return url;
    }

    public int getCount() {
        return count;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
