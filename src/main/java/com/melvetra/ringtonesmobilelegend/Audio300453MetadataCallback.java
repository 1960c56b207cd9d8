/*
 * Receives the result of a metadata fetch for one audio item on behalf of an Audio300453 activity:
 * metadata goes to the activity's showTrackInfo together with the item, while error codes -1 and
 * -3 record the failing URL.
 */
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
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        switch (errorCode)
        {
        // Every other error code is ignored and leaves lastBadHtml unchanged.
        default:
            return;

        case -1: 
        case -3: 
            audio.lastBadHtml = url;
            break;
        }
    }

    final Audio300453 audio;
    final AudioItem item;
}
