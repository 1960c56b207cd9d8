package com.melvetra.ringtonesmobilelegend;

final class Audio300469Closure18 implements Runnable {
    final Audio300443 owner;
    final AudioItem item;

    Audio300469Closure18(Audio300443 audio, AudioItem audioItem) {

        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
