/*
 * Fills the Audio300461 activity's track-info fields from one audio item alone, with no tag data.
 * It removes dialog 3, clears the task and pendingTrackInfoItem, takes the title and description
 * from the item, blanks every tag field, scrolls to the top and shows dialog 2.
 */
package com.melvetra.ringtonesmobilelegend;

final class Audio300461UntaggedTrackInfo
    implements Runnable
{

    Audio300461UntaggedTrackInfo(Audio300461 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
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

    final Audio300461 audio;
    final AudioItem item;
}
