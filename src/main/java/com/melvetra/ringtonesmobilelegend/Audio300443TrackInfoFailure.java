/*
 * Runnable that closes the owner's dialog with id 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.melvetra.ringtonesmobilelegend;

import android.widget.Toast;

final class Audio300443TrackInfoFailure implements Runnable {
    final Audio300443 owner;

    Audio300443TrackInfoFailure(Audio300443 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
