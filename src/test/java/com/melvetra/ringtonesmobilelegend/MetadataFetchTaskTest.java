/*
 * Tests MetadataFetchTask's static parse of a SHOUTcast status page, then the task end to end
 * against a loopback server. fetch() makes the AsyncTask's background work run inline and then
 * idles the main looper, so every callback has arrived when it returns. Callbacks are recorded in
 * order, as TrackMetadata objects or "url code" strings.
 */
package com.melvetra.ringtonesmobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SHOUTcast status page: its parser's rules and what the task reports. */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

    private HttpServer server;
    /** The status page the server sends; null sends audio without end. */
    private String page;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String fields(TrackMetadata m) {
        return Arrays.asList(m.currentListeners, m.streamStatus, m.peakListeners, m.maxListeners,
                m.uniqueListeners, m.bitrate, m.songTitle()).toString();
    }

    /** Runs the task on the stream URL and returns what its callback heard, in order. */
    private static List<Object> fetch(String url) {
        List<Object> heard = new ArrayList<>();
        // Robolectric's paused AsyncTask runs its background work on this executor; Runnable::run
        // makes it synchronous on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new MetadataFetchTask(new MetadataFetchTask.Callback() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                heard.add(metadata);
            }

            @Override
            public void onError(String errorUrl, int code) {
                heard.add(errorUrl + " " + code);
            }
        }).execute(url);
        ShadowLooper.idleMainLooper();
        return heard;
    }

    private String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send a chunked body of any length, including the
            // endless one.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (page != null) {
                    out.write(page.getBytes("UTF-8"));
                }
                else {
                    // Writes zero bytes until the client drops the connection, when the write
                    // fails and the handler ends.
                    while (true) {
                        out.write(new byte[1024]);
                    }
                }
            }
        });
        server.start();
        // The task echoes this URL back in onError, so tests compare against it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void parseReadsTheSevenFieldsOfTheBody() {
        // The title is everything after the sixth comma, so its own comma survives and &amp; is
        // decoded: "Hero, Villain &amp; Co" becomes "Hero, Villain & Co". The second page shows
        // that upper-case tags, BODY attributes, spaces around numbers, no closing tag and an
        // empty title are accepted.
        assertEquals("[12, 1, 40, 100, 9, 128, Hero, Villain & Co]", fields(MetadataFetchTask.parse(
                "<html><head></head><body>12,1,40,100,9,128,Hero, Villain &amp; Co</body></html>")));
        assertEquals("[3, 0, 4, 5, 6, 64, ]", fields(MetadataFetchTask.parse(
                "<HTML><BODY bgcolor=\"#fff\">\n 3 , 0,4,5,6,64,\n")));
    }

    @Test
    public void parseRefusesAnyOtherPage() {
        // Each of these is refused: null, no body tag, six fields only, a field that is not a
        // number, and an empty body.
        for (String html : new String[] {null, "12,1,40,100,9,128,Song", "<body>12,1,40,100,9,128</body>",
                "<body>12,on,40,100,9,128,Song</body>", "<body></body>"}) {
            assertNull(html, MetadataFetchTask.parse(html));
        }
    }

    @Test
    public void aPageThatIsNotAStatusPageReportsItsErrorThenEmpty() throws IOException {
        String url = serve();
        // A plain HTML page gives -1; an ICY error line and an endless audio body both give -3.
        // After each error the task reports the shared empty record, the very same instance.
        String[] pages = {"<html><body>Welcome</body></html>", "ICY 404 Resource Not Found", null};
        String[] codes = {" -1", " -3", " -3"};

        for (int i = 0; i < pages.length; i++) {
            page = pages[i];
            List<Object> heard = fetch(url);
            assertEquals(Arrays.asList(url + codes[i], TrackMetadata.empty()), heard);
            assertSame(TrackMetadata.empty(), heard.get(1));
        }
        // With the server gone the connection fails, which gives -2.
        stopServer();
        server = null;
        assertEquals(Arrays.asList(url + " -2", TrackMetadata.empty()), fetch(url));
    }
}
