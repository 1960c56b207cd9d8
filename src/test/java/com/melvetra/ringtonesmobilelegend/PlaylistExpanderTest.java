/*
 * Builds one playlist from four entries (an asset, an empty entry and two remote playlist files)
 * and checks the flat track list the expander makes from them, one line per track with its type,
 * url and title. A loopback HTTP server on a free port answers any path ending in .pls with the
 * pls text and every other path with the m3u text.
 */
package com.melvetra.ringtonesmobilelegend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;

/**
 * How the expander turns a remote .m3u or .pls entry into tracks, served from a loopback server;
 * an entry with no file name gives none.
 */
public class PlaylistExpanderTest {

    @Test
    public void remoteListsBecomeTracksInTheirOrder() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Relative lines are expected to resolve against the list's own directory (one.mp3 becomes
        // /dir/one.mp3), while the absolute line stays as written. Comment lines and blank lines
        // give no track, and an #EXTINF length of -1 makes its entry a stream. Lines without a
        // title take the entry's title, M.
        String m3u = "#EXTM3U\n#EXTINF:12,First\none.mp3\n# comment\n\n" + base + "two.ogg\n"
                + "#EXTINF:-1,Radio\nradio.mp3\nlive\n";
        // The leading byte-order mark has to be skipped. Entries are expected in File number order
        // (File1 before File2), not in the order they appear, and Length1=-1 makes stream.mp3 a
        // stream.
        String pls = "\uFEFF[playlist]\nFile2=b.mp3\nTitle2=Bee\nFile1=stream.mp3\nLength1=-1\n"
                + "NumberOfEntries=2\n";
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".pls") ? pls : m3u).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Playlist playlist = new Playlist.PlaylistExpander("Audio300453/key", "name").addItems(
                    new String[] {"x.wav", "", base + "dir/list.m3u", base + "list.pls"},
                    new String[] {"X", "E", "M", "P"}, new String[] {"", "", "", ""},
                    new String[] {"asset", "playlist", "playlist", "playlist"}).build();

            StringBuilder tracks = new StringBuilder();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.itemAt(i);
                tracks.append(item.type).append(' ').append(item.url.replace(base, "/"))
                        .append(' ').append(item.title).append('\n');
            }
            // The empty entry E gives no track. The server base in each url is replaced by a slash
            // so the expectation does not depend on the port.
            assertEquals("asset x.wav X\n"
                    + "url /dir/one.mp3 First\n"
                    + "url /two.ogg M\n"
                    + "stream /dir/radio.mp3 Radio\n"
                    + "stream /dir/live M\n"
                    + "stream /stream.mp3 P\n"
                    + "url /b.mp3 Bee\n", tracks.toString());
        }
        finally {
            server.stop(0);
        }
    }
}
