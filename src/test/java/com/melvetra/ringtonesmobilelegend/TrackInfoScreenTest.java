/*
 * Checks the track info flow on each screen. Choosing the menu item shows a progress dialog, a
 * background task gathers the item's tags or stream status, and then an info dialog shows six
 * lines. The AsyncTask executor is replaced so background work only queues in jobs and runs when
 * settle drains it, which lets tests check the waiting state first. Sources are faked by kind:
 * shadow metadata for assets and URLs, and a page from a local HttpServer for live streams.
 * Dialogs are found by the ids the tests use, 3 for the wait and 2 for the info, including after
 * the activity is recreated.
 */
package com.melvetra.ringtonesmobilelegend;

import static com.melvetra.ringtonesmobilelegend.RingtoneScreenTest.choose;
import static com.melvetra.ringtonesmobilelegend.RingtoneScreenTest.openWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** "Track info" from each screen's context menu: the waiting dialog, then the info dialog. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio300443.class}, {Audio300453.class}, {Audio300461.class}});
    }

    private final TestHost host = new TestHost();
    private final Class<? extends Activity> screen;
    /** The info tasks' background work, run when the test says. */
    private final List<Runnable> jobs = new ArrayList<>();
    private HttpServer server;
    /**
     * Counts requests for the status page, so a test can show that a stream without one is fetched
     * only once.
     */
    private int fetches;

    public TrackInfoScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
        // From here on, each AsyncTask's background Runnable is added to jobs instead of being
        // run.
        ShadowPausedAsyncTask.overrideExecutor(jobs::add);
    }

    @After
    public void stopServer() {
        // RemoteArrays.url is static and set by the expandable-playlist test; clearing it keeps it
        // out of later tests.
        PlaylistManagerTest.RemoteArrays.url = null;
        if (server != null) {
            server.stop(0);
        }
    }

    /** A live stream whose server sends this page as its 7.html. */
    private AudioItem live(String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler; the stream path itself is not served.
        server.createContext("/7.html", exchange -> {
            fetches++;
            // The header length comes from the UTF-8 bytes, not from the string length, so it
            // matches what is written.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new AudioItem(AudioItem.TYPE_STREAM, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                "Live", "On air");
    }

    /** Every asset has these tags. */
    private static void tagAssets() {
        // Every file-descriptor source maps to the same key, "asset", so the three tags below
        // apply to any asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    /**
     * Running a job can post results that start more tasks. The loop therefore runs the queue in
     * order, idles the looper, and repeats until nothing is queued.
     */
    private void settle() {
        do {
            while (!jobs.isEmpty()) {
                jobs.remove(0).run();
            }
            ShadowLooper.idleMainLooper();
        } while (!jobs.isEmpty());
    }

    private static void askInfo(Activity activity, int row) {
        choose(activity, row, R.string.audio_context_menu_track_info);
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing right after the choice, before any job has run.
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
    }

    /** The info dialog's lines: title, artist, album, year, status, description ("-" when hidden). */
    private static List<String> info(Activity activity) {
        // The wait dialog must be gone by the time the info is read.
        assertNull("still waiting", Shadows.shadowOf(activity).getDialogById(3));
        Dialog dialog = Shadows.shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        List<String> lines = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden views read as "-", so a field left out is told apart from an empty one.
            lines.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
        }
        return lines;
    }

    /**
     * Builds the expected lines for the screen's own first track: the title from the
     * <screen>_track_titles array first, then the given tags, then the description from
     * <screen>_track_descriptions, both looked up by name.
     */
    private List<String> firstTrack(Activity activity, String... tags) {
        String name = screen.getSimpleName();
        List<String> lines = new ArrayList<>(Arrays.asList(tags));
        lines.add(0, activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(name + "_track_titles", "array", activity.getPackageName()))[0]);
        lines.add(activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(name + "_track_descriptions", "array", activity.getPackageName()))[0]);
        return lines;
    }

    @Test
    public void anAssetShowsItsTagsAfterTheWait() {
        tagAssets();
        Activity activity = host.open(screen);

        askInfo(activity, 0);
        settle();

        // For an asset, the status line is hidden, hence the "-" before the description.
        assertEquals(firstTrack(activity, "Artist", "Album", "2019", "-"), info(activity));
    }

    @Test
    public void aRemoteFileShowsItsTags() {
        String url = "http://127.0.0.1:9/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Artist");
        // No year tag is set, and the test expects this date to show as year 2008.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        Activity activity = openWith(host, screen, new AudioItem(AudioItem.TYPE_URL, url, "Remote", "Far away"));

        askInfo(activity, 0);
        settle();

        // Album and status are not set, so they read "-".
        assertEquals(Arrays.asList("Remote", "Far Artist", "-", "2008", "-", "Far away"), info(activity));
    }

    @Test
    public void aLiveStreamShowsItsStatusAndSong() throws IOException {
        Activity activity = openWith(host, screen,
                live("<html><body>12,1,40,100,9,128,Hero &amp; Villain</body></html>"));

        askInfo(activity, 0);
        settle();

        assertEquals(Arrays.asList("Live\n\nHero & Villain", "-", "-", "-", "Status: online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps", "On air"), info(activity));
    }

    @Test
    public void aStreamWithoutStatusPageIsRememberedAndNotFetchedAgain() throws IOException {
        // This page has no status fields, so neither a status line nor a song appears.
        Activity activity = openWith(host, screen, live("<html><body>It works!</body></html>"));
        List<String> plain = Arrays.asList("Live", "-", "-", "-", "-", "On air");

        askInfo(activity, 0);
        settle();
        assertEquals(plain, info(activity));
        // The info dialog is dismissed so the second request starts from a closed dialog.
        ShadowDialog.getLatestDialog().dismiss();

        choose(activity, 0, R.string.audio_context_menu_track_info);
        // The second request queues no job, and fetches stays at 1, so the missing status page was
        // remembered.
        assertTrue(jobs.isEmpty());
        settle();
        assertEquals(plain, info(activity));
        assertEquals(1, fetches);
    }

    @Test
    public void cancellingTheWaitCancelsTheTask() {
        Activity activity = host.open(screen);
        askInfo(activity, 0);

        // Cancelling the wait must cancel the task: after settle has run the jobs, neither dialog
        // may exist.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        settle();

        assertNull(Shadows.shadowOf(activity).getDialogById(3));
        assertNull(Shadows.shadowOf(activity).getDialogById(2));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsInfoWithoutTags() {
        tagAssets();
        Activity activity = openWith(host, screen, new AudioItem(AudioItem.TYPE_ASSET, "missing.wav", "Lost", "Gone"));

        choose(activity, 0, R.string.audio_context_menu_track_info);
        settle();

        assertEquals(Arrays.asList("Lost", "-", "-", "-", "-", "Gone"), info(activity));
    }

    @Test
    public void noPendingItemClosesTheWaitWithAMessage() {
        Activity activity = host.open(screen);

        // Showing the wait directly, with no item chosen, makes the screen close it with a toast
        // instead of starting a task.
        activity.showDialog(3);
        ShadowLooper.idleMainLooper();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(activity).getDialogById(3));
    }

    /** Robolectric's showDialog keeps its own dialogs, which a recreated activity does not get back:
     *  the test shows them again as the system does, through onCreateDialog and onPrepareDialog. */
    @Test
    public void theDialogsSurviveARotation() {
        tagAssets();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        host.deliver();

        askInfo(controller.get(), 0);
        // After recreation, the test shows dialog 3 again, then runs the jobs queued before it;
        // the info must appear on the new activity.
        controller.recreate();
        host.deliver();
        controller.get().showDialog(3);
        settle();
        Activity activity = controller.get();
        List<String> shown = firstTrack(activity, "Artist", "Album", "2019", "-");
        assertEquals(shown, info(activity));

        controller.recreate();
        host.deliver();
        activity = controller.get();
        // On the second recreation only the info dialog is shown again, and with no task it must
        // come back with the same lines.
        activity.showDialog(2);
        assertEquals(shown, info(activity));
    }

    /** In an expandable playlist (its last track a remote .m3u) the wait is shown again after a
     *  rotation before the screen has its playlist back. */
    @Test
    @Config(shadows = PlaylistManagerTest.RemoteArrays.class)
    public void theWaitSurvivesARotationBeforeTheExpandedPlaylistReloads() throws IOException {
        // The RemoteArrays shadow makes the playlist end with the served .m3u URL, whose six-byte
        // body "a.mp3\n" lists one entry.
        tagAssets();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("a.mp3\n".getBytes("UTF-8"));
            }
        });
        server.start();
        PlaylistManagerTest.RemoteArrays.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        host.deliver();

        askInfo(controller.get(), 0);
        controller.recreate();
        // Dialog 3 is shown before deliver, so the wait comes back before the screen has its
        // expanded playlist again.
        controller.get().showDialog(3);
        host.deliver();
        settle();

        assertEquals(firstTrack(controller.get(), "Artist", "Album", "2019", "-"), info(controller.get()));
    }
}
