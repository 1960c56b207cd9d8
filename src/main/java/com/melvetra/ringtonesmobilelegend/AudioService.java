/*
 * Plays a Playlist's tracks through a single MediaPlayer and reports each change by broadcast.
 * Requests arrive as startService intents handled in onStartCommand. play and playTrack load a
 * track asynchronously, onPrepared starts it, and onCompletion advances the playlist or stops. The
 * state is kept in state and copied into playlist.playbackState by setState, which also broadcasts
 * STATE_CHANGED and starts or stops the once-a-second position broadcasts. Bound screens call the
 * getters through ServiceBinder, and setAutoPlay must come before setPlaylist for a pending play
 * to start.
 */
package com.melvetra.ringtonesmobilelegend;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind to it to read its state,
 * send it play, pause, stop, previous and next requests with startService, and follow it through
 * its broadcasts (state, position, now-playing text, track change, error).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The state of the player.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.melvetra.ringtonesmobilelegend.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.melvetra.ringtonesmobilelegend.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.melvetra.ringtonesmobilelegend.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.melvetra.ringtonesmobilelegend.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.melvetra.ringtonesmobilelegend.audio.action.NEXT";
    private static final String BROADCAST = "com.melvetra.ringtonesmobilelegend.broadcast.";
    private static final String EXTRA = "com.melvetra.ringtonesmobilelegend.extra.";
    private static final String PREFERENCES = "com.melvetra.ringtonesmobilelegend.AudioActivity";
    /**
     * While playing, POSITION_CHANGED is broadcast once per interval.
     */
    private static final long POSITION_INTERVAL_MS = 1000;

    /**
     * The track played when a play request names no valid track and the playlist has no
     * current track.
     */
    public int startIndex;

    private Playlist playlist;
    /**
     * Kept after a stop, so currentTitle can still show it; hasTrack therefore also checks the
     * state.
     */
    private AudioItem item;
    /**
     * Null when nothing is loaded. Each place that sets Playing or Paused has a live player, and
     * each release is followed by a non-playing state, so code that checks for Playing or Paused
     * can use player without a null check.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /**
     * Set by fail and cleared by playTrack; while set, it replaces the title in currentTitle.
     */
    private String errorMessage;

    /**
     * Bound to the main looper, so position updates and state reads happen on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            // The loop ends itself once the state leaves Playing, even if nothing removes it.
            if (state == PlaybackState.Playing) {
                sendPosition(currentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, which play treats as "resume" when paused.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            // A pause is ignored unless the track is actually playing, for example while it is
            // still preparing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // When there is no previous track, the current one restarts from the start; seekTo
                // does nothing unless a track is playing or paused.
                if (playlist.previous())
                    playTrack(playlist.currentIndex());
                else
                    seekTo(0);
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // When the playlist has no next track, a manual next stops playback.
                if (playlist.advance(Playlist.AdvanceReason.MANUAL))
                    playTrack(playlist.currentIndex());
                else
                    stop();
            }
        }
        // The service is not restarted with a null intent after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // The state is set directly instead of through setState, so no state broadcast goes out on
        // destroy.
        state = PlaybackState.Stopped;

        if (playlist != null)
            playlist.playbackState = state;

        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from any player other than the current one.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // The playlist decides through advance whether another track follows; otherwise the
            // service stops.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
                playTrack(playlist.currentIndex());
            else
                stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    public PlaybackState playbackState() {
        return state;
    }

    public Playlist currentPlaylist() {
        return playlist;
    }

    /**
     * Makes the given playlist the current one. The player keeps its track; when auto play was
     * requested, the playlist's current track (or startIndex) starts playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The old playlist is marked Stopped so it does not keep showing this player's state.
        if (playlist != null && playlist != newPlaylist)
            playlist.playbackState = PlaybackState.Stopped;

        playlist = newPlaylist;

        if (playlist != null) {
            // The new playlist takes the current state, even though the loaded track may have come
            // from the old playlist.
            playlist.playbackState = state;

            if (autoPlay) {
                // Cleared first, so a pending auto play fires only once.
                autoPlay = false;
                play(playlist.currentIndex());
            }
        }
    }

    /**
     * Requests (or cancels) playback on the next call of setPlaylist.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * @return The playback position in ms, or -1 when no track is loaded.
     */
    public int currentPosition() {
        // Safe to touch player here, since a player always exists in these two states.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
            return player.getCurrentPosition();
        return -1;
    }

    /**
     * @return The track length in ms, or -1 when unknown.
     */
    public int duration() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
            return player.getDuration();
        return -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return item != null && item.streamInfo.isLive();
    }

    public boolean hasTrack() {
        return item != null && state != PlaybackState.Stopped;
    }

    /**
     * @return The title of the current track, the error message after a failure, or "".
     */
    public String currentTitle() {
        if (errorMessage != null)
            return errorMessage;
        return item != null && item.title != null ? item.title : "";
    }

    public AudioItem currentItem() {
        return item;
    }

    public void seekTo(int ms) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String previousAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    public Playlist.ShuffleMode shuffleMode() {
        if (playlist != null)
            return playlist.shuffleMode;
        // Without a playlist, the saved preference is used; a stored name that is not a constant
        // of the enum makes valueOf throw IllegalArgumentException.
        return Playlist.ShuffleMode.valueOf(getPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    public Playlist.RepeatMode repeatMode() {
        if (playlist != null)
            return playlist.repeatMode;
        return Playlist.RepeatMode.valueOf(getPreferences().getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new mode is dropped; nothing is saved to the preferences here.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Plays the track at the given index; -1 while paused resumes. A request for the loaded
     * track resumes it when paused and leaves it alone when playing.
     */
    private void play(int index) {
        // A resume needs no playlist: -1 while paused simply restarts the paused player.
        if (index == -1 && state == PlaybackState.Paused) {
            resume();
            return;
        }
        if (playlist == null)
            return;

        // The index falls back in order: the requested one, then the playlist's current one, then
        // startIndex; if none is valid, the request is dropped.
        if (!playlist.isValidIndex(index))
            index = playlist.currentIndex();
        if (!playlist.isValidIndex(index))
            index = startIndex;
        if (!playlist.isValidIndex(index))
            return;

        // When the same track is already loaded (preparing, playing or paused), only the current
        // index moves: a preparing track keeps preparing, a paused one resumes and a playing one
        // is left alone.
        if (state != PlaybackState.Stopped && playlist.itemAt(index).isSameTrack(item)) {
            playlist.setCurrentIndex(index);

            if (state == PlaybackState.Paused)
                resume();
        }
        else {
            playTrack(index);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void playTrack(int index) {
        AudioItem next = playlist.itemAt(index);

        if (next == null)
            return;

        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one exists at a time.
        releasePlayer();

        // Computed before item is replaced: TRACK_CHANGED goes out only when the URL or title
        // differ, so replaying the same track does not send it.
        boolean changed = !next.isSameTrack(item);
        item = next;
        errorMessage = null;

        if (changed)
            sendBroadcast(newBroadcast("TRACK_CHANGED"));

        setState(PlaybackState.Preparing);

        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", currentTitle());
        sendBroadcast(text);

        try {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);

            if (next.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "tones" and url "a.mp3" give "tones/a.mp3"; a null or empty
                // folder gives "a.mp3".
                String path = folder == null || folder.length() == 0 ? next.url
                        : folder + "/" + next.url;
                AssetFileDescriptor fd = getAssets().openFd(path);

                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                }
                finally {
                    // MediaPlayer leaves the descriptor to the caller, and it may be closed as
                    // soon as setDataSource returns.
                    fd.close();
                }
            }
            else {
                player.setDataSource(next.url);
            }
            // Returns at once; onPrepared or onError follows later, and until then the state stays
            // Preparing.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Any failure to open or set the source ends in fail, which stops the service.
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends only the started part; while screens remain bound, the service keeps
        // running.
        stopSelf();
    }

    /**
     * Stops after a failure and broadcasts the error (after the state, so that the screens
     * keep showing the message).
     */
    private void fail() {
        releasePlayer();
        // Example: a track titled "Rain" gives "Unable to play Rain"; a missing or empty title
        // gives the generic text.
        errorMessage = item != null && item.title != null && item.title.length() > 0
                ? "Unable to play " + item.title : "Unable to play the track";
        setState(PlaybackState.Stopped);

        Intent error = newBroadcast("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        sendBroadcast(error);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null)
            playlist.playbackState = newState;

        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // Sent as an ordinal, so receivers must read it with the same constant order of
        // PlayerType.
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        sendBroadcast(intent);

        // Any pending update is removed first, so at most one position loop runs, and none runs in
        // any state other than Playing.
        handler.removeCallbacks(positionUpdater);

        if (newState == PlaybackState.Playing)
            handler.post(positionUpdater);
    }

    private void sendPosition(int ms) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", ms);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        return intent;
    }
}
