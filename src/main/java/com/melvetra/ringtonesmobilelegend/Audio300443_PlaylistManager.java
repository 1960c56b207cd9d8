/*
 * Loads, expands and saves a playlist, one intent at a time, on the IntentService worker thread.
 * The result is kept in the static currentPlaylist, so an expand or save works on whatever the
 * last successful load or expand produced. Every step writes its status to a private shared
 * preference that other components read through readStatus and its helpers. Each outcome is sent
 * as a broadcast. A cancel is acted on in onStartCommand on the main thread, because its queued
 * intent would only run after the current work; the volatile fields carry that signal between the
 * two threads.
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

public class Audio300443_PlaylistManager extends IntentService {
	// Intent "action" strings
	public static final String ACTION_LOAD_PLAYLIST =
			"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST =
			"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_LOAD_OR_EXPAND = 
			"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST =
			"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.action.EXPAND";
	// Intent "extra" strings
	public static final String EXTRA_AGE = 
			"com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = 
			"com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ITEM_NAMES_RES_ID = 
			"com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ITEM_TITLES_RES_ID = 
			"com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_ITEM_DESCRIPTIONS_RES_ID = 
			"com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
			"com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.PLAYLIST_ID";
	// Broadcasts that we send.
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR =
			"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static so it outlives this service instance, which the system destroys once its queue is
	 * empty; load and expand replace it only on success, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set for both loading and saving so that onStartCommand and onDestroy, on the main thread,
	 * can mark the running file operation cancelled.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel and never cleared, so once it is true every later intent handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status written; broadcastError and the not-loaded broadcast send
	 * its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio300443_PlaylistManager() {
		super("Audio300443_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the "STATUS" shared preference written by the service
	 * and returns it as a PlaylistStatus; UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored string is always an enum name written by setStatus, so valueOf maps it
			// back to the same constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * True from the moment a load or expand begins until its outcome status replaces LOADING or
	 * EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so the broadcasts that follow report the new status; commit()
		// writes synchronously, so a receiver calling readStatus after a broadcast already sees
		// the new value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded without cancellation or failure and is young
	 * enough. Otherwise it returns null and leaves STALE, ERROR_LOADING or NOT_FOUND as the
	 * status. A cancelled load leaves the status at LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field rather than a local so that a cancel arriving mid-load can reach it.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Do a sanity check on the age value.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} 
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or an empty file name skips the save and falls through to ERROR_SAVING
		// and an error broadcast, the same as an IOException.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast on success.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio300443_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Receivers learn which failure occurred from the status extra; the file name and playlist id
     * are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio300443_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio300443_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio300443_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// Only an expander that has not finished is cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is written before the file name is validated, so an empty name moves
				// from LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio300443_PlaylistManager.EXTRA_FILENAME);
				// Default maximum age: one day.
				final long maxAge = intent.getLongExtra(Audio300443_PlaylistManager.EXTRA_AGE, 
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else {
					Playlist result = loadPlaylist(filename, maxAge);
					// Checked before the result, because a cancelled load returns null just as a
					// failed one does; this way it reports CANCELLED_LOADING rather than
					// NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = result;
							broadcast.putExtra(Audio300443_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// The playlist was not loaded; the status tells why.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// For example, a file older than the max age arrives here with STALE, and
						// a missing file with NOT_FOUND.
						broadcast.putExtra(Audio300443_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast.putExtra(Audio300443_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand; the local copy keeps
				// this run on one playlist even if the static field changes.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int namesResourceId = intent.getIntExtra(
							Audio300443_PlaylistManager.EXTRA_PLAYLIST_ITEM_NAMES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(
							Audio300443_PlaylistManager.EXTRA_PLAYLIST_ITEM_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(
							Audio300443_PlaylistManager.EXTRA_PLAYLIST_ITEM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(
							Audio300443_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio300443_PlaylistManager.EXTRA_FILENAME);
					// The expanded playlist is saved only when a non-empty file name is given and
					// the flag is set.
					boolean saveAfterExpanding = (filename != null && !"".equals(filename))
							&& intent.getBooleanExtra(Audio300443_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that came before this intent was handled skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} 
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] itemNames = resources.getStringArray(namesResourceId);
								String[] itemTitles = resources.getStringArray(titlesResourceId);
								String[] itemDescriptions = resources.getStringArray(descriptionsResourceId);
								String[] itemTrackTypes = resources.getStringArray(trackTypesResourceId);
								// The expander is built from only the id and name, so the
								// remaining metadata is copied over from the loaded playlist.
								expander.version = playlist.version;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.comment = playlist.comment;
								expanded = expander.addItems(itemNames, itemTitles, itemDescriptions, itemTrackTypes).build();
							}
						}
					}
					// A cancel during building wins over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// Broadcast a successful playlist expansion.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers of the expanded broadcast
							// read the expanded playlist.
							currentPlaylist = expanded;
							broadcast.putExtra(Audio300443_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// The save runs within this same intent, so the status moves on from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no playlist loaded, the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio300443_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at the moment this intent is handled.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST_LOAD_OR_EXPAND.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as startService delivers the intent, before it is
		// queued, so a cancel can reach work already running on the worker thread.
		String action = intent != null ? intent.getAction() : null;
		if (action != null && ACTION_CANCEL_PLAYLIST_LOAD_OR_EXPAND.equals(action)) {
			cancelled = true; // Set right away; the queued intent would only be handled after the running work.
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id asks the service to stop regardless of other queued
			// starts, which also leads to onDestroy.
			stopSelf();
		}
		// The cancel intent is still queued, and it does nothing when onHandleIntent reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
}
