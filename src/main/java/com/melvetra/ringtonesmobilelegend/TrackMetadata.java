package com.melvetra.ringtonesmobilelegend;

/**
 * The status of a SHOUTcast stream, as its 7.html status page reports it.
 */
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * @return the shared record that stands for "no status known"
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the title of the song being played, never null
     */
    String songTitle() {
        return songTitle;
    }
}
