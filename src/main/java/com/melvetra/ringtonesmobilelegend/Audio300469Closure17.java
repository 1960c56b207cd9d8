package com.melvetra.ringtonesmobilelegend;

final class Audio300469Closure17 implements TrackInfoCallback {
    final Audio300469 owner;
    final AudioItem item;

    Audio300469Closure17(Audio300469 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio300469.access$5100(this.owner);
        this.owner.trackInfoTitle = item.title;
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
        Audio300469.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio300469.access$5300(owner);
        owner.showDialog(2);
    }
}
