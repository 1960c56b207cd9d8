/*
 * Runnable that removes the activity's dialog with id 3 and then shows a long toast saying the
 * track info could not be obtained.
 */
package com.melvetra.ringtonesmobilelegend;

import android.widget.Toast;

final class Audio300453TrackInfoFailure
    implements Runnable
{

    Audio300453TrackInfoFailure(Audio300453 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio300453 audio;
}
