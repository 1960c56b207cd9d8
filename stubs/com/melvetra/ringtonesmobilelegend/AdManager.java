package com.melvetra.ringtonesmobilelegend;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadInto(Context context, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
