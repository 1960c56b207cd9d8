/*
 * Reads the tags of one asset track in the background and hands them to the listener:
 * doInBackground points a MediaMetadataRetriever at the asset's byte range and stores the result
 * in info, and onPostExecute later passes info on.
 */
package com.melvetra.ringtonesmobilelegend;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track and reports them to a {@link TrackInfoListener}.
 * The task closes the asset's file descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;
    private TrackInfo info;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length are needed because an asset descriptor can cover only a slice
            // of a larger file, so the retriever must read just that range.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            info = readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read leaves info null, and the listener then receives that null.
            info = null;
        } finally {
            // Cleanup runs whether or not reading succeeded; the descriptor is closed here, so a
            // caller must not use it again after starting the task.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        listener.onTrackInfo(info);
    }
}
