package com.melvetra.ringtonesmobilelegend;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Common base of the background tasks that gather what the track-info dialog shows.
 * Each task keeps its result in fields during doInBackground and reports it from
 * onPostExecute, on the main thread; a cancelled task reports nothing.
 *
 * @param <P> the task's input: a URL or an asset's file descriptor
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    /**
     * Reads the artist, album and year tags of the retriever's data source.
     *
     * @return the tags, or null when the source has none of them
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();

        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        if (TextUtils.isEmpty(info.year)) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

            // The date tag reads like 20080101T000000.000Z: keep its year.
            info.year = date != null && date.matches("\\d{4}.*") ? date.substring(0, 4) : null;
        }
        if (TextUtils.isEmpty(info.artist) && TextUtils.isEmpty(info.album)
                && TextUtils.isEmpty(info.year)) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
