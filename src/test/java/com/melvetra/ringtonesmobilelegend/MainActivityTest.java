/*
 * Launches MainActivity, checks its list of three screens, then follows a click into Audio300453
 * and its Up button back to the launcher.
 */
package com.melvetra.ringtonesmobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final TestHost host = new TestHost();

    @Test
    public void startShowsTheThreeScreens() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();

        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Prints each entry to the test output; only the second entry is asserted.
            System.out.println(list.getAdapter().getItem(i));
        }
        assertEquals(launcher.getString(R.string.Audio300453_activity_title), list.getAdapter().getItem(1));
    }

    @Test
    public void screenOpensFromTheLauncherAndGoesUp() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        // Position 1 is the entry showing Audio300453's title, so clicking it must start that
        // screen.
        list.performItemClick(null, 1, 1);

        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio300453.class.getName(), started.getComponent().getClassName());

        // The screen is built from the started intent itself, so it receives whatever the launcher
        // put in it.
        ActivityController<Audio300453> controller = Robolectric.buildActivity(Audio300453.class, started).setup();
        Audio300453 screen = controller.get();
        // Idling lets posted main-thread work run before the recycler's three items are counted.
        ShadowLooper.idleMainLooper();
        android.support.v7.widget.RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertTrue(screen.findViewById(R.id.seekbar) != null);

        // Up must be handled, start MainActivity and finish the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
