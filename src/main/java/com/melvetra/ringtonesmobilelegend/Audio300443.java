/*
 * Runs one audio playlist screen: it gets a Playlist either straight from resource arrays or from
 * a playlist manager service, shows it in a RecyclerView through PlaylistAdapter, and drives
 * playback by handing the playlist to a bound AudioService and sending it play, pause, stop, next
 * and previous intents. Service events come back through broadcast receivers that are registered
 * in onStart and unregistered in onStop; they update the title line, seek bar, play/pause buttons
 * and blinking time label. Long-press menu entries set a track as ringtone, notification or alarm
 * sound after the write-settings and storage permission checks, share it, manage cached downloads
 * or fetch track details into a dialog.
 */
package com.melvetra.ringtonesmobilelegend;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio300443 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Name of the playlist file handed to the playlist manager service in every LOAD, EXPAND and
	 * SAVE intent sent from this class.
	 */
	private static final String FILENAME = "Audio300443_playlist.json";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
	 * dialog, its text and scroll offset, the status line and the refresh-action flags survive
	 * recreation.
	 */
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Returned by eventName; callers discard the result.
	 */
	private static final String AUDIO_EVENT_TAG = "audio_event";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * deferred ringtone request. It must stay apart from codes 1 to 3, which are the storage
	 * permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means no theme colour chosen yet; onCreate then takes ThemeColors' default. The index is
	 * only used to name a colour in the fallback share text.
	 */
	int themeColorIndex = -1;
	/**
	 * Scroll offset of the track-info dialog's ScrollView; saved on recreation while the dialog is
	 * open, reapplied in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Policy consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentPolicy parentChecker = new AndromoActivity.ParentPolicy();
	private static boolean initialized = true;
	/**
	 * True while the track-info dialog (id 2) is open; its OK and cancel handlers clear it. It
	 * decides whether onPrepareDialog fills the dialog and makes onCreate ask for a playlist load
	 * with a zero age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Request to play track 0 once both the service and the playlist are ready; whichever of
	 * onServiceConnected or setupAdapter acts on it clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * serviceBinding is set before each bindService call so onStart does not bind a second time
	 * while a connection is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the resource track list must be expanded by the playlist manager; it picks the
	 * load path in onCreate, triggers a save in onStop and a reload or re-expand in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers that the refresh progress should appear once the refresh menu item exists;
	 * showRefreshAction sets it when refreshItem is still null and onCreateOptionsMenu acts on it.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps the refresh item; removed otherwise.
	 */
	private boolean needRefreshAction;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * The trackInfo fields hold the text of the track-info dialog. applyTrackInfo fills them,
	 * onSaveInstanceState keeps them, and onPrepareDialog hides any section whose field is null or
	 * empty.
	 */
	String trackInfoTitle;
	/**
	 * Last text passed to setTitle, saved so recreation restores the status line; the receiver
	 * compares it with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private View infoView;
	/**
	 * Item whose details the progress dialog (id 3) is fetching; saved as a Parcelable so the
	 * fetch can be restarted after recreation. Cleared by showTrackInfo, by cancelling the dialog
	 * and on failure.
	 */
	AudioItem pendingItem;
	/**
	 * Running track-info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URL that isNewHtml compares against: a live item whose URL equals it skips the
	 * metadata fetch and gets empty metadata. Being volatile, a write on one thread is seen by
	 * reads on another.
	 */
	volatile String lastBadHtml;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Playlist currentPlaylist;
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheStore cacheStore;
	/**
	 * One toast reused by showMessage, so a new message replaces the text of the previous one
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	String trackInfoAlbum;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and list position held across permission
	 * prompts; -1 means none. Each prompt path resets both when it completes, is declined or is
	 * cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	String trackInfoArtist;
	/**
	 * Starting tint, kept only when applyTheme finds no toolbar theme and receives no swatch.
	 */
	private int themeTint = -536870913;
	private int iconTint = -536870913;
	/**
	 * These flags gate both the context-menu entries and their handlers; the ringtone entry
	 * additionally needs telephony.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	/**
	 * When true the share item is forced to always show as an action with its icon; when false it
	 * is removed from the menu.
	 */
	private boolean showShareOption = true;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Toggled on each blink tick to alternate the current-time label between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during activity construction, so runnables posted to it run on the thread that owns
	 * the activity, where view and dialog calls belong.
	 */
	private final Handler handler = new Handler();
	String trackInfoDescription;
	/**
	 * Each tick shows or hides the current-time label according to blinkVisible, then flips it:
	 * starting from false the first tick hides the label and the second shows it. startBlink runs
	 * it while paused; stopBlink ends it and forces the label visible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Display rotation read in onCreate; stays -1 if no default display is returned.
	 */
	private int rotation = -1;
	/**
	 * Connection to AudioService, used by onStart and playTrack. On connect it adopts or hands
	 * over the playlist, syncs controls and indicators, and starts blinking if playback is paused.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and the running AudioService is read through its
			// service field.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Reconciles the two playlists: a non-empty service playlist that matches ours
			// replaces our instance, so screen and service share one object and its current index;
			// an empty or missing one is replaced by ours. A non-empty service playlist that does
			// not match is left alone.
			if (currentPlaylist != null && audioService != null) {
				Playlist audioPlaylist = audioService.currentPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (currentPlaylist.matches(audioPlaylist)) {
						// Use the service's instance of an identical playlist
						currentPlaylist = audioPlaylist;
						// The same startIndex and autoplay reset goes with every playlist handover
						// in this class.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Auto play the first track if it was requested
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Repaints shuffle and repeat icons now that the service is known; the mode getters
			// only consult the service when preferences are unavailable.
			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service; on connect it asks the service to load the named cache
	 * file, and on disconnect it clears cacheBound and cacheStore.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;
			audioCacheService.requestCache("Audio300443_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStore = null;
		}
	};
	/**
	 * Once-a-second refresh of the seek bar and time label. It reschedules itself only while the
	 * service reports playing, so the loop ends by itself on pause or stop and updateSeekBar must
	 * start it again. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.currentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. With a title it appends the non-empty artist, album and
	 * year in parentheses, then the URL when hasUrl holds; without a title it uses the bare URL,
	 * or an empty string. Example: title "Song", artist "Ann", no album, year "1999", URL "u"
	 * gives "Song (Ann, 1999) u". A null item yields empty item text. The result is always wrapped
	 * by the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String itemText = "";
		if (item != null) {
			itemText = item.title;
			if (itemText == null || itemText.length() <= 0) {
				if (item.url != null && item.url.length() > 0) {
					itemText = item.url;
				} else {
					itemText = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only the present fields are joined, with ", " between them, so there is never a
				// leading or doubled comma.
				if (hasArtist || hasAlbum || hasYear) {
					itemText += " (";
					if (hasArtist) {
						itemText += artist;
						if (hasAlbum) {
							itemText += ", " + album;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasAlbum) {
						itemText += album;
						if (hasYear) {
							itemText += ", " + year;
						}
					} else  if (hasYear) {
						itemText += year;
					}
					itemText += ")";
				}
				// The URL follows after one space, or alone when no text came before it.
				if (item.hasUrl()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.url;
				}
			}
		}

		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Stores the request first, because the permission answers arrive later in callbacks that read
	 * only the pending fields. Without storage permission it shows the rationale dialog or asks
	 * directly and returns; with it, codes 1, 2 and 3 map to ringtone, notification and alarm, any
	 * other code does nothing, and the pending fields are cleared.
	 */
	private void requestSetRingtone(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored code, so the answer reaches
										// onRequestPermissionsResult under the same 1 to 3 value
										// that chose the sound type.
										ActivityCompat.requestPermissions(Audio300443.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// The outcome is handled in onRequestPermissionsResult, which also clears the pending
			// fields.
			return;
		}
		switch (requestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the age limit
	 * through unchanged. onCreate passes 0 when track info is open or being fetched and one day
	 * otherwise; onRestart passes one day.
	 */
	private void sendPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.action.LOAD", null, this, Audio300443_PlaylistManager.class);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Static and taking the activity so the background cache task can call it. It returns false
	 * without a cache service or for a null or empty URI, otherwise whether a file exists at the
	 * cache service's path for that URI.
	 */
	static private boolean isFileCached(Audio300443 activity, String uri) {
		if (activity.audioCacheService == null
				|| uri == null
				|| uri.length() <= 0) {
			return false;
		}

		File file = new File(activity.audioCacheService.getItemPath(uri));

		return file.exists();
	}

	private static String eventName() {
		return AUDIO_EVENT_TAG;
	}

	/**
	 * A null URL counts as not new, so a live item without a URL shows empty metadata instead of
	 * starting a fetch.
	 */
	private boolean isNewHtml(String url) {
		return url != null
				&& !url.equals(lastBadHtml);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 * The result hides the ringtone menu entry and blocks setting a ringtone on such devices.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 the permission is granted at install time, so true; from API 23 the system's
	 * per-app write-settings switch decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Always shows the explanation dialog. OK opens the system write-settings screen for this
	 * app's package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes requestSetRingtone
	 * with the stored code and position if the permission was granted; cancel or dismiss clears
	 * them.
	 */
	private void requestWriteSettings(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.melvetra.ringtonesmobilelegend"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	/**
	 * Brings the cache service's per-URL records in line with the playlist and player on a
	 * background thread and reports whether anything was written; onPostExecute then redraws the
	 * list. doInBackground reads activity without a null check, so that field must be set before
	 * execute.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio300443 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.currentPlaylist != null
					&& activity.audioCacheService != null) {
				// Connectivity is read once per run and applied to every item.
				boolean online = NetworkUtils.isConnected();
				boolean wifi = NetworkUtils.isWifi();
				if (activity.audioService != null) {
					// When the service plays another playlist, the empty item makes current false
					// for every row, so no row is treated as the playing one.
					boolean samePlaylist = activity.currentPlaylist.matches(activity.audioService.currentPlaylist());
					// Use an empty item as the current item if the playlists do NOT match
					AudioItem currentItem = samePlaylist ?
							activity.audioService.currentItem() :
							AudioItem.empty();
					int size = activity.currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.currentPlaylist.itemAt(i);
						if (item != null) {
							String url = item.url;
							boolean current = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// Clean up files that aren't supposed to still exist
								if (cacheItem.complete) {
									// Complete records are unmarked when the device is offline,
									// even if the file exists, and also when the file is missing.
									if (!online || !Audio300443.isFileCached(activity, url)) {
										activity.audioCacheService.setItemComplete(url, false);
										changed = true;
									}
								}
								// Start blocked downloads and fix status
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads are started only on Wi-Fi, and never for items
								// that are not downloadable or are live streams.
								if (wifi && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.streamInfo.isLive()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {
									// Clean up stuck playing or streaming status
									if (!samePlaylist || !current) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// Fix up current item status
							if (samePlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only clean up items that should be removed
					int size = activity.currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.currentPlaylist.itemAt(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.complete) {
									if (!online || !Audio300443.isFileCached(activity, url)) {
										activity.audioCacheService.setItemComplete(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task reported a change and was not cancelled.
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. It handles
	 * state changes, seek positions, now-playing text and error messages; TRACK_CHANGED is
	 * accepted without action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.melvetra.ringtonesmobilelegend.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.STATE");
					// A missing or unknown state name ends handling silently; valueOf throws
					// IllegalArgumentException for names the enum lacks.
					if (state == null) {
						return;
					}
					AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(state);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playbackState) {
						// Preparing shows the service's title and the pause button and zeroes the
						// seek bar and time label before any position arrives.
						case Preparing:
							if (audioService != null) {
								setTitle(audioService.currentTitle());
							}
							updateControls(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updateSeekBar();
							updateControls(true);
							stopBlink();
							break;
						case Paused:
							updateControls(false);
							startBlink();
							break;
						// Stopped zeroes progress and blanks the title, except when the status
						// line already shows the no_track text.
						case Stopped:
							resetProgress();
							updateControls(false);
							stopBlink();
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTitle("");
							}
							break;
						default:
							break;
					}
					// Redraws the list after every handled state so each row's playing or paused
					// look follows the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.melvetra.ringtonesmobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A broadcast without the position extra moves the bar to 0.
						int position = intent.getIntExtra("com.melvetra.ringtonesmobilelegend.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.melvetra.ringtonesmobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; while stopped, any other text is
					// blanked unless the status line already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.playbackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						// Don't show a track name while stopped
						text = "";
					}
					setTitle(text);
				} else if ("com.melvetra.ringtonesmobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.melvetra.ringtonesmobilelegend.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.ERROR_MESSAGE");
					if (message != null) {
						setTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Shows pause and hides play only when playing is true and the service plays this screen's
	 * playlist; otherwise the reverse. Buttons are looked up on first use and then cached.
	 */
	private void updateControls(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid position; refuses live streams and,
	 * for the ringtone type, devices without telephony, each with a toast. Otherwise it hands the
	 * item, its playlist folder and the type to SetRingtoneService.
	 */
	private void setRingtone(final int position, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.itemAt(position) : null;

				if (item != null) {
					if (item.streamInfo.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.melvetra.ringtonesmobilelegend.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.melvetra.ringtonesmobilelegend.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.melvetra.ringtonesmobilelegend.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
	 * every caller here passes one of those.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * False when either side is missing; otherwise Playlist.matches decides.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				currentPlaylist != null &&
				currentPlaylist.matches(audioService.currentPlaylist());
	}

	/**
	 * A String overload, so String arguments resolve here rather than to the activity's own title
	 * setter; it writes the track-title view and records statusText even when the view cannot be
	 * found.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the list position; onContextItemSelected decodes both. A null item gets
	 * the generic header and no info entry.
	 */
	@Override
	public void buildContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.itemAt(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Makes the index current in our playlist, hands the playlist to the service and starts the
	 * play intent with that index. Clearing titleView makes the next updateSeekBar fetch the title
	 * again from the service. Without a bound service it binds with the same intent; otherwise it
	 * refreshes the seek bar at once.
	 */
	private void playTrack(int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		// Before setupAdapter has run there is no adapter, so only the index changes and nothing
		// starts.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
			intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The item id is the list position and the group id the action; position -1 or an unknown
	 * group goes to the superclass. Groups 11 to 19 cover download with and without autoplay,
	 * cancel download, play, pause, stop, reset progress and delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Each sound type first needs write-settings access, then storage permission
					// inside requestSetRingtone. Example on API 23 without write access: dialog,
					// system screen, onActivityResult, requestSetRingtone, storage check,
					// setRingtone.
					if (allowRingtone) {
						if (canWriteSettings()) {
							requestSetRingtone(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					if (allowNotification) {
						if (canWriteSettings()) {
							requestSetRingtone(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					if (allowAlarm) {
						if (canWriteSettings()) {
							requestSetRingtone(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4: {
					if (allowShare) {
						Intent intent = null;
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.itemAt(position);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);

								// If the built text is empty, a listening_to text naming the theme
								// colour is shared instead.
								text = text.length() != 0 ?
										text :
										getString(R.string.listening_to, ThemeColors.getColorName(this, themeColorIndex));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts
				// the actual fetch.
				case 6: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.itemAt(position);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// Downloads only downloadable, non-live items. Without a connected cache service
				// it starts that service with a DOWNLOAD intent carrying the URL and the autoplay
				// flag, true here and false in group 12.
				case 11: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.itemAt(position);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.streamInfo.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								// Start service to connect
								Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", true);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.itemAt(position);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.streamInfo.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								// Start service to connect
								Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs a connected cache service; otherwise nothing happens.
				case 13: {
					if (currentPlaylist != null &&
							audioCacheService != null) {
						AudioItem audioItem = currentPlaylist.itemAt(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				case 14: {
					playTrack(position);
					eventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:
					playTrack(position);
					eventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the pressed row is the track playing in this same
				// playlist.
				case 16:
					// Pause current playlist track
					if (audioService != null &&
							currentPlaylist != null &&
							currentPlaylist.matches(audioService.currentPlaylist()) &&
							currentPlaylist.isPlayingIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop current playlist track
					if (audioService != null &&
							currentPlaylist != null &&
							currentPlaylist.matches(audioService.currentPlaylist()) &&
							currentPlaylist.isPlayingIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
					}
					break;
				// For the playing track the player seeks to 0 and the cached progress is zeroed;
				// for any other track only the cached progress is zeroed, which needs the cache
				// service. The list is redrawn only if something was reset.
				case 18: {
					boolean invalidate = false;
					// Reset progress of saved or current track
					if (audioService != null &&
							currentPlaylist != null) {
						if (currentPlaylist.matches(audioService.currentPlaylist()) &&
								currentPlaylist.isPlayingIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(currentPlaylist.getUrl(position), 0);
							}
							invalidate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(currentPlaylist.getUrl(position), 0);
							invalidate = true;
						}
						// Reset progress of saved track in UI
						if (invalidate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes through the cache service, or starts it with a DELETE intent when it is
				// not connected.
				case 19:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.itemAt(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.url);
							} else {
								// Start service to connect
								Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Order matters: the controls layout is inflated before buttons are looked up, the list is set
	 * up before saved state is restored, and saved flags are read before the playlist path is
	 * chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio300443_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean hasTrackInfo = false;
		if (themeColorIndex == -1) {
			themeColorIndex = ThemeColors.getDefaultColor(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// True when the info dialog was open or a fetch was pending, so the playlist load
			// below asks for a zero age limit.
			hasTrackInfo = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		// Cleared here; it is only acted on once it is set.
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded through the service with the
		// refresh action shown, and a plain one is built from the resource arrays at once. When
		// the manager is busy, only the flags are set on a fresh start and progress is shown if it
		// is expanding; the result then arrives in PlaylistManagerReceiver.
		if (!Audio300443_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio300443_track_types, R.array.Audio300443_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				sendPlaylistLoad(showingTrackInfo || hasTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same key as the playlist built in openPlaylistManager.
				builder.key = "Audio300443/playlist_783603_245788_300443";
				builder = builder.withResources(this, R.array.Audio300443_track_files, R.array.Audio300443_track_titles, R.array.Audio300443_track_descriptions, R.array.Audio300443_track_types);
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				currentPlaylist = builder.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio300443_track_types, R.array.Audio300443_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio300443_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyTheme take the tint from the toolbar theme; onToolbarSwatchReady may apply
		// it again later with a swatch.
		applyTheme(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch, clears its state and removes the
						// dialog so the next showDialog(3) builds and prepares a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							clearInfoTask();
							clearPendingItem();
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	private void clearInfoTask() {
		infoTask = null;
	}

	private void clearPendingItem() {
		pendingItem = null;
	}

	/**
	 * The first call creates the adapter with this activity as context and listeners; later calls
	 * only swap the playlist. It then scrolls to the row saved by savePosition and, if autoplay is
	 * pending, plays track 0.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								currentPlaylist,
								R.layout.audio_list_row_audio300443
						)
				);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (autoPlayPending && currentPlaylist != null && audioService != null) {
				boolean samePlaylist = currentPlaylist.matches(audioService.currentPlaylist());
				// && binds tighter than ||: play when the service is stopped, or paused on another
				// playlist. Stopped on this playlist plays; paused on this playlist does not;
				// playing never does.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and progress deferred by
	 * showRefreshAction starts here now that the item exists. The menu is finished by a superclass
	 * overload taking the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenu.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops any info fetch and drops the pending item and service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Entries that leave handled false fall through to the superclass: both shuffle entries
	 * always, repeat entries without a playlist, and unknown ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				openPlaylistManager();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				// Prefers the service's current title and URL; otherwise the playlist's current
				// item through buildNowPlayingText; if both give nothing, the listening_to text
				// naming the theme colour.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.currentTitle();
					if (trackName != null &&
							trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.currentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else if (currentPlaylist != null && currentPlaylist.currentIndex() != -1) {
					AudioItem currentItem = currentPlaylist.currentItem();
					text = buildNowPlayingText(currentItem);
				}
				text = text.length() == 0 ?
						getString(R.string.listening_to, ThemeColors.getColorName(this, themeColorIndex)) :
						text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, shuffling each when
	 * switching on; the service playlist is not shuffled again when it has the same content as
	 * ours. The mode is stored under PLAYLIST_MODE with a synchronous commit, and an optional
	 * message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.currentPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(currentPlaylist == null || !audioPlaylist.isSameContent(currentPlaylist))) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Shuffle uses the active tint; sequential also resets the icon and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor(), PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and our playlist, repaints the icon, stores it under
	 * REPEAT_MODE and toasts the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
    }

	/**
	 * The inactive and active indicator tints come from iconTint and themeTint, both set in
	 * applyTheme.
	 */
	private int inactiveColor() {
		return iconTint;
	}

	private int activeColor() {
		return themeTint;
	}

	/**
	 * ONE_TRACK uses the repeat-one icon with the active tint; ALL_TRACKS and OFF use the plain
	 * repeat icon, active and inactive tint respectively.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatModeIndicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatModeIndicator.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatModeIndicator.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeIndicator.setColorFilter(inactiveColor(), PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }

	/**
	 * Empty or null messages are skipped; the toast is created once with empty text and then
	 * reused.
	 */
	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when nothing is stored. The playlist, service and OFF
	 * fallbacks apply only when the preferences object is null. valueOf throws for a stored name
	 * the enum lacks.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.repeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.shuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Publishes an empty keyed playlist to the manager, then sends the resource array ids and file
	 * name with save-after-expanding set, and shows refresh progress. Completion arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void openPlaylistManager() {
		Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio300443_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio300443/playlist_783603_245788_300443";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio300443_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio300443_track_files);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio300443_track_titles);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio300443_track_descriptions);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio300443_track_types);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu orderMenu = shuffleMenuItem.getSubMenu();
			if (orderMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int order = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = orderMenu.findItem(order);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int mode;
				switch (repeatMode) {
					case ALL_TRACKS:
						mode = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						mode = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						mode = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatMenu.findItem(mode);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * After the write-settings screen, a granted permission resumes the stored ringtone request,
	 * which still passes the storage check; a refusal clears the pending fields.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestSetRingtone(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Codes 1 to 3 are those sent by requestSetRingtone; an empty result array means the prompt
	 * was cancelled. The pending fields are cleared afterwards whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onPause() {
		// Saves the list position so setupAdapter can restore it.
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index; setupAdapter reads listIndex back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is stored only while the dialog is open; otherwise the key is absent and
	 * onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scroller = infoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service unless bound or already binding, registers each receiver only if not
	 * yet registered, then syncs the seek bar with whatever the service reports.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.melvetra.ringtonesmobilelegend.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melvetra.ringtonesmobilelegend.broadcast.STATE_CHANGED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.POSITION_CHANGED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.TRACK_CHANGED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setFilter = new IntentFilter("com.melvetra.ringtonesmobilelegend.SetRingtoneService.RINGTONE_SET");
			setFilter.addAction("com.melvetra.ringtonesmobilelegend.SetRingtoneService.ERROR");
			setFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters the receivers and collapses the refresh action.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio300443_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound || serviceBinding) {
			// Unbinding also while only binding is needed, since bindService registered the
			// connection even if it has not connected yet.
			unbindService(serviceConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping cached views makes the next start look them up again; a null titleView also
		// lets updateSeekBar reload the title from the service.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Collapses the refresh item's action view if the menu exists and cancels any deferred start.
	 */
	private void hideRefreshAction() {
		MenuItem item = refreshItem;

		if (item != null) {
			MenuItemCompat.collapseActionView(item);
		}
		progressStartPending = false;
	}

	/**
	 * Without a menu item yet, only records the request; onCreateOptionsMenu shows it once the
	 * item exists.
	 */
	private void showRefreshAction() {
		MenuItem item = refreshItem;
		if (item != null) {
			MenuItemCompat.expandActionView(item);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Play hands our playlist to the service with its current index, or 0 without a playlist.
	 * Previous and next go to the service when it plays our playlist, otherwise they only move our
	 * playlist's index and redraw. Shuffle toggles; repeat cycles OFF to ONE_TRACK to ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
					intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.currentIndex() : 0);
					intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
				} else if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of -1 leaves the controls background untouched; the theme is reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int themeColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For an expandable playlist the manager's stored status decides: EXPANDED runs a new
	 * expansion, SAVED reloads the file with a one-day age limit, any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio300443_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand playlist automatically
				openPlaylistManager();
			} else if (status == PlaylistStatus.SAVED) {
				sendPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio300443_activity_title);
	}

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
	}

    /**
     * Forces the label visible so stopping never leaves it hidden mid-blink; needs the label to
     * have been looked up.
     */
    private void stopBlink() {
		if (blinkHelper != null &&
				currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * With swatch -1 the tint comes from the toolbar theme when one is set, else the current tint
	 * is kept. iconTint takes the theme value or falls back to themeTint. Control icons and time
	 * labels get themeTint, the two indicators get iconTint until refreshIndicators repaints them.
	 */
	private void applyTheme(int swatch) {
		if (swatch == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeTint = ThemeUtils.valueToColor(ThemeUtils.getThemeValue(this, toolbarTheme));
			}
		} else {
			themeTint = swatch;
		}
		iconTint = themeTint;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTint = ThemeUtils.valueOrDefault(ThemeUtils.getThemeValue(this, toolbarTheme), themeTint);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeTint);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeTint);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(themeTint);
		}
	}

	/**
	 * Looks the seek bar up again each time, since onStop drops it. It is enabled only while the
	 * service plays our playlist; then max, position, both time labels and the title (if not
	 * cached) come from the service, the progress loop starts while playing, and the buttons are
	 * synced. A duration of -1 shows "0:00" as the total.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlayingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
			if (isPlayingCurrentPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.duration());
					if (titleView == null) {
						setTitle(audioService.currentTitle());
					}
					int position = audioService.currentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.duration();
					if (duration != -1) {
						setTimeTotalText(TimeFormatter.format(duration));
					} else {
						setTimeTotalText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service still plays our playlist; the
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Looks the label up on first use, then reuses the cached view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTimeTotalText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Zeroes the bar and time label, looking the bar up if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The playlist is published to the manager before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.action.SAVE", null, this, Audio300443_PlaylistManager.class);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME", FILENAME);
		Audio300443_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * When the service plays another object that matches the fresh playlist, it carries the
	 * current track over. Example: service index -1, current item found by URL at 2, so the fresh
	 * playlist's index becomes 2. If the service's own index still points at its current item that
	 * index is kept. A playlist that does not match ends without a handover.
	 */
	private void syncPlaylist(Playlist freshPlaylist) {
		if (audioService != null && freshPlaylist != null) {
			Playlist servicePlaylist = audioService.currentPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareFile();
				if (!servicePlaylist.isSame(currentPlaylist)) {
					if (!servicePlaylist.matches(freshPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.currentIndex();
					// Falls back to searching the fresh playlist by item, then by URL, when the
					// service's index is -1 or no longer points at its current item.
					if (newIndex == -1 || !AudioItem.tracksMatch(servicePlaylist.itemAt(newIndex), audioService.currentItem())) {
						AudioItem currentItem = audioService.currentItem();
						if (currentItem != null) {
							newIndex = freshPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = freshPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							newIndex = -1;
						}
					}
					if (freshPlaylist.isValidIndex(newIndex)) {
						freshPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The fresh playlist takes the service's playback state so rows show the right
				// status.
				freshPlaylist.playbackState = audioService.playbackState();
			}
			audioService.setPlaylist(freshPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the fetch for pendingItem
	 * or posts a failure when there is none.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView textView = (TextView)infoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View label = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				TextView text = (TextView)infoView.findViewById(R.id.artist_text);
				// Each section follows one pattern: non-empty text shows heading, divider and
				// text; null or empty hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (label != null) { label.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) { label.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
				}
				label = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				text = (TextView)infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (label != null) { label.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) { label.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
				}
				label = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				text = (TextView)infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (label != null) { label.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) { label.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
				}
				label = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				text = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (label != null) { label.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) { label.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
				}
				label = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				text = (TextView)infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (label != null) { label.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Restore scroll position after re-inflating layout xml
						final ScrollView scroller = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so the scroll happens after the text has been laid out,
							// otherwise the offset could exceed the content height.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (label != null) { label.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (text != null) { text.setVisibility(View.GONE); }
				}
			}
		} else if (id == 3) {
			// Live items use a metadata fetch unless their URL equals lastBadHtml; other items use
			// an asset task for bundled files and a stream task otherwise. Each callback receives
			// this activity and the item.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.streamInfo.isLive()) {
					if (isNewHtml(item.url)) {
						// Set item being loaded in case current one is replaced before it loads
						pendingItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio300443MetadataCallback(this, item));
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener callback = new Audio300443TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String name = item.url;
							// The playlist is null until it is reloaded after a rotation.
							String subFolder = currentPlaylist != null ? currentPlaylist.folder : "Audio300443";
							if (subFolder != null && !"".equals(subFolder)) {
								name = subFolder + "/" + name;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
						} catch (IOException e) {
							e.printStackTrace();
							clearInfoTask();
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio300443UntaggedTrackInfo(this, item));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.url});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the failure runnable is
				// posted.
				if (handler != null) {
					handler.post(new Audio300443TrackInfoFailure(this));
				}
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for
	 * the info dialog. The scroll offset is reset so new info opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingItem = null;
		infoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Null metadata or the empty instance (compared by identity) gives the item title and blank
	 * stream text. Otherwise a non-empty song title is added after two line separators, for
	 * example "Radio", blank line, "Tune", and the stream text lists status, listener counts and
	 * bitrate. Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata == null || metadata == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String eol = System.getProperty("line.separator");
			if (metadata.songTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + metadata.songTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast =
					(metadata.streamStatus != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) +
							eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							eol + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, reapply stored modes, sync it into the
	 * service and rebuild the list. Only LOADED also saves, refreshes the seek bar and restarts
	 * blinking when paused; EXPANDED ends the refresh progress. NOT_LOADED starts an expansion,
	 * and an ERROR status of ERROR_EXPANDING ends the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingCurrentPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.currentPlaylist();
					// Checked before currentPlaylist is replaced, so the comparison is against the
					// playlist the service may be playing now. A service with no playlist also
					// counts.
					if (servicePlaylist == null || servicePlaylist.matches(currentPlaylist)) {
						playingCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio300443_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					currentPlaylist = freshPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(currentPlaylist);
					setupAdapter();
					refreshIndicators();
					// The loaded playlist is written back through the manager right away.
					savePlaylist();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.playbackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				openPlaylistManager();
			} else if ("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.currentPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(currentPlaylist)) {
						playingCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio300443_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					currentPlaylist = freshPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(currentPlaylist);
					setupAdapter();
					refreshIndicators();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.melvetra.ringtonesmobilelegend.Audio300443.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus;
					try {
						playlistStatus = PlaylistStatus.valueOf(status);
					} catch (IllegalArgumentException e) {
						// Unknown status names are ignored.
						return;
					}
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's ringtone-set and error broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melvetra.ringtonesmobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melvetra.ringtonesmobilelegend.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
