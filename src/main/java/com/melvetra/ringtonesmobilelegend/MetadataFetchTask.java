package com.melvetra.ringtonesmobilelegend;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast status page (7.html) of a live stream and reports the stream's status.
 */
class MetadataFetchTask extends TrackInfoTask<String> {

    /**
     * Receives the result of a MetadataFetchTask, on the main thread. When the page cannot be
     * read or is not a status page, onError comes first and onMetadata then gets
     * {@link TrackMetadata#empty()}.
     */
    interface Callback {
        void onMetadata(TrackMetadata metadata);

        /**
         * @param url the stream's URL
         * @param code -1: the page's body is not a status line; -3: the page is not HTML;
         *             -2: the page could not be fetched
         */
        void onError(String url, int code);
    }

    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PAGE_BYTES = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|\\z)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Callback callback;
    private String url;
    private int errorCode;
    private TrackMetadata metadata = TrackMetadata.empty();

    MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        url = urls[0];
        try {
            String html = fetchStatusPage(url);
            TrackMetadata parsed = parse(html);

            if (parsed != null) {
                metadata = parsed;
            }
            else {
                errorCode = BODY.matcher(html).find() ? -1 : -3;
            }
        } catch (IOException e) {
            errorCode = -2;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onMetadata(metadata);
    }

    /**
     * Parses a SHOUTcast v1 status page, whose body is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     *
     * @return the stream's status, or null when the page is not such a page
     */
    @SuppressWarnings("deprecation")
    static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html != null ? html : "");

        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);

        if (fields.length != 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        URLConnection connection = page.openConnection();

        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP stream: " + streamUrl);
        }
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;

                // A server that ignores the path sends its audio stream: read no more than a page.
                while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
        } finally {
            ((HttpURLConnection) connection).disconnect();
        }
    }
}
