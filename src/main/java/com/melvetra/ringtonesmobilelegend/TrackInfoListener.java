package com.melvetra.ringtonesmobilelegend;

/**
 * Receives the tags read by an {@link AssetInfoTask} or a {@link StreamInfoTask}.
 */
interface TrackInfoListener {

    /**
     * @param info the track's tags, or null when it has none or they could not be read
     */
    void onTrackInfo(TrackInfo info);
}
