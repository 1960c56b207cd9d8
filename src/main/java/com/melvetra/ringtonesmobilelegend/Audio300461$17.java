package com.melvetra.ringtonesmobilelegend;

final class Audio300461$17
    implements TrackInfoListener
{

    Audio300461$17(Audio300461 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio300461.access$5100(audio);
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
        Audio300461.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio300461.access$5300(audio);
        audio.showDialog(2);
    }

    final Audio300461 audio;
    final AudioItem item;
}
