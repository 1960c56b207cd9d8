/*
 * Runs every test once per screen class and drives the screen as a user would: taps on list rows,
 * button clicks, menu items and a touch on the seek bar. After each action host.deliver() runs so
 * the screen catches up with AudioService, and play() advances the main looper so
 * ShadowMediaPlayer moves on in simulated time. Titles and file names come from resource arrays
 * named after the screen class, so one test body fits all three screens.
 */
package com.melvetra.ringtonesmobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playback jobs, as a user does them on each screen, through the screen and AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The simple class name becomes the name of each run, as the Parameters pattern "{0}"
        // selects it.
        return Arrays.asList(new Object[][] {
                {Audio300443.class.getSimpleName(), Audio300443.class},
                {Audio300453.class.getSimpleName(), Audio300453.class},
                {Audio300461.class.getSimpleName(), Audio300461.class}});
    }

    private final TestHost host = new TestHost();
    private final Class<? extends Activity> screenClass;
    private Activity screen;
    private String[] titles;

    public PlaybackScreenTest(String name, Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    private ActivityController<? extends Activity> open() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        host.deliver();
        screen = controller.get();
        // The array is looked up by name at run time; getIdentifier gives 0 for a missing name,
        // and getStringArray then throws Resources.NotFoundException.
        titles = array("_track_titles");
        return controller;
    }

    private String[] array(String suffix) {
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                screenClass.getSimpleName() + suffix, "array", screen.getPackageName()));
    }

    private void tap(int position) {
        // The row must already be laid out, since findViewHolderForAdapterPosition gives null for
        // a row with no bound view.
        TestHost.list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.deliver();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
    }

    private static void play(int ms) {
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks that service and screen agree: Playing state, the same title in both, and pause shown
     * instead of play.
     */
    private void assertPlaying(int track) {
        assertEquals(AudioService.PlaybackState.Playing, host.audio.playbackState());
        assertEquals(titles[track], host.audio.currentItem().title);
        assertEquals(titles[track], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
    }

    @Test
    public void tapPlaysTheTrackAndShowsItsProgress() {
        open();
        tap(1);
        assertPlaying(1);
        // TimeFormatter shows any length from 5000 to 5999 ms as "0:05": 5000 / 1000 = 5 seconds,
        // 0 minutes.
        assertEquals("0:05", text(R.id.time_total));

        play(2000);
        assertEquals("0:02", text(R.id.time_current));
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        // The seek bar's progress is in milliseconds, so two seconds played gives 2000 up to 2999.
        assertTrue(progress >= 2000 && progress < 3000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        open();
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.playbackState());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        play(500);
        assertTrue(!shown(R.id.time_current));
        play(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertPlaying(0);
        // If the 500 ms blink went on after resuming, the time would be hidden at this point, so
        // seeing it shown proves the blink stopped.
        play(1500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopFromTheOptionsMenuAndTheButton() {
        open();
        tap(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.playbackState());
        assertTrue(shown(R.id.play));
        // Stop from the menu clears the title; stop from the button resets the time to "0:00".
        assertEquals("", text(R.id.track_title));

        tap(1);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.playbackState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextWhilePlaying() {
        open();
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        // The touch lands in the middle of the bar's track area, so a 5000 ms track seeks to about
        // 2500 ms, shown as "0:02".
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        host.deliver();
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(host.audio.currentPosition() >= 2000);
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() throws IOException {
        // Asset sources are named "asset@" plus their start offset, so one asset's failure can be
        // registered by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        open();
        String folder = screenClass.getSimpleName();
        // Position 1 plays the second file of the screen's track-files array.
        long offset = host.app.getAssets().openFd(folder + "/" + array("_track_files")[1]).getStartOffset();
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offset), new IOException("bad"));
        tap(1);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.playbackState());
        assertEquals("Unable to play " + titles[1], text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void repeatAndShuffleDecideWhatPlaysAfterATrackEnds() {
        open();
        // With repeat one, track 0 plays again once it ends.
        menu(R.id.repeat_mode_single);
        tap(0);
        play(5500);
        assertPlaying(0);

        // With repeat all, the last track wraps round to track 0.
        menu(R.id.repeat_mode_all);
        tap(titles.length - 1);
        play(5500);
        assertPlaying(0);

        menu(R.id.repeat_mode_off);
        // With shuffle on and repeat off, starting at the last track, each of titles.length steps
        // must play a title not heard before, and playback stops once every title has been heard.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.shuffleMode());
        tap(titles.length - 1);
        Set<String> heard = new HashSet<>();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(AudioService.PlaybackState.Playing, host.audio.playbackState());
            assertTrue(heard.add(host.audio.currentTitle()));
            play(5500);
        }
        assertEquals(new HashSet<>(Arrays.asList(titles)), heard);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.playbackState());

        // Turning shuffle off while track 0 plays makes track 1 follow it.
        tap(0);
        menu(R.id.shuffle_mode_off);
        play(5500);
        assertPlaying(1);
    }

    @Test
    public void reopenedScreenReconnectsToThePlayingService() {
        ActivityController<? extends Activity> first = open();
        tap(1);
        play(1000);
        // Destroying the first screen leaves the service playing. The reopened screen shows track
        // 1 at "0:02", two seconds into the track in all.
        first.pause().stop().destroy();
        play(1000);

        open();
        assertPlaying(1);
        assertEquals("0:02", text(R.id.time_current));
    }
}
