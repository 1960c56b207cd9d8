/*
 * Runs SetRingtoneService directly, without a screen. Each test builds a start intent with
 * prefixed extras for the item, the asset folder and the ringtone type. It then calls
 * onHandleIntent synchronously and reads back the last broadcast action, the toast and the system
 * settings. A local HttpServer on a free port serves the remote file and is stopped after each
 * test.
 */
package com.melvetra.ringtonesmobilelegend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/** SetRingtoneService's sources and failures. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Both the extras and the broadcast actions use this prefix, for example PREFIX +
     * "RINGTONE_SET" and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.melvetra.ringtonesmobilelegend.SetRingtoneService.";
    /**
     * The served body, compared byte for byte with what the stored setting's URI yields.
     */
    private static final byte[] TONE = "RIFF tone from the net".getBytes();

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves TONE at /tone.wav; any other path is not found. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tone.wav");
            // For a 404, a length of -1 tells HttpServer there is no body; closing the stream
            // still ends the exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TONE.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(TONE);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the service for the item and returns the actions it broadcast. */
    private static String set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calling onHandleIntent on the created service runs the work on the test thread. Idling
        // afterwards records the toasts and broadcasts posted to the main thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is returned, so the test sees the final outcome.
        return sent.get(sent.size() - 1).getAction();
    }

    private static String setting(String name) {
        return Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), name);
    }

    @Test
    public void aRemoteFileIsCopiedFromItsUrl() throws Exception {
        String url = serve() + "/tone.wav";

        // A TYPE_URL item is read from its URL, so an empty folder is passed.
        assertEquals(PREFIX + "RINGTONE_SET", set(new AudioItem(AudioItem.TYPE_URL, url, "Net", ""),
                "", RingtoneManager.TYPE_NOTIFICATION));

        try (InputStream copy = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse(setting(Settings.System.NOTIFICATION_SOUND)))) {
            assertArrayEquals(TONE, copy.readAllBytes());
        }
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsError() throws Exception {
        // The server is running but has no handler match for /gone.wav, so this URL gets a 404.
        String missing = serve() + "/gone.wav";

        // An asset missing from the Audio300453 folder and a URL answering 404 both end in ERROR,
        // each with a toast that names the sound being set.
        assertEquals(PREFIX + "ERROR", set(new AudioItem(AudioItem.TYPE_ASSET, "gone.wav", "Gone", ""),
                "Audio300453", RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(PREFIX + "ERROR", set(new AudioItem(AudioItem.TYPE_URL, missing, "Gone", ""),
                "", RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());

        // Neither failure may leave a value in the settings.
        assertNull(setting(Settings.System.RINGTONE));
        assertNull(setting(Settings.System.ALARM_ALERT));
    }
}
