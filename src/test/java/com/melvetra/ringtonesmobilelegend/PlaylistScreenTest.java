/*
 * Exercises each of the three track list screens the way a user would. Each parameter row pairs a
 * screen with its titles array and with another screen, used to check which settings carry over.
 * The helpers read the rows the RecyclerView has laid out, find the activated row, open the
 * options menu after preparing it, and perform clicks and long presses. Each action idles the main
 * looper so posted work runs before the assertions. The tests cover list order, previous and next,
 * shuffle and repeat with their toasts, tints and icons, sharing, the row context menu and the
 * go-to-current-track command.
 */
package com.melvetra.ringtonesmobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track list's jobs, as a user does them on each of the three screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Each screen's other is the next one in a cycle, so every screen is checked both as the
     * screen under test and as the other.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[] {Audio300443.class, R.array.Audio300443_track_titles, Audio300453.class},
                new Object[] {Audio300453.class, R.array.Audio300453_track_titles, Audio300461.class},
                new Object[] {Audio300461.class, R.array.Audio300461_track_titles, Audio300443.class});
    }

    private final TestHost host = new TestHost();
    private final Class<? extends Activity> screen;
    private final int titlesRes;
    /** Another screen, to see what is remembered across screens. */
    private final Class<? extends Activity> other;

    public PlaylistScreenTest(Class<? extends Activity> screen, int titlesRes,
                              Class<? extends Activity> other) {
        this.screen = screen;
        this.titlesRes = titlesRes;
        this.other = other;
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = TestHost.list(activity);
        List<String> titles = new ArrayList<>();
        // Reads only rows the list has laid out as children. listShowsTheTracksInOrder expects
        // these to be every shipped title, in order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static int activeRow(Activity activity) {
        RecyclerView list = TestHost.list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Gives the child position of the activated row, or -1 when no row is activated.
            if (list.getChildAt(i).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    /** The options menu as the user opens it. */
    private static Menu menu(Activity activity) {
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so checked items match the current settings, as
        // they do when the user opens the menu.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void choose(Activity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        // Idling the main looper runs whatever the menu action posted before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and returns the context menu's items. */
    private static List<MenuItem> contextMenu(Activity activity, int row) {
        assertTrue(TestHost.list(activity).getChildAt(row).performLongClick());
        ShadowLooper.idleMainLooper();
        // The context menu appears as an AlertDialog whose list adapter yields MenuItems.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> result = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            result.add((MenuItem) items.getItem(i));
        }
        return result;
    }

    private static String sharedText(Activity activity) {
        // Takes the next started activity, which must be a SEND intent, and returns its text.
        Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracksInOrder() {
        Activity activity = host.open(screen);

        assertEquals(Arrays.asList(activity.getResources().getStringArray(titlesRes)), rows(activity));
    }

    @Test
    public void previousAndNextMoveThroughTheListWhileNothingOfItPlays() {
        // After another screen has been opened and nothing on this one is active, next from -1
        // goes to row 0 and then row 1, previous goes back to 0, and a second previous stays at 0.
        host.open(other);
        Activity activity = host.open(screen);
        assertEquals(-1, activeRow(activity));

        click(activity, R.id.next);
        assertEquals(0, activeRow(activity));
        click(activity, R.id.next);
        assertEquals(1, activeRow(activity));
        click(activity, R.id.prev);
        assertEquals(0, activeRow(activity));
        click(activity, R.id.prev);
        assertEquals(0, activeRow(activity));
        // Once messages are delivered the audio host is still stopped, so moving through the list
        // selects rows without starting playback.
        host.deliver();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void shuffleSwitchesWithToastAndTintAndIsRemembered() {
        Activity activity = host.open(screen);
        List<String> tracks = rows(activity);
        ImageView indicator = activity.findViewById(R.id.indicator_shuffle);
        // The play and pause buttons share one tint, taken as the primary colour. The shuffle
        // indicator starts with a different tint while shuffle is off.
        ColorFilter primary = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        assertEquals(primary, ((ImageView) activity.findViewById(R.id.pause)).getColorFilter());
        assertNotEquals(primary, indicator.getColorFilter());

        // Turning shuffle on shows a toast, gives the indicator the primary tint, leaves the
        // adapter's order as shown, and sets the audio host's mode to SHUFFLE.
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(primary, indicator.getColorFilter());
        PlaylistAdapter adapter = (PlaylistAdapter) TestHost.list(activity).getAdapter();
        List<String> order = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            order.add(adapter.getItem(i).title);
        }
        assertEquals(tracks, order);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.shuffleMode());

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(primary, indicator.getColorFilter());
        // After shuffle is turned off again, the options menu shows the off item checked.
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_off).isChecked());

        choose(activity, R.id.shuffle_mode_on);
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        // A shuffle choice made on one screen shows as checked on the other screen's menu, so the
        // setting is shared.
        assertTrue(menu(host.open(other)).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatCyclesWithToastAndLookAndIsRemembered() {
        Activity activity = host.open(screen);
        ImageView indicator = activity.findViewById(R.id.indicator_repeat);
        // The indicator's starting tint is the off look.
        ColorFilter off = indicator.getColorFilter();

        // Each tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast and
        // icon. The all-songs state uses a tint other than off, and going back to off restores the
        // starting tint.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                Shadows.shadowOf(indicator.getDrawable()).getCreatedFromResId());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                Shadows.shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, indicator.getColorFilter());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, indicator.getColorFilter());
        assertEquals(Playlist.RepeatMode.OFF, host.audio.repeatMode());

        // Choosing single repeat from the menu sets ONE_TRACK. The other screen then shows it
        // checked, and shuffle stays off since this test never changed it.
        choose(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.repeatMode());
        Menu menu = menu(host.open(other));
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheScreensText() {
        Activity activity = host.open(screen);
        String[] titles = activity.getResources().getStringArray(titlesRes);

        // Tapping row 1 makes it the current track, so the menu's share uses its title.
        TestHost.list(activity).getChildAt(1).performClick();
        host.deliver();
        choose(activity, R.id.share);
        assertEquals("Listening to " + titles[1], sharedText(activity));

        List<MenuItem> items = contextMenu(activity, 0);
        // The last context item is Share, matching the order checked in
        // contextMenuOffersTheTrackCommands, and sharing from row 0 uses row 0's title.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(items.size() - 1);
        assertEquals("Listening to " + titles[0], sharedText(activity));
    }

    @Test
    public void contextMenuOffersTheTrackCommands() {
        Activity activity = host.open(screen);

        List<MenuItem> items = contextMenu(activity, 1);
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]",
                items.toString());
        // Expected group id of each item, in order. Every item has item id 1, so only the group id
        // tells the commands apart.
        int[] groups = {6, 1, 2, 3, 4};
        for (int i = 0; i < groups.length; i++) {
            assertEquals(groups[i], items.get(i).getGroupId());
            assertEquals(1, items.get(i).getItemId());
        }

        // On a device with no phone type, a fresh context menu leaves out the ringtone item. The
        // old dialog is dismissed first so the next long press opens a new one.
        Shadows.shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(contextMenu(activity, 0).toString().contains("ringtone"));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Activity activity = host.open(screen);

        // On a freshly opened screen nothing is current, so the command only shows a toast.
        choose(activity, R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
