/*
 * Reads the artist, album and year tags of a remote file in the background and gives the listener
 * the result on the main thread, or null when reading fails or finds no tags.
 */
package com.melvetra.ringtonesmobilelegend;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file and reports them to a {@link TrackInfoListener}.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;
    private TrackInfo info;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only the first URL is read; an empty header map selects the network data source
            // overload.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            info = null;
        } finally {
            release(retriever);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Runs after the background work has assigned info, including null on failure.
        listener.onTrackInfo(info);
    }
}
