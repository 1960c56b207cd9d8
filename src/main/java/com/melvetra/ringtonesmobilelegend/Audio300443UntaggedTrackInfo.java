/*
 * Runnable that shows track info without any tag lookup: it clears the owner's info task and
 * pending item, fills title and description from the item, blanks the rest, and swaps dialog 3 for
 * dialog 2.
 */
package com.melvetra.ringtonesmobilelegend;

final class Audio300443UntaggedTrackInfo implements Runnable {
    final Audio300443 owner;
    final AudioItem item;

    Audio300443UntaggedTrackInfo(Audio300443 audio, AudioItem audioItem) {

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
