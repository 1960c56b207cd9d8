/*
 * Gives the app's screens one shared setup path. onCreate asks the subclass for its layout first,
 * then, only when the subclass enables the toolbar, installs it as the action bar and shows the Up
 * arrow if a parent is reachable. Pressing Up starts the first listed parent class and closes this
 * screen. The base hooks do nothing or return false, so each subclass opts in by overriding them.
 */
package com.melvetra.ringtonesmobilelegend;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base class of the app's screens: sets up the layout and the toolbar, hands the toolbar's colours
 * to the screen and goes Up to the parent screen.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Decides whether a screen may go Up to its parent screen.
     */
    public static class ParentPolicy {

        /**
         * True only for an AndromoActivity that lists at least one parent class name; the base
         * getParentClassNamesArray returns an empty array, so a subclass must override it to get
         * true.
         */
        public boolean isAllowed(Activity activity, String style) {
            return activity instanceof AndromoActivity &&
                    ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass's layout must be set before the toolbar lookup below, because R.id.toolbar
        // is searched for in that layout; without a toolbar, getActionBar may return the window's
        // own bar or null, hence the null check.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the subclass's onCreate has finished; passes the theme's primary colour as
        // the default and -1 as the colour, and the base hook ignores both.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int defaultColor, int color) {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Forwards to the custom hook, which returns null unless a subclass overrides it, so by
        // default nothing is retained across a configuration change.
        return onRetainCustomNonConfigurationInstance();
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                // Up starts the first listed parent; FLAG_ACTIVITY_CLEAR_TOP brings an existing
                // instance of it forward and closes the screens above it, and finish() also closes
                // this screen when the parent was not already in the stack.
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
            catch (ClassNotFoundException e) {
                // A parent name that matches no class leaves the item unhandled and this screen
                // open.
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
