package com.melvetra.ringtonesmobilelegend;

import android.widget.Toast;

final class Audio300453$19
    implements Runnable
{

    Audio300453$19(Audio300453 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio300453 audio;
}
