/*
 * Passes a metadata result for one audio item to its owning screen for display; on failure it only
 * records the url, and only for two error codes.
 */
package com.melvetra.ringtonesmobilelegend;

final class Audio300443MetadataCallback
        implements MetadataFetchTask.Callback {
    final Audio300443 owner;
    final AudioItem item;

    Audio300443MetadataCallback(Audio300443 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -3 and -1 store the failing url in the owner; every other code is dropped without
        // effect.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

}
