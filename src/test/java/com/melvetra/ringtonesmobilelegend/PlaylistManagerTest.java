/*
 * Drives each of three playlist manager services with the intents their screens send (LOAD, SAVE,
 * EXPAND, CANCEL). It then reads back what they broadcast, the status they store in shared
 * preferences and the playlist file in app storage. Each test runs once per screen, with the
 * screen, its manager class and the manager's static getter and setter for the current playlist as
 * parameters. A loopback HTTP server, started before and stopped after each test, serves the m3u
 * text: only /list.m3u answers 200, other paths answer 404, and /slow.m3u blocks until released.
 * While its url is set, the RemoteArrays shadow turns each screen's last shipped track into a
 * remote playlist at that url, which gives expansion something to fetch.
 */
package com.melvetra.ringtonesmobilelegend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The three playlist managers through the intents their screens send, and an expandable screen
 * (its last track made a remote .m3u on a loopback server) through its manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.RemoteArrays.class)
public class PlaylistManagerTest {

    /**
     * Package prefix shared by every action, extra, broadcast and preference name built below.
     */
    private static final String P = "com.melvetra.ringtonesmobilelegend.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, passed as the maximum age with LOAD.
     */
    private static final long DAY = 86400000L;

    /**
     * Each row holds the display name, the screen activity, its manager service, and the manager's
     * static getter and setter for the current playlist.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(
                new Object[] {"Audio300443", Audio300443.class, Audio300443_PlaylistManager.class,
                        (Supplier<Playlist>) Audio300443_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audio300443_PlaylistManager::setCurrentPlaylist},
                new Object[] {"Audio300453", Audio300453.class, Audio300453_PlaylistManager.class,
                        (Supplier<Playlist>) Audio300453_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audio300453_PlaylistManager::setCurrentPlaylist},
                new Object[] {"Audio300461", Audio300461.class, Audio300461_PlaylistManager.class,
                        (Supplier<Playlist>) Audio300461_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audio300461_PlaylistManager::setCurrentPlaylist});
    }

    private final TestHost host = new TestHost();
    private final String name;
    private final Class<? extends Activity> screen;
    private final Class<? extends IntentService> manager;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    /**
     * File the manager saves to and loads from, such as Audio300453_playlist.json, resolved to
     * path in the app's file storage.
     */
    private final String file;
    private final File path;
    private HttpServer server;
    private String base;
    /**
     * Body served on every path. It is volatile because the server's handler thread reads it while
     * a test replaces it on the test thread.
     */
    private volatile String m3u = "a.mp3\nb.mp3\n";
    /**
     * requested opens once the server receives /slow.m3u, and release lets that request finish, so
     * a CANCEL can be sent while the fetch is still in flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    public PlaylistManagerTest(String name, Class<? extends Activity> screen,
                               Class<? extends IntentService> manager, Supplier<Playlist> current,
                               Consumer<Playlist> setCurrent) {
        this.name = name;
        this.screen = screen;
        this.manager = manager;
        this.current = current;
        this.setCurrent = setCurrent;
        file = name + "_playlist.json";
        path = host.app.getFileStreamPath(file);
    }

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = exchange.getRequestURI().getPath();
            byte[] body = m3u.getBytes(UTF_8);
            // The slow path signals the test and then holds its reply for up to ten seconds, long
            // enough for a CANCEL to arrive.
            if (page.equals("/slow.m3u")) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException ignored) {
                }
            }
            // Only /list.m3u succeeds. Every other path, slow.m3u and gone.m3u included, gets a
            // 404 with the same body, which the tests expect the manager to treat as a failed
            // fetch.
            exchange.sendResponseHeaders(page.equals("/list.m3u") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Clears the shadow's url so the next test sees the shipped arrays. It also opens release
        // so no handler stays blocked on a slow request when the server stops.
        RemoteArrays.url = null;
        release.countDown();
        server.stop(0);
    }

    @Test
    public void missingFileIsNotLoadedThenExpandedSavedAndLoaded() {
        // Read before url is set, so this is the shipped length. With the shadow active the last
        // entry is replaced by the m3u, which expands to a.mp3 and b.mp3, giving shipped - 1 + 2 =
        // shipped + 1 tracks, with b.mp3 at index shipped.
        int shipped = arrayLength();
        RemoteArrays.url = base + "list.m3u";
        keyOnly();

        // No file exists yet, so LOAD broadcasts NOT_FOUND as its status.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(load(DAY)));
        // Without SAVE_AFTER_EXPANDING the expansion is broadcast but nothing is written.
        assertEquals("PLAYLIST_EXPANDED", run(expand(false)));
        assertFalse(path.exists());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand(true)));
        Playlist expanded = current.get();
        assertEquals(shipped + 1, expanded.size());
        assertEquals(base + "b.mp3", expanded.getUrl(shipped));
        assertTrue(path.exists());

        // The reload yields a new Playlist object that isSame judges equal to the expanded one,
        // and the stored status becomes FRESH.
        assertEquals("PLAYLIST_LOADED", run(load(DAY)));
        assertEquals(PlaylistStatus.FRESH, status());
        assertNotSame(expanded, current.get());
        assertTrue(current.get().isSame(expanded));
    }

    @Test
    public void saveThenLoadFollowsTheAgeRule() throws Exception {
        // Builds the full shipped playlist from the four resource arrays under the key the manager
        // uses, then makes it current so SAVE has something to write.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.key = name + "/playlist";
        Playlist built = builder.withResources(host.app, array("files"), array("titles"),
                array("descriptions"), array("types")).build();
        setCurrent.accept(built);

        assertEquals("PLAYLIST_SAVED", run(intent("SAVE").putExtra(X + "FILENAME", file)));
        // Clears the current playlist so the LOAD that follows has to come from the file.
        setCurrent.accept(null);
        assertEquals("PLAYLIST_LOADED", run(load(DAY)));
        assertTrue(current.get().isSame(built));

        // A file two days old is stale against a one-day limit. A max age of 0 still loads it, and
        // a timestamp one day in the future (now + DAY) also counts as stale.
        age(2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(load(DAY)));
        assertEquals("PLAYLIST_LOADED", run(load(0)));
        age(-DAY); // a timestamp in the future
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(load(DAY)));
    }

    @Test
    public void failuresReportTheirStatus() throws Exception {
        // LOAD with no file name fails outright with ERROR instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR:ERROR_LOADING", run(intent("LOAD")));
        // A file that is not valid JSON is reported as not loaded with ERROR_LOADING.
        Files.write(path.toPath(), "{not json".getBytes(UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(load(DAY)));

        // EXPAND fails when there is no current playlist at all, and fails again when the remote
        // list answers 404.
        setCurrent.accept(null);
        assertEquals("ERROR:ERROR_EXPANDING", run(expand(true)));
        keyOnly();
        RemoteArrays.url = base + "gone.m3u";
        assertEquals("ERROR:ERROR_EXPANDING", run(expand(true)));

        // The corrupt file is replaced by a directory of the same name, so writing the file fails.
        assertTrue(path.delete() && path.mkdir());
        assertEquals("ERROR:ERROR_SAVING", run(intent("SAVE").putExtra(X + "FILENAME", file)));
    }

    @Test
    public void cancelStopsARunningExpansionAndALoad() throws Exception {
        RemoteArrays.url = base + "slow.m3u";
        keyOnly();
        // Starts EXPAND through the service lifecycle and waits until the server has received the
        // slow request, so the CANCEL lands mid-fetch.
        ServiceController<? extends IntentService> running =
                Robolectric.buildService(manager, expand(true)).create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // CANCEL goes to the same running instance while its fetch is still blocked.
        running.get().onStartCommand(intent("CANCEL"), 0, 2);
        // Polls for the manager's broadcast for up to about five seconds (100 tries × 50 ms).
        for (int i = 0; i < 100 && sent().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("ERROR:CANCELLED_EXPANDING", sent());
        // A cancelled expansion saves nothing, even though SAVE_AFTER_EXPANDING was true.
        assertFalse(path.exists());

        // A CANCEL that comes while a LOAD reads the file.
        IntentService loading = Robolectric.setupService(manager);
        // The CANCEL comes before the LOAD is handled. Calling onHandleIntent by reflection runs
        // the LOAD on this thread, and it reports CANCELLED_LOADING rather than the NOT_FOUND a
        // missing file would otherwise give.
        loading.onStartCommand(intent("CANCEL"), 0, 1);
        // Broadcasts are cleared so only the LOAD's result is read.
        Shadows.shadowOf(host.app).clearBroadcastIntents();
        manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(loading, load(DAY));
        assertEquals("ERROR:CANCELLED_LOADING", sent());
    }

    @Test
    public void expandableScreenExpandsRefreshesSavesAndReloads() {
        int shipped = arrayLength();
        RemoteArrays.url = base + "list.m3u";
        // With the shadow active, opening the screen makes it expand. After delivery the adapter
        // shows shipped + 1 tracks and the stored status is SAVED.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        host.deliver();
        PlaylistAdapter list = (PlaylistAdapter) TestHost.list(controller.get()).getAdapter();
        assertEquals(shipped + 1, list.getItemCount());
        assertEquals(PlaylistStatus.SAVED, status());

        // The next good fetch yields three tracks, so a successful refresh grows the list to
        // shipped - 1 + 3 = shipped + 2.
        m3u = "a.mp3\nb.mp3\nc.mp3\n";
        MenuItem refresh = Shadows.shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        // The first refresh uses the 404 url and the second uses list.m3u. Each time, the refresh
        // item's action view is expanded while the manager works and collapsed once its broadcast
        // is delivered, whether the refresh failed or succeeded.
        for (String remote : new String[] {"gone.m3u", "list.m3u"}) {
            RemoteArrays.url = base + remote;
            assertTrue(controller.get().onOptionsItemSelected(refresh));
            assertTrue(refresh.isActionViewExpanded());
            host.deliver();
            assertFalse(refresh.isActionViewExpanded());
        }
        // The failed refresh left the list as it was, and the good one replaced it.
        assertEquals(shipped + 2, list.getItemCount());

        // The file is deleted and the screen stopped, to check that stopping writes it again.
        assertTrue(path.delete());
        controller.pause().stop();
        host.deliver();
        assertTrue(path.exists());

        // On coming back, the screen loads the saved file and then saves again, and its adapter
        // holds the very items of the manager's current playlist.
        controller.restart().resume();
        Shadows.shadowOf(host.app).clearBroadcastIntents();
        host.deliver();
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", sent());
        assertSame(current.get().itemAt(shipped + 1), list.getItem(shipped + 1));
    }

    @Test
    public void shippedScreenNeedsNoManagerNorRefresh() {
        // Without the shadow's url the shipped arrays hold no remote entry, so no status is stored
        // and the menu has no refresh item.
        Activity opened = host.open(screen);

        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertNull(Shadows.shadowOf(opened).getOptionsMenu().findItem(R.id.refresh));
    }

    private Intent intent(String action) {
        // Actions are namespaced by screen name, as in ...Audio300453.PlaylistManager.action.LOAD,
        // and the intent targets this run's manager class directly.
        return new Intent(P + name + ".PlaylistManager.action." + action, null, host.app, manager);
    }

    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND intent as the screen sends it. */
    private Intent expand(boolean save) {
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", array("files"))
                .putExtra(X + "TITLES_RES_ID", array("titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /** The key-only playlist the screen hands its manager before EXPAND. */
    private void keyOnly() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.key = name + "/playlist";
        setCurrent.accept(builder.build());
    }

    /** Runs the intent and returns the manager's broadcasts, each with its status. */
    private String run(Intent intent) {
        // Earlier broadcasts are cleared first so the result holds only this intent's replies.
        Shadows.shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(intent);
        host.deliver();
        return sent();
    }

    private String sent() {
        StringBuilder text = new StringBuilder();
        // Keeps only broadcasts under this manager's prefix and renders each as its suffix, plus
        // :STATUS when a status extra is present. Entries are space-separated, for example
        // PLAYLIST_EXPANDED PLAYLIST_SAVED.
        for (Intent sent : Shadows.shadowOf(host.app).getBroadcastIntents().toArray(new Intent[0])) {
            String prefix = P + name + ".PlaylistManager.broadcast.";
            if (sent.getAction().startsWith(prefix)) {
                String status = sent.getStringExtra(X + "STATUS");
                text.append(text.length() > 0 ? " " : "").append(sent.getAction().substring(prefix.length()))
                        .append(status != null ? ":" + status : "");
            }
        }
        return text.toString();
    }

    private PlaylistStatus status() {
        // Reads the status the manager stored, or UNKNOWN when it stored none.
        return PlaylistStatus.valueOf(host.app.getSharedPreferences(P + name + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "UNKNOWN"));
    }

    private int array(String kind) {
        // Looks up an array resource by name, such as Audio300443_track_files, and gives 0 when
        // there is no such resource.
        return host.app.getResources().getIdentifier(name + "_track_" + kind, "array", host.app.getPackageName());
    }

    private int arrayLength() {
        return host.app.getResources().getStringArray(array("files")).length;
    }

    /** Moves the saved file's timestamp the given time into the past. */
    private void age(long ms) throws Exception {
        // Rewrites only the timestamp field and keeps the rest of the saved JSON as the manager
        // wrote it.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), UTF_8));
        json.put("timestamp", System.currentTimeMillis() - ms);
        Files.write(path.toPath(), json.toString().getBytes(UTF_8));
    }

    /**
     * While url is set, each screen's last track is a remote playlist file at that url: the
     * shipped arrays hold none.
     */
    @Implements(Resources.class)
    public static class RemoteArrays extends ShadowResources {
        static volatile String url;

        @RealObject
        private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // The reflector's direct call fetches the real array without passing through this
            // shadow again, so there is no recursion.
            String[] array = reflector(Real.class, real).getStringArray(id);
            // With url unset the entry name is empty, so neither branch matches and the array
            // passes through unchanged.
            String entry = url != null ? real.getResourceEntryName(id) : "";
            // The types array gets a playlist type and the files array gets url, both in the last
            // slot, so the two arrays stay aligned by index.
            if (entry.endsWith("_track_types")) {
                array[array.length - 1] = Playlist.TYPE_PLAYLIST;
            }
            else if (entry.endsWith("_track_files")) {
                array[array.length - 1] = url;
            }
            return array;
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            String[] getStringArray(int id);
        }
    }
}
