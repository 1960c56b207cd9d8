/*
 * Background service that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast. Every status change is committed to private shared
 * preferences, so other components can poll it through the static readStatus helpers without
 * binding. A successful load or expand replaces a static playlist that callers read with
 * getCurrentPlaylist. A cancel request is caught in onStartCommand on the main thread, where it
 * sets a flag and marks any running file or expander job cancelled; the load and expand branches
 * check these after their work returns.
 */
package com.melvetra.ringtonesmobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio300461_PlaylistManager extends IntentService {

    /**
     * File job of the current load or save; volatile because onStartCommand and onDestroy reach it
     * from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile fileManager;
    /**
     * Expander job of the current expand request, kept so a cancel or onDestroy can stop it from
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives this service instance and is shared with every caller in the process;
     * replaced only on a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; setStatus keeps it and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set once a cancel request arrives; the load and expand branches test it after their work.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio300461_PlaylistManager() {
        super("Audio300461_PlaylistManager");
    }

    /**
     * May be null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise parses the stored enum name
     * with valueOf, which throws IllegalArgumentException for a name with no matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        "com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On teardown, a file job that is loading or saving is marked cancelled unless the status is
     * SAVING, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileManager != null) {
                if (fileManager.isLoading() || fileManager.isSaving()) {
                    fileManager.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Loads the file and returns a playlist only when the load succeeded and the file is fresh,
     * setting FRESH; otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND. A load
     * cancelled without failing sets no status here, leaving the caller to detect it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long age;
        long now;
        fileManager = new Playlist.PlaylistFile();
        if (fileManager != null) {
            try {
                // The clock is read before loading, so age is measured from when the request
                // began, not from when the read finished.
                now = System.currentTimeMillis();
                fileManager.load(this, filename);
                if (!fileManager.isCancelled() && !fileManager.hasFailed()) {
                    age = now - fileManager.timestamp;
                    // Example with the default one-day limit of 86,400,000 ms: a file stamped
                    // 90,000,000 ms before now is STALE; a timestamp in the future gives a
                    // negative age and is STALE too; a limit of 0 or less turns the check off.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileManager.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileManager.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the file is written and PLAYLIST_SAVED is broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // SAVING is set here as well because the expand branch calls this method directly, not
            // through the SAVE action.
            setStatus(PlaylistStatus.SAVING);
            fileManager = new Playlist.PlaylistFile(playlist);
            if (fileManager != null) {
                try {
                    fileManager.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the field, then writes the enum name under STATUS in the same preferences file
     * readStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so the caller must set the failure
     * status first; file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * EXPANDING counts as loading here, so a caller waiting for a load also waits out an expand.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoading = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING) {
            isLoading = true;
        } else if (playlistStatus == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    /**
     * EXPANDING counts as saving here too, since an expand may be followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSaving = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING) {
            isSaving = true;
        } else if (playlistStatus == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the name is checked, so pollers see activity even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the request carries no max age.
                long maxAgeMillis = intent.getLongExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancelled through this service or through the running file or expander job.
                    if (cancelled
                            || (fileManager != null && fileManager.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // A null playlist from a load that was not cancelled means loadPlaylist
                        // set STALE, NOT_FOUND or ERROR_LOADING; that status is sent along so
                        // receivers can tell the cases apart.
                        if (loadedPlaylist == null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intent2);
                        } else if (loadedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new one; the status
                            // stays FRESH as set by loadPlaylist.
                            currentPlaylist = loadedPlaylist;
                            intent2.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intent2);
                        }
                    }
                }
            } else if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.action.EXPAND".equals(action)) {
                // Rebuilds the current playlist with items read from four string-array resources
                // whose ids arrive as extras, each defaulting to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured first so error broadcasts can name the source playlist
                    // even when no new one is built.
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    int filesId = intent.getIntExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs both a non-empty file name and the flag; the flag
                    // alone is ignored.
                    boolean saveAfterExpanding = (fileName != null && !"".equals(fileName))
                            && (intent.getBooleanExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that arrived earlier skips the work entirely and reports
                    // CANCELLED_EXPANDING with the source playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // Version, author, description and comment of the source playlist
                                // are copied onto the expander before build.
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.comment = playlist.comment;
                                newPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over every other outcome; a null result counts as
                    // an error only when the service was not cancelled, because the early cancel
                    // branch has already reported it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent intent2 = new Intent();
                        intent2.setAction("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        if (newPlaylist != null) {
                            currentPlaylist = newPlaylist;
                            intent2.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(intent2);
                        }
                        // The save runs on the same worker thread straight after the broadcast, so
                        // the stored status moves from EXPANDED on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whichever playlist is current; a null playlist or missing name ends as
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME"));
            } else if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileManager != null) {
                    // The file job is flagged through its state field, the same way onDestroy does
                    // it.
                    fileManager.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // A cancel intent is still passed to super and queued, and onHandleIntent ignores it when
        // it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
