/*
 * Lists the screens by title and opens the one tapped: onCreate turns the TITLES string resources
 * into row texts, and onListItemClick uses the tapped row's position as an index into SCREENS.
 */
package com.melvetra.ringtonesmobilelegend;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by their titles and starts the one chosen.
 */
public class MainActivity extends ListActivity {

    /**
     * SCREENS and TITLES are parallel arrays: row i shows TITLES[i] and opens SCREENS[i]. Both
     * must keep the same length and order, or a tap opens the wrong screen or indexes past the end
     * of SCREENS.
     */
    static final Class<?>[] SCREENS = {Audio300443.class, Audio300453.class, Audio300461.class};
    static final int[] TITLES = {R.string.Audio300443_activity_title,
            R.string.Audio300453_activity_title, R.string.Audio300461_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
