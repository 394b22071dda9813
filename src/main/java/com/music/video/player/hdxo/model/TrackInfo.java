/*
 * Mutable media-file record with id, title, path, duration, size, resolution text and date added.
 * The constructor fills every field, and each field has its own getter and setter. Nothing checks
 * or converts the values it stores.
 */
package com.music.video.player.hdxo.model;

public class TrackInfo {
    private long id;
    private String title;
    private String path;
    private long duration;
    /**
     * Size is a long, so values beyond the int range are held without overflow.
     */
    private long size;
    /**
     * Resolution is kept as free-form text; nothing here parses or validates it.
     */
    private String resolution;
    /**
     * Stored exactly as given; the class applies no unit or time-zone conversion.
     */
    private long dateAdded;

    public TrackInfo(long id, String title, String path, long duration, long size, String resolution, long dateAdded) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.size = size;
        this.resolution = resolution;
        this.dateAdded = dateAdded;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }
}
