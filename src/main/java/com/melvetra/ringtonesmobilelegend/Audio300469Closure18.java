package com.melvetra.ringtonesmobilelegend;

final class Audio300469Closure18 implements Runnable {
    final Audio300469 owner;
    final AudioItem item;

    Audio300469Closure18(Audio300469 audio, AudioItem audioItem) {

        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio300469.access$5100(owner);
        Audio300469.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio300469.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
