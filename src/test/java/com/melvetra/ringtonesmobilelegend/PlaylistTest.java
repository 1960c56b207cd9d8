package com.melvetra.ringtonesmobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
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

        assertEquals("true:0", step(p, -1, true, manual));
        assertEquals("true:0", step(p, -1, false, manual));
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
            assertEquals(mode.name(), "true:1", step(p, 0, true, manual));
            assertEquals(mode.name(), "true:1", step(p, 2, false, manual));
            assertEquals(mode.name(), all ? "true:0" : "false:2", step(p, 2, true, manual));
            assertEquals(mode.name(), all ? "true:2" : "false:0", step(p, 0, false, manual));
        }
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("true:2", step(p, 2, true, ended));
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals("true:1", step(p, 0, true, ended));
        assertEquals("false:2", step(p, 2, true, ended));

        assertFalse(playlist("A/a", 0).advance(manual));
        assertFalse(playlist("A/a", 0).previous());
    }

    @Test
    public void shuffleChangesTheOrderButKeepsTheTracksAndTheCurrentOne() {
        Playlist p = playlist("A/a", 20);
        List<String> before = urls(p);
        p.setCurrentIndex(5);
        AudioItem current = p.currentItem();

        p.shuffle();
        assertNotEquals(before, urls(p));
        assertEquals(new HashSet<>(before), new HashSet<>(urls(p)));
        assertEquals(20, p.size());
        assertSame(current, p.currentItem());
    }

    @Test
    public void matchesIsSameAndIsSameContent() {
        Playlist p = playlist("A/a", 3);
        Playlist copy = playlist("A/a", 3);
        Playlist shorter = playlist("A/a", 2);
        Playlist elsewhere = playlist("B/b", 3);
        copy.shuffle();
        while (copy.isSameContent(p)) {
            copy.shuffle();
        }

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
        assertEquals(null, p.itemAt(3));
        assertEquals(2, p.indexOf(new AudioItem(AudioItem.TYPE_URL, "t2.wav", "Track 2", "other")));
        assertEquals(-1, p.indexOf(new AudioItem(AudioItem.TYPE_ASSET, "t2.wav", "Track 1", "")));
        assertEquals(1, p.indexOfUrl("t1.wav"));
        assertEquals(-1, p.indexOfUrl("t9.wav"));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem(AudioItem.TYPE_STREAM, "http://127.0.0.1/live", "Live",
                "Desc", "Artist", "Album", "2020");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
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
