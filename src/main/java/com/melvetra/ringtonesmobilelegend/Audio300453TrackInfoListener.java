/*
 * Completes a track-info lookup for one audio item. The callback removes dialog 3 and clears the
 * activity's running task and pending item. It copies the item's title and description, plus the
 * lookup's artist, album and year, into the activity's trackInfo fields, resets the scroll
 * position to the top and then shows dialog 2.
 */
package com.melvetra.ringtonesmobilelegend;

final class Audio300453TrackInfoListener
    implements TrackInfoListener
{

    Audio300453TrackInfoListener(Audio300453 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }

    final Audio300453 audio;
    final AudioItem item;
}
