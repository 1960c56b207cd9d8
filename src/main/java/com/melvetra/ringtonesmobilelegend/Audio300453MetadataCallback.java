package com.melvetra.ringtonesmobilelegend;

final class Audio300453MetadataCallback
    implements MetadataFetchTask.Callback
{

    Audio300453MetadataCallback(Audio300453 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        switch (errorCode)
        {
        default:
            return;

        case -1: 
        case -3: 
            audio.lastBadHtml = message;
            break;
        }
    }

    final Audio300453 audio;
    final AudioItem item;
}
