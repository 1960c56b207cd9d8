/*
 * Fills the activity's track-info fields from one audio item alone, with no tag data. It removes
 * dialog 3, clears the task and pending item, takes the title and description from the item,
 * blanks artist, album, year and shoutcast, scrolls to the top and shows dialog 2.
 */
package com.melvetra.ringtonesmobilelegend;

final class Audio300453UntaggedTrackInfo
    implements Runnable
{

    Audio300453UntaggedTrackInfo(Audio300453 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio300453 audio;
    final AudioItem item;
}
