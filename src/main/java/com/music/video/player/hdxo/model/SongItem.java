/*
 * Song record that extends MediaItem with artist, album, path, album id, duration and last-played
 * time, and orders itself through compareTo. Two static fields shared by every instance control
 * the ordering. Changing sortKey or sortOrder before a sort therefore changes how all SongItems
 * compare.
 */
package com.music.video.player.hdxo.model;

import androidx.annotation.NonNull;

public class SongItem extends MediaItem implements Comparable  {
    private String artist;
    private String path;
    private long albumId;
    private long duration;
    private long lastPlayed;
    private String album;
    /**
     * Public per-instance flag that starts false for each new song.
     */
    public boolean selected = false;
    /**
     * Static, so one value governs every SongItem comparison: 0 sorts by title, 1 by date, and any
     * other value makes all items compare equal.
     */
    public static int sortKey = 0;
    /**
     * 0 gives ascending order; any other value reverses it by swapping the two operands.
     */
    public static int sortOrder = 0;

    /**
     * Album comes before artist in the argument order, unlike the field order, so callers must
     * pass them in this sequence.
     */
    public SongItem(long id, String title, String album,  String artist, String path, long albumId, long duration,long lastPlayed,  long date) {
        super(id, title, date);
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.album = album;
        this.duration = duration;
        this.lastPlayed = lastPlayed;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // The raw Comparable is cast here, so comparing with anything that is not a SongItem
        // throws ClassCastException.
        return this.compareWith((SongItem) another);
    }

    /**
     * With sortKey 0 and sortOrder 0, titles "b" and "A" lowercase to "b" and "a", giving a
     * positive result, so "A" sorts first.
     */
    public int compareWith(@NonNull SongItem another) {
        switch (sortKey) {
            case 0:
                // case-insensitive title order
                if (sortOrder == 0) {
                    // Lowercasing uses the default locale, so "Apple" and "apple" compare as 0,
                    // and a null title throws NullPointerException.
                    return this.getTitle().toLowerCase().compareTo(another.getTitle().toLowerCase());
                } else {
                    return another.getTitle().toLowerCase().compareTo(this.getTitle().toLowerCase());
                }
            case 1:
                // date order
                if (sortOrder == 0) {
                    // Long.compare avoids the overflow that subtracting two long dates could
                    // cause.
                    return Long.compare(this.getDate(), another.getDate());
                } else {
                    return Long.compare(another.getDate(), this.getDate());
                }
            default:
                return 0;
        }
    }

    public String getAlbum() {
        return album;
    }

    public long getDuration() {
        return duration;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }
}
