package com.melvetra.ringtonesmobilelegend;

final class Audio300453$18
    implements Runnable
{

    Audio300453$18(Audio300453 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio300453.access$5100(audio);
        Audio300453.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio300453.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio300453 audio;
    final AudioItem item;
}
