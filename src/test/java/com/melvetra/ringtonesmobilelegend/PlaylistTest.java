/*
 * Checks Playlist navigation, shuffle order, comparison and lookups on small lists of asset tracks
 * built by playlist(id, size), plus an AudioItem parcel round trip. step sets a current index,
 * moves once and reports whether it moved and where it ended, for example "true:1". playOn keeps
 * advancing as if each track had ended until the playlist stops, and records every index played.
 */
package com.melvetra.ringtonesmobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Playlist's rules and AudioItem's parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Track i has url ti.wav and title Track i (t2.wav and Track 2 for i = 2), which the
            // lookup test relies on.
            items.add(new AudioItem(AudioItem.TYPE_ASSET, "t" + i + ".wav", "Track " + i, ""));
        }
        return new Playlist(id, "", items);
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getUrl(i));
        }
        return urls;
    }

    /** Moves from the index and returns "moved:index". */
    private static String step(Playlist playlist, int from, boolean next, Playlist.AdvanceReason reason) {
        playlist.setCurrentIndex(from);
        boolean moved = next ? playlist.advance(reason) : playlist.previous();
        return moved + ":" + playlist.currentIndex();
    }

    @Test
    public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
        Playlist p = playlist("A/a", 3);
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;

        // From no current track (-1), either direction starts at 0.
        assertEquals("true:0", step(p, -1, true, manual));
        assertEquals("true:0", step(p, -1, false, manual));
        // Manual moves inside the list work in every repeat mode. At the ends only ALL_TRACKS
        // wraps (next from 2 goes to 0, previous from 0 goes to 2); the other modes stay put and
        // return false.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
            assertEquals(mode.name(), "true:1", step(p, 0, true, manual));
            assertEquals(mode.name(), "true:1", step(p, 2, false, manual));
            assertEquals(mode.name(), all ? "true:0" : "false:2", step(p, 2, true, manual));
            assertEquals(mode.name(), all ? "true:2" : "false:0", step(p, 0, false, manual));
        }
        // When a track ends, ONE_TRACK stays on it and reports a move so it plays again, while OFF
        // advances within the list and stops at the end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("true:2", step(p, 2, true, ended));
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals("true:1", step(p, 0, true, ended));
        assertEquals("false:2", step(p, 2, true, ended));

        // An empty playlist never moves in either direction.
        assertFalse(playlist("A/a", 0).advance(manual));
        assertFalse(playlist("A/a", 0).previous());
    }

    /** Advances from the current track until the playlist stops and returns the indexes played. */
    private static List<Integer> playOn(Playlist playlist) {
        List<Integer> played = new ArrayList<>();
        played.add(playlist.currentIndex());
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(playlist.currentIndex());
        }
        return played;
    }

    @Test
    public void shuffleDrawsAPlayOrderThatNextAndPreviousFollow() {
        Playlist p = playlist("A/a", 20);
        List<String> before = urls(p);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(5);

        // shuffle() keeps the stored item order and the current index and only draws a play order.
        // Playing on from 5 visits all 20 indexes once, starting at 5.
        p.shuffle();
        assertEquals(before, urls(p));
        assertEquals(5, p.currentIndex());
        List<Integer> played = playOn(p);
        assertEquals(5, (int) played.get(0));
        assertEquals(20, played.size());
        assertEquals(20, new HashSet<>(played).size());
        // previous walks the drawn order back from position 18 to 0 and then stops under OFF. With
        // ALL_TRACKS it wraps to the last index played, and next from there wraps to 5, the first.
        for (int i = 18; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals((int) played.get(i), p.currentIndex());
        }
        assertFalse(p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals((int) played.get(19), p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        // Starting at 12 in the same shuffled list still reaches all 20 distinct indexes before
        // stopping.
        p.setCurrentIndex(12);
        played = playOn(p);
        assertEquals(12, (int) played.get(0));
        assertEquals(20, new HashSet<>(played).size());

        // Back in SEQUENTIAL mode, next follows storage order again, so 7 goes to 8.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals("true:8", step(p, 7, true, Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void matchesIsSameAndIsSameContent() {
        Playlist p = playlist("A/a", 3);
        List<AudioItem> reversed = new ArrayList<>();
        for (int i = 2; i >= 0; i--) {
            reversed.add(p.itemAt(i));
        }
        Playlist copy = new Playlist("A/a", "", reversed);
        Playlist shorter = playlist("A/a", 2);
        Playlist elsewhere = playlist("B/b", 3);

        // matches holds for the same key with the items in another order, and fails for a
        // different key or null. isSame also needs the same order and length, and isSameContent
        // ignores the key.
        assertTrue(p.matches(copy));
        assertFalse(p.matches(elsewhere));
        assertFalse(p.matches(null));
        assertTrue(p.isSame(playlist("A/a", 3)));
        assertFalse(p.isSame(copy));
        assertFalse(p.isSame(shorter));
        assertFalse(p.isSame(elsewhere));
        assertTrue(p.isSameContent(elsewhere));
        assertFalse(p.isSame(null));
    }

    @Test
    public void indexesAndLookups() {
        Playlist p = playlist("A/a", 3);

        assertFalse(p.isValidIndex(-1));
        assertTrue(p.isValidIndex(2));
        assertFalse(p.isValidIndex(3));
        // An out-of-range index gives null rather than throwing.
        assertEquals(null, p.itemAt(3));
        // indexOf is expected to find an item with the same url and title even when its type and
        // description differ, and to give -1 when the title differs.
        assertEquals(2, p.indexOf(new AudioItem(AudioItem.TYPE_URL, "t2.wav", "Track 2", "other")));
        assertEquals(-1, p.indexOf(new AudioItem(AudioItem.TYPE_ASSET, "t2.wav", "Track 1", "")));
        assertEquals(1, p.indexOfUrl("t1.wav"));
        assertEquals(-1, p.indexOfUrl("t9.wav"));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // A stream item with every text field set. After the round trip each field matches, the
        // item is live, has a url, is neither downloadable nor an asset, and tracksMatch holds
        // against the original.
        AudioItem item = new AudioItem(AudioItem.TYPE_STREAM, "http://127.0.0.1/live", "Live",
                "Desc", "Artist", "Album", "2020");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the first byte written.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("http://127.0.0.1/live|Live|Desc|Artist|Album|2020",
                String.join("|", back.url, back.title, back.description, back.artist, back.album, back.year));
        assertTrue(back.streamInfo.isLive());
        assertTrue(back.hasUrl());
        assertFalse(back.isDownloadable());
        assertFalse(back.isAsset());
        assertTrue(AudioItem.tracksMatch(item, back));
    }
}
