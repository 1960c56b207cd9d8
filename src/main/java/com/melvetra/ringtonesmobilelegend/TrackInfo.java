package com.melvetra.ringtonesmobilelegend;

/**
 * The tags of an audio file; a field is null when the file lacks that tag.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
