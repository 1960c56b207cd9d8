package com.melvetra.ringtonesmobilelegend;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * The host's part in the tests: gives the player its tracks' media info, binds the screens to a
 * real AudioService and hands the services the intents that the app starts.
 */
final class TestHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;

    TestHost() {
        // Every data source reports 5000 ms and no preparation delay, so the player can prepare
        // any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = Robolectric.setupService(AudioService.class);
        // Binding to AudioService returns this instance's binder, so screens and tests share one
        // service.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    <A extends Activity> A open(Class<A> screen) {
        A activity = Robolectric.buildActivity(screen).setup().get();
        deliver();
        return activity;
    }

    /** The screen's track list, laid out so that its rows exist. */
    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Without an exact size the list lays out no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Runs the intents started so far: AudioService's go to the bound instance, an IntentService's
     * are handled in a new instance, as the system would. Repeats until none is left.
     */
    void deliver() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Handling an intent may start more services, so the queue is read until empty.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            try {
                Class<?> type = Class.forName(name);
                if (type == AudioService.class) {
                    audio.onStartCommand(intent, 0, 1);
                }
                else if (IntentService.class.isAssignableFrom(type)) {
                    Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                    // getDeclaredMethod finds onHandleIntent only where the class itself declares
                    // it; it is protected, hence setAccessible.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
                else {
                    Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
            }
            catch (ReflectiveOperationException e) {
                // A service class or method that cannot be reached fails the test.
                throw new AssertionError(e);
            }
            // Lets each service's posted work run before the next intent.
            ShadowLooper.idleMainLooper();
        }
    }
}
