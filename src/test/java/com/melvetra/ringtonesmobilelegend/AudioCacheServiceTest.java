/*
 * Exercises the audio cache by sending action intents to an AudioCacheService built with
 * Robolectric, then playing the part of the system. run() takes each helper service the cache
 * started, copies its intent through a Parcel and hands it straight to that helper's
 * onHandleIntent on the test thread. Tracks come from a loopback HttpServer whose path prefix
 * picks how it answers: stall, missing, slow or plain. The server also counts requests and records
 * the Accept header. Results are read back through the cache's getters and through the latest
 * broadcast of each action, found by sent(). Tests whose work runs off the test thread, such as a
 * delete or a cancelled download, poll with until(), which idles the main looper between checks.
 */
package com.melvetra.ringtonesmobilelegend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.melvetra.ringtonesmobilelegend.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache through AudioCacheService's intents and calls, with its helper services run as
 * the system would run them and the tracks served from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every name the tests build: action() appends "AudioCache.action.", send()
     * appends "extra." and sent() appends "AudioCache.broadcast.".
     */
    private static final String P = "com.melvetra.ringtonesmobilelegend.";
    /**
     * The body sent for every served track; tests compare the cached file with it byte for byte,
     * and it is 20 bytes long.
     */
    private static final byte[] TONE = "ID3 a short ringtone".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh service. It is created
     * but never started; tests call onStartCommand on it directly.
     */
    private final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * Stays closed so /stall and /slow handlers block on it. The cancel test opens it to let the
     * slow body finish, and stop() opens it so no handler is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Written on the server's handler threads and read on the test thread, hence volatile.
     * requests counts every path, so a count of 1 after two DOWNLOADs of one URL shows the second
     * fetched nothing.
     */
    private volatile int requests;
    private volatile String accept;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // A /stall request sends nothing for up to 60 seconds; the stall test expects the
            // download to have failed well before this wait ends.
            if (path.startsWith("/stall")) {
                try {
                    release.await(60, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // The content type follows the extension: .html gets text/html, which the refused-type
            // test relies on, and every other path gets audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 tells HttpServer the response has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean slow = path.startsWith("/slow");
            // A /slow response declares two copies of TONE but sends only the first until release
            // opens, for at most 10 seconds. For example, the header says 40 bytes while only 20
            // arrive, so the download stays in progress while the cancel test acts.
            exchange.sendResponseHeaders(200, slow ? 2 * TONE.length : TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
                if (slow) {
                    // Flushing pushes the first half to the client before the handler blocks.
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(TONE);
                }
            }
            catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Opening the latch frees any handler still waiting, so stop(0) leaves no blocked thread
        // behind.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheOnce() throws IOException {
        String url = url("/tone.mp3");
        send("DOWNLOAD", "FROM_URI", url);

        assertEquals(CacheStatus.DOWNLOADED, cache.getItemStatus(url));
        assertTrue(cache.isInCache(url));
        assertArrayEquals(TONE, Files.readAllBytes(new File(cache.getItemPath(url)).toPath()));
        assertEquals(cache.getItemPath(url), sent("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The download asked the server for any audio type.
        assertEquals("audio/*", accept);

        // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE with the same path and makes
        // no request.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(cache.getItemPath(url), sent("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, requests);
    }

    @Test
    public void cancelStopsARunningDownloadAndSkipsAQueuedOne() throws InterruptedException {
        String url = url("/slow.mp3");
        String queued = url("/tone.mp3");
        // These calls bypass send(), so the two FileDownloader intents stay queued. One downloader
        // is built and fed both intents through onStartCommand, so the downloads run off the test
        // thread while the test checks their status. Start ids 1 and 2 are used here; ids 3 and 4
        // go to the cancels.
        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", queued), 0, 2);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The first download is held in the middle of the slow body, so it stays DOWNLOADING while
        // the second waits QUEUED behind it.
        until(() -> cache.getItemStatus(url) == CacheStatus.DOWNLOADING);
        assertEquals(CacheStatus.QUEUED, cache.getItemStatus(queued));

        // Each cancel starts another service intent. The loop passes these to the same downloader
        // in the order they were started, and assertNotNull checks that both exist.
        cache.cancelDownload(url);
        cache.cancelDownload(queued);
        for (int id = 3; id <= 4; id++) {
            Intent cancel = shadowOf(app).getNextStartedService();
            assertNotNull(cancel);
            downloader.get().onStartCommand(cancel, 0, id);
        }
        // Letting the slow body finish lets the running download reach the point where it can see
        // its cancel.
        release.countDown();
        until(() -> cache.getItemStatus(url) == CacheStatus.CANCELLED
                && cache.getItemStatus(queued) == CacheStatus.CANCELLED);
        downloader.destroy();

        // One request means the queued URL was never fetched, and neither the file nor its ".part"
        // sibling was left on disk.
        assertEquals(1, requests);
        assertFalse(cache.isInCache(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(new File(cache.getItemPath(url) + ".part").exists());
    }

    /** A server that never answers fails the download when the read times out. */
    @Test
    public void aStalledServerFailsTheDownload() {
        String url = url("/stall.mp3");
        send("DOWNLOAD", "FROM_URI", url);

        assertEquals(CacheStatus.ERROR, cache.getItemStatus(url));
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws InterruptedException {
        String url = url("/tone.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        String path = cache.getItemPath(url);

        // The delete finishes off the test thread, so the test polls for the DELETED broadcast
        // before checking the file. Afterwards the item's status is back to READY.
        send("DELETE", "FROM_URI", url);
        until(() -> sent("DELETED") != null);

        assertEquals(path, sent("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url));
        assertEquals(CacheStatus.READY, cache.getItemStatus(url));
    }

    @Test
    public void savedCacheLoadsBack() {
        String url = url("/tone.mp3");
        // cached() records the URL as downloaded without writing any file, so only the index entry
        // is saved and loaded.
        cached(url, "/sdcard/tone.mp3");
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        assertEquals("saved.dat", sent("SAVED").getStringExtra(P + "extra.FILENAME"));

        // The in-memory entry is spoiled after the save, so the checks below pass only if
        // LOAD_CACHE restored it from saved.dat.
        cache.setItemComplete(url, false);
        cache.setItemStatus(url, CacheStatus.ERROR);
        send("LOAD_CACHE", "FILENAME", "saved.dat");

        assertNotNull(sent("LOADED"));
        assertTrue(cache.isInCache(url));
        assertEquals(CacheStatus.DOWNLOADED, cache.getItemStatus(url));
        assertEquals("/sdcard/tone.mp3", cache.getItemPath(url));
    }

    @Test
    public void requestCacheSavesTheCurrentIndexAndLoadsTheOther() {
        String url = url("/tone.mp3");
        // Each requestCache is followed by run(), because the save and load are done by the helper
        // services it starts.
        cache.requestCache("first.dat");
        run();
        cached(url, "/sdcard/tone.mp3");

        // Switching to second.dat writes the current entries to first.dat and leaves the URL
        // unknown.
        cache.requestCache("second.dat");
        run();
        assertTrue(new File(app.getFilesDir(), "first.dat").exists());
        assertFalse(cache.hasItem(url));

        // Asking for first.dat again writes second.dat and brings back the entry kept in
        // first.dat.
        cache.requestCache("first.dat");
        run();
        assertTrue(cache.isInCache(url));
        assertTrue(new File(app.getFilesDir(), "second.dat").exists());
    }

    @Test
    public void offlineDownloadIsRefused() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With the active network disconnected, the cache makes no request and records no item for
        // the URL.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        String url = url("/tone.mp3");
        send("DOWNLOAD", "FROM_URI", url);

        assertEquals(0, requests);
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void httpErrorAndRefusedTypeFailTheDownload() {
        // There are two failures: a 404, and a 200 whose type is text/html. Each must end in ERROR
        // with no file. sent() returns only the latest ERROR broadcast.
        for (String url : new String[] {url("/missing.mp3"), url("/page.html")}) {
            send("DOWNLOAD", "FROM_URI", url);

            assertEquals(url, CacheStatus.ERROR, cache.getItemStatus(url));
            assertFalse(cache.isInCache(url));
            assertFalse(new File(cache.getItemPath(url)).exists());
        }
        assertNotNull(sent("ERROR"));
    }

    @Test
    public void failedDeleteKeepsTheItem() throws InterruptedException {
        String url = url("/tone.mp3");
        // The item's path points at a directory with a file inside. The test expects deleting it
        // to fail, broadcasting R.string.unable_to_delete_file with that path and keeping the
        // entry.
        File folder = new File(app.getFilesDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        cached(url, folder.getPath());

        send("DELETE", "FROM_URI", url);
        until(() -> sent("ERROR") != null);

        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                sent("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isInCache(url));
    }

    @Test
    public void corruptIndexLeavesTheCache() throws IOException {
        String url = url("/tone.mp3");
        cached(url, "/sdcard/tone.mp3");
        // The index file holds an unfinished JSON fragment; loading it broadcasts ERROR and leaves
        // the current entries in place.
        Files.write(new File(app.getFilesDir(), "corrupt.dat").toPath(), "{\"http:".getBytes(StandardCharsets.UTF_8));

        send("LOAD_CACHE", "FILENAME", "corrupt.dat");

        assertNotNull(sent("ERROR"));
        assertTrue(cache.isInCache(url));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sets path, completion and status directly, as a finished download would leave them, with no
     * network or file involved.
     */
    private void cached(String url, String path) {
        cache.setItemPath(url, path);
        cache.setItemComplete(url, true);
        cache.setItemStatus(url, CacheStatus.DOWNLOADED);
    }

    private static Intent action(String action) {
        return new Intent(P + "AudioCache.action." + action);
    }

    /**
     * The start id is always 1. run() then carries out the helper services on this thread, so
     * their work is done when send returns.
     */
    private void send(String action, String extra, String value) {
        cache.onStartCommand(action(action).putExtra(P + "extra." + extra, value), 0, 1);
        run();
    }

    /** Runs the helper services the cache started, each with its intent parcelled as the system does. */
    private void run() {
        // Idling first runs any main-thread work the cache posted before the started-service queue
        // is read.
        ShadowLooper.idleMainLooper();
        // The looper is idled again after each helper, and the loop keeps taking started services
        // until the queue is empty, so services started as a result of a helper's work are run
        // too.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            // Going through a Parcel gives the helper a copy whose extras must be unparcelled, so
            // whatever the cache puts in them has to survive parcelling.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Unparcelled extras need a class loader that knows this app's classes;
            // AudioCacheMap's loader is one.
            intent.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
            // Any component other than FileDownloader or AudioCacheLoader is run as
            // AudioCacheSaver.
            String type = intent.getComponent().getClassName();
            if (type.equals(FileDownloader.class.getName())) {
                service(FileDownloader.class, intent).onHandleIntent(intent);
            }
            else if (type.equals(AudioCacheLoader.class.getName())) {
                service(AudioCacheLoader.class, intent).onHandleIntent(intent);
            }
            else {
                service(AudioCacheSaver.class, intent).onHandleIntent(intent);
            }
        }
    }

    /**
     * A new instance is built for every intent, so no helper state carries from one intent to the
     * next.
     */
    private static <S extends Service> S service(Class<S> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().get();
    }

    /** The last broadcast AudioCacheService sent with this action, or null. */
    private Intent sent(String action) {
        // Scans every broadcast the app sent and keeps the last match, so an action repeated
        // within a test yields its latest intent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Idles the main thread until the condition holds, while background work goes on. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 checks 10 ms apart, about 10 seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
