/*
 * Checks MediaQueries against three fixture songs, and checks PlayerState's shuffle order and
 * AppUtils' progress and time helpers, under Robolectric. setUp installs the fixture and clears
 * PlayerState's and MediaQueries' static collections, because they outlive each test. It then adds
 * Alpha and Bravo by Ann on album One and Charlie by Bob on album Two. The tests that read
 * preferences write to the same SharedPreferences that AppUtils.getPreferences returns before they
 * query.
 */
package com.music.video.player.hdxo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.music.video.player.hdxo.MediaFixture;
import com.music.video.player.hdxo.model.DurationItem;
import com.music.video.player.hdxo.model.MediaItem;
import com.music.video.player.hdxo.model.SongItem;
import com.music.video.player.hdxo.model.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MediaQueries over the MediaStore stand-in, PlayerState's shuffle order, and AppUtils' seek mapping and time format. */
@RunWith(RobolectricTestRunner.class)
public class MediaQueriesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);
    /**
     * Ids returned by MediaFixture.addSong, so preference lists and lookups can name the songs by
     * id.
     */
    private long alpha, bravo, charlie;

    @Before
    public void setUp() {
        MediaFixture.install();
        PlayerState.songs.clear();
        PlayerState.shuffleOrder.clear();
        MediaQueries.albumIdByArtist.clear();
        alpha = song("Alpha", "Ann", "One");
        // Charlie is added before Bravo, so insertion order and title order differ for the queries
        // below.
        charlie = song("Charlie", "Bob", "Two");
        bravo = song("Bravo", "Ann", "One");
    }

    @Test
    public void songsBySelectionAlbumsAndArtistsWithTheirCounts() {
        List<VideoItem> albums = MediaQueries.getAlbums(app);
        assertEquals(Arrays.asList("One", "Two"), titles(albums));
        // Album One holds two songs, and its getUrl carries the artist name.
        assertEquals(2, albums.get(0).getCount());
        assertEquals("Ann", albums.get(0).getUrl());
        List<DurationItem> artists = MediaQueries.getArtists(app);
        assertEquals(Arrays.asList("Ann", "Bob"), titles(artists));
        // For artists, getDuration carries the song count: Ann has 2 songs and Bob has 1.
        assertEquals(2, artists.get(0).getDuration());
        assertEquals(1, artists.get(1).getDuration());
        // This static map was empty after setUp, so one of the two queries above fills it; Bob
        // maps to album Two's id.
        assertEquals(albums.get(1).getId(), (long) MediaQueries.albumIdByArtist.get("Bob"));

        // The selection is a raw where clause, and here it keeps album One's two songs.
        List<SongItem> one = MediaQueries.querySongs(app, "album_id = " + albums.get(0).getId());
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(one));
        SongItem song = one.get(1);
        assertEquals("Ann", song.getArtist());
        assertEquals(new File(app.getFilesDir(), "Bravo.mp3").getPath(), song.getPath());
        assertEquals("One", song.getAlbum());
        assertEquals(albums.get(0).getId(), song.getAlbumId());
        // The 120_000 passed to addSong comes back through getLastPlayed.
        assertEquals(120_000, song.getLastPlayed());
    }

    @Test
    public void favoritesKeepTheLikedOrderAndHistoryIsCappedNewestFirst() {
        prefs.edit().putString("pref_list_favorites", charlie + ",999," + alpha + ",")
                .putString("pref_list_history", bravo + "," + charlie + "," + alpha + ",")
                .putInt("pref_num_of_song_history", 2).apply();
        // The unknown id 999 is dropped, and the stored order Charlie, Alpha is kept rather than
        // insertion order.
        assertEquals(Arrays.asList("Charlie", "Alpha"), titles(MediaQueries.getFavoriteSongs(app)));
        // With a cap of 2, the first two stored ids, Bravo then Charlie, are returned and Alpha is
        // cut.
        assertEquals(Arrays.asList("Bravo", "Charlie"), titles(MediaQueries.getHistorySongs(app)));
    }

    @Test
    public void restorePlaybackStateRebuildsTheSavedQueueAtTheSavedSong() {
        // With nothing saved yet, the restore reports false.
        assertFalse(MediaQueries.restorePlaybackState(app));
        long album = MediaQueries.getSongById(app, bravo).getAlbumId();
        prefs.edit().putInt("song_type", 5).putLong("song_list_id", album).putLong("song_id", bravo)
                .putInt("song_pos", 0).putBoolean("pref_shuffle", true).apply();
        assertTrue(MediaQueries.restorePlaybackState(app));
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(PlayerState.songs));
        // Index 1 comes from Bravo's saved id, not from the saved song_pos of 0.
        assertEquals(1, PlayerState.currentIndex);
        assertEquals(bravo, PlayerState.lastSongId);
        assertTrue(PlayerState.shuffleEnabled);
        // The shuffle order leaves out the current index 1, so only 0 remains.
        assertEquals(Collections.singletonList(0), PlayerState.shuffleOrder);
    }

    @Test
    public void shuffleOrderHoldsEveryOtherSongOnce() {
        PlayerState.songs.addAll(MediaQueries.querySongs(app, null));
        PlayerState.currentIndex = 1;
        PlayerState.shuffleEnabled = true;
        PlayerState.rebuildShuffleOrder();
        List<Integer> order = new ArrayList<>(PlayerState.shuffleOrder);
        Collections.sort(order);
        // With index 1 current among three songs, the order holds 0 and 2 once each; sorting
        // removes the random order.
        assertEquals(Arrays.asList(0, 2), order);
        PlayerState.shuffleEnabled = false;
        PlayerState.rebuildShuffleOrder();
        assertTrue(PlayerState.shuffleOrder.isEmpty());
    }

    @Test
    public void seekMappingAndDurationFormat() {
        // 45 000 of 180 000 ms is a quarter, so progress is 25 out of 100, and the next line maps
        // 25 back to 45 000.
        assertEquals(25, AppUtils.getProgress(45_000, 180_000));
        assertEquals(45_000, AppUtils.getTimeFromProgress(25, 180_000));
        // A zero duration yields 0 progress rather than failing.
        assertEquals(0, AppUtils.getProgress(1_000, 0));
        // 215 000 ms is 3 min 35 s with two-digit minutes; 3 661 000 ms is 1 h 1 min 1 s, and the
        // hours are not padded.
        assertEquals("03:35", AppUtils.formatDuration(215_000));
        assertEquals("1:01:01", AppUtils.formatDuration(3_661_000));
    }

    private long song(String title, String artist, String album) {
        return MediaFixture.addSong(app, new File(app.getFilesDir(), title + ".mp3"), title, artist, album, 120_000);
    }

    private static List<String> titles(List<? extends MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) titles.add(item.getTitle());
        return titles;
    }
}
