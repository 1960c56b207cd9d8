/*
 * Receives a track info lookup result for one audio item and copies it into the owner's track info
 * fields. It then closes dialog 3 and opens dialog 2 to display those fields.
 */
package com.melvetra.ringtonesmobilelegend;

final class Audio300443TrackInfoListener implements TrackInfoListener {
    final Audio300443 owner;
    final AudioItem item;

    Audio300443TrackInfoListener(Audio300443 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset is reset so each new item's info opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
