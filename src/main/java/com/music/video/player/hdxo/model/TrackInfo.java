package com.music.video.player.hdxo.model;

/**
 * Mutable record of a track; every field, the id included, can be replaced through its setter.
 */
public class TrackInfo {
    private long id;
    private String title;
    private String artist;
    private long added;
    private long played;
    private String path;
    private long size;

    public TrackInfo(long id, String title, String artist, long added, long played, String path, long size) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.added = added;
        this.played = played;
        this.path = path;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getAdded() {
        return added;
    }

    public void setAdded(long added) {
        this.added = added;
    }

    public long getPlayed() {
        return played;
    }

    public void setPlayed(long played) {
        this.played = played;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
