/*
 * Mutable track bean with title, artist, rank, album and id, all filled through setters after
 * default construction. Its natural ordering uses the title alone, compared case-sensitively.
 * Rank, artist, album and id play no part in sorting.
 */
package com.music.video.player.hdxo.model;

import androidx.annotation.NonNull;

public class SortableTrack implements Comparable{

    private String title;
    private String artist;
    private int rank;
    private String album;
    private long id;

    @Override
    public int compareTo(@NonNull Object another) {
        // Casting means that comparing with any other type throws ClassCastException.
        return compareTitle((SortableTrack) another);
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

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int compareTitle(@NonNull SortableTrack another) {
        // String.compareTo is case-sensitive, so "Zed" sorts before "apple", and a null title on
        // either side throws NullPointerException.
        return title.compareTo(another.title);
    }
}
