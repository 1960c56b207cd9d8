/*
 * Runnable that removes the Audio300461 activity's dialog with id 3 and then shows a long toast
 * saying the track info could not be obtained.
 */
package com.melvetra.ringtonesmobilelegend;

import android.widget.Toast;

final class Audio300461TrackInfoFailure
    implements Runnable
{

    Audio300461TrackInfoFailure(Audio300461 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio300461 audio;
}
