/*
 * Plain holder with public fields for a track's title, artist, int duration, album and path, with
 * no checks.
 */
package com.music.video.player.hdxo.model;

public class TrackData {
    public String title;
    public String artist;
    public int duration;
    public String album;
    public String path;
}
