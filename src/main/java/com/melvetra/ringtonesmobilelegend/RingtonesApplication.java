package com.melvetra.ringtonesmobilelegend;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the helpers that are called without one.
 */
public class RingtonesApplication extends Application {

    static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
