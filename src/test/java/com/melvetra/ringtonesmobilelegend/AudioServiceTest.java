/*
 * Drives the AudioService held by TestHost with start intents that carry a track index. The paused
 * main looper is advanced so Robolectric's ShadowMediaPlayer plays through tracks in simulated
 * time. playlist() turns titles into asset or URL items. now() folds the playing title, or the
 * state name when nothing plays, into one string for assertions.
 */
package com.melvetra.ringtonesmobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService's rules: what plays after a track ends with repeat off (repeat one, repeat all and
 * shuffle are in PlaybackScreenTest) or is skipped, and how a failed track ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.melvetra.ringtonesmobilelegend.";
    private static final String URL = "http://127.0.0.1/";

    private final TestHost host = new TestHost();
    private final AudioService audio = host.audio;

    /**
     * Titles ending in ".wav" become asset items named by the title. Every other title becomes a
     * URL item at URL plus the title, the data source to which
     * aFailedTrackStopsWithTheErrorAsTitle attaches failures.
     */
    private void playlist(Playlist.RepeatMode mode, String... titles) {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            items.add(title.endsWith(".wav") ? new AudioItem(AudioItem.TYPE_ASSET, title, title, "")
                    : new AudioItem(AudioItem.TYPE_URL, URL + title, title, ""));
        }
        Playlist playlist = new Playlist("Audio300453/test", "", items);
        playlist.repeatMode = mode;
        audio.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Previous and next are sent with a track index of -1.
        audio.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        run(0);
    }

    private static void run(int ms) {
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    /** The title playing now, or the state when nothing plays. */
    private String now() {
        return audio.isPlaying() ? audio.currentTitle() : audio.playbackState().name();
    }

    @Test
    public void withRepeatOffAnEndedTrackGoesOnUntilTheLast() {
        playlist(Playlist.RepeatMode.OFF, "one", "two");
        send(audio.playAction(), 0);
        // Each 5500 ms step lets one track end: after the first, "two" plays, and after the
        // second, repeat off stops playback and the service stops itself.
        run(5500);
        assertEquals("two", now());
        run(5500);
        assertEquals("Stopped", now());
        assertTrue(shadowOf(audio).isStoppedBySelf());
    }

    @Test
    public void skippingIgnoresRepeatOneAndStopsPastTheEnd() {
        playlist(Playlist.RepeatMode.ONE_TRACK, "one", "two");
        send(audio.playAction(), 0);
        run(2000);
        // Two seconds into the first track, previous stays on "one" and restarts it at position 0.
        send(audio.previousAction(), -1);
        assertEquals("one", now());
        assertEquals(0, audio.currentPosition());

        // Next moves on to "two" even with repeat one; once repeat is off, next past the last
        // track stops playback.
        send(audio.nextAction(), -1);
        assertEquals("two", now());
        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        send(audio.nextAction(), -1);
        assertEquals("Stopped", now());
    }

    @Test
    public void aFailedTrackStopsWithTheErrorAsTitle() {
        // These are three ways to fail. "bad" throws when set as the data source, "drops" raises
        // an error 1000 ms into a 5000 ms track, and "missing.wav" is an asset item.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "bad"), new IOException("bad"));
        ShadowMediaPlayer.MediaInfo drops = new ShadowMediaPlayer.MediaInfo(5000, 0);
        drops.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "drops"), drops);
        playlist(Playlist.RepeatMode.OFF, "bad", "drops", "missing.wav", "good");

        for (int track = 0; track < 3; track++) {
            send(audio.playAction(), track);
            // 1500 ms passes the error offset of "drops". The last two broadcasts must be a
            // Stopped state followed by the error carrying the same message as the shown title.
            run(1500);
            assertEquals("Stopped", now());
            String message = audio.currentTitle();
            assertEquals("Unable to play " + audio.currentItem().title, message);
            List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
            Intent error = sent.get(sent.size() - 1);
            assertEquals(P + "broadcast.ERROR", error.getAction());
            assertEquals(message, error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals("Stopped", sent.get(sent.size() - 2).getStringExtra(P + "extra.STATE"));
        }
        // After three failures the fourth track still plays.
        send(audio.playAction(), 3);
        assertEquals("good", now());
    }
}
