/*
 * Runs the audio playlist screen. It builds a playlist from resource arrays or gets one from the
 * Audio300461_PlaylistManager service, shows it in a RecyclerView, and drives playback through a
 * bound AudioService and downloads through AudioCacheService. Playlist results arrive as
 * PlaylistManagerReceiver broadcasts, which swap in the new playlist and pass it to the audio
 * service. Playback state comes back through AudioServiceReceiver broadcasts and the once-a-second
 * progressUpdater, which update the seek bar, time labels and play/pause buttons. Shuffle and
 * repeat modes are stored in shared preferences and read back each time they are needed. onStart
 * binds the service and registers the receivers, and onStop undoes both, so the two callbacks must
 * stay paired.
 */
package com.melvetra.ringtonesmobilelegend;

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

import com.melvetra.ringtonesmobilelegend.Playlist.RepeatMode;
import com.melvetra.ringtonesmobilelegend.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators. It is also the adapter's item-click and context-menu listener: updatePlaylistAdapter
 * passes this in all three roles.
 */
public class Audio300461 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;
	@SuppressWarnings("FieldCanBeLocal")
	private static AndromoActivity.ParentPolicy sParentPolicy = new AndromoActivity.ParentPolicy();
	private int toolbarColor;
	/**
	 * -1 means no accent colour has been chosen yet; onCreate then replaces it with ThemeColors'
	 * default, and the share fallback text uses its colour name.
	 */
	int accentColor = -1;
	private boolean showShareAction = true;
	/**
	 * Sound-type code (1 ringtone, 2 notification, 3 alarm) and playlist index of a set-as action
	 * waiting on a permission prompt. -1 means nothing is pending; every outcome path resets both
	 * to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the transport icons (activeColor) and for the shuffle and repeat indicators when
	 * off (inactiveColor); applyToolbarColors recomputes both from the toolbar theme or swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceConnecting is set as soon as a bind
	 * is requested. Together they stop onStart from binding twice, and either one makes onStop
	 * unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceConnecting = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Toggled on every blink tick, so it holds the visibility the time label gets on the next
	 * tick.
	 */
	private boolean blinkVisible = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the UI thread,
	 * where dialogs can be shown or removed.
	 */
	private final Handler handler = new Handler();
	private String statusText;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Text and scroll offset of the track info dialog. They are kept in fields and saved in the
	 * instance state so onPrepareDialog can rebuild the dialog after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is set before the waiting dialog is shown,
	 * cleared when results arrive or the fetch is cancelled, and saved as "GettingTrackInfo" so a
	 * restart treats the saved playlist as stale.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info task, kept so cancelling the waiting dialog can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * URL that isNewBadHtml compares against; a live stream whose URL equals it gets empty
	 * metadata instead of a new fetch. volatile makes a write from another thread visible to the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as both the playlist and the audio service are available;
	 * whichever of onServiceConnected or updatePlaylistAdapter sees both first clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the inflated menu has no refresh action, or before the menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh animation should run but the menu item was not there yet;
	 * onCreateOptionsMenu starts it once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; true only for playlists the
	 * manager can expand.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView titleView;
	/**
	 * Callbacks for the AudioService binding; all playlist reconciliation on connect happens here.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder whose service reference holds the
			// AudioService; a binder of any other type fails this cast.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updateSeekBar();
			// A paused track makes the current-time label blink, so the paused state stays visible
			// after reconnecting.
			if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			// Reconciles the two playlists: if the service already holds a non-empty playlist that
			// matches ours, the activity adopts the service's instance; otherwise the service gets
			// the activity's playlist.
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.currentPlaylist();
				if (activePlaylist != null && activePlaylist.size() != 0) {
					// If the loaded playlist is the same as the current playlist, update the current playlist.
					if (playlist.matches(activePlaylist)) {
						// Swapping in the service's object means both sides share one current
						// index and shuffle order, and the adapter is pointed at the same
						// instance.
						playlist = activePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				}
				else {
					// The service had no playlist or an empty one, so it takes ours with index 0
					// and autoplay off, which selects without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Did we have a pending refresh?
				if (pendingRefresh) {
					// The deferred first-track start for pendingRefresh, taken here because the
					// service connection arrived after the playlist.
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Indicators are refreshed from the stored preferences rather than from the service's
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference, so null checks
			// elsewhere still pass after a disconnect.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Same ServiceBinder unwrapping as the audio connection, for the cache service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			// Asks the cache service for this screen's cache file as soon as the binding exists.
			cacheService.requestCache("Audio300461_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Drops the cache store together with the binding flag.
			cacheStore = null;
		}
	};
	/**
	 * Each run flips the current-time label between visible and invisible, so repeated runs make
	 * it blink. Playback in the Paused state starts the blinking; Preparing, Playing and Stopped
	 * stop it and force the label visible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the share/status text: the title followed by the non-empty artist, album and year in
	 * parentheses joined by ", ", then the URL if the item has one. With title "T", artist "A", no
	 * album and year "Y", the result is "T (A, Y)" plus " " and the URL. An untitled item uses
	 * only its URL, a null item gives empty text, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String path = item.url;
				if (path != null && path.length() > 0) {
					text = item.url;
				}
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = title;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						}
						else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Polls the service's position once a second, but reschedules only while the service reports
	 * playing, so polling ends by itself after pause or stop. A position of -1 resets the label to
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.currentPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					}
					else {
						seekBar.setProgress(time);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Runs a set-as action once WRITE_EXTERNAL_STORAGE is held, asking for it first if needed. The
	 * type code doubles as the permission request code, so onRequestPermissionsResult can map
	 * codes 1, 2 and 3 back to the sound type, while pendingPosition carries the track index
	 * across the prompt.
	 */
	private void setTrackAsWithPermission(final int type, final int position) {
		// Stored before any prompt because both the rationale dialog and the permission result
		// read the pending values later.
		pendingType = type;
		pendingPosition = position;
		// Three routes: with a rationale the user confirms in a dialog first; without one the
		// system prompt opens directly; with the permission already granted the action runs now.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Need to get WRITE_EXTERNAL_STORAGE permission.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Yes. Show an explanation, then request the permission if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingType as the request code, the same value that was
								// passed in as type.
								ActivityCompat.requestPermissions(Audio300461.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			// Permission has already been granted.
			switch (type) {
				// Maps the internal codes onto RingtoneManager types: 1 ringtone, 2 notification,
				// 3 alarm; any other code does nothing.
				case 1:
					setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Clears the pending action because it has just run on the granted path.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for this screen's JSON file. A saved playlist
	 * older than maxAgeMillis is not used, and 0 rejects any saved copy. The outcome comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startLoadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.action.LOAD", null, this,
				Audio300461_PlaylistManager.class);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME", "Audio300461_playlist.json");
		// maxAgeMillis is a long extra; onCreate passes one day, or 0 when a track info dialog was
		// open.
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called with the fetch result. The task and pending item are cleared at once, and all dialog
	 * work is posted to the handler so it runs on the UI thread. Artist, album and year are
	 * blanked, so onPrepareDialog hides those rows and the dialog shows only title, stream status
	 * and description.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clearing these first means a later waiting-dialog cancel finds no task, and the item is
		// no longer saved as pending.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(WAITING_DIALOG);
					// A reference comparison: only the exact object returned by
					// TrackMetadata.empty() counts as no metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						if (metadata.songTitle().length() > 0) {
							// The stream's current song goes under the track title after a blank
							// line, made from two platform line separators.
							trackInfoTitle = item.title + separator + separator + metadata.songTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						String shoutcastAttribution = "";
						// A non-zero streamStatus selects the online text. The listener counts,
						// peak, maximum and bitrate follow, one line each.
						shoutcastAttribution += metadata.streamStatus != 0 ?
						getString(R.string.metadata_status_online) :
						getString(R.string.metadata_status_offline);
						shoutcastAttribution += separator;
						shoutcastAttribution += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						shoutcastAttribution += separator;
						shoutcastAttribution += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						shoutcastAttribution += separator;
						shoutcastAttribution += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						shoutcastAttribution += separator;
						shoutcastAttribution += getString(R.string.metadata_bitrate,
								metadata.bitrate);
						trackInfoShoutcast = shoutcastAttribution;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies these fields into the dialog's
					// views.
					showDialog(TRACKINFO_DIALOG);
				}
			});
		}
	}

	/**
	 * The parent screen is reachable only when the shared policy allows the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return sParentPolicy.isAllowed(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the toolbar colours once the swatch is known. A bgColor of -1 leaves the music
	 * controls' background unchanged, and a textColor of -1 makes applyToolbarColors fall back to
	 * the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}
	/**
	 * Tints the shuffle indicator: SHUFFLE uses the active colour; SEQUENTIAL and any other mode
	 * reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle-on keeps the current drawable and only changes the tint.
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
	 * the indicator, stores the mode and shows the message if it is non-empty. The menu passes a
	 * null message, so menu changes show no toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.currentPlaylist();
		}
		// The service may hold a different playlist object from ours, so its mode is set
		// separately.
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			// Reshuffle the service's playlist unless it is already shuffled like ours.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If the service's playlist has the same content as the just-shuffled activity
				// playlist, it is left alone, so the two orders are not reshuffled apart.
				if (playlist ==  null || !audioServicePlaylist.isSameContent(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		// The indicator updates even when neither playlist exists, so the UI follows the stored
		// preference.
		updateShuffleIndicator(mode);
		// Save the state.
		SharedPreferences sharedPref =
				getSharedPreferences("com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPref.edit();
			if (sharedPrefsEditor != null) {
				String modeString = mode.name();
				sharedPrefsEditor.putString("PLAYLIST_MODE", modeString);
				// Stored as the enum name under PLAYLIST_MODE; getShuffleMode reads it back with
				// valueOf. commit writes synchronously, so the next read sees the value.
				sharedPrefsEditor.commit();
			}
		}
		// showToast checks for null and empty as well.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows the repeat state: OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the
	 * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK is the only mode that uses a different drawable.
				case ONE_TRACK:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service first, then to the activity's playlist, then to the
	 * indicator, and stores it as REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			// The service takes the mode through its own setter, not through its playlist object.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Save the state.
		SharedPreferences sharedPref =
				getSharedPreferences("com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPref.edit();
			if (sharedPrefsEditor != null) {
				String modeString = mode.name();
				sharedPrefsEditor.putString("REPEAT_MODE", modeString);
				sharedPrefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's group id names the action (1 ringtone,
	 * 2 notification, 3 alarm, 4 share, 6 track info), and its item id is the row position, which
	 * onContextItemSelected reads back. An invalid position or a missing playlist leaves the menu
	 * empty.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		// With no playlist or an out-of-range position no entries are added at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report a phone radio.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches context-menu choices by group id, with the item id as the playlist position.
	 * Groups 1 to 3 check write-settings access, then storage permission, before setting a sound.
	 * Groups 11 to 19 are download and playback actions that take the position the same way. An id
	 * of -1 or an unknown group goes to super.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The item id carries the playlist position, not a resource id.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// The write-settings grant is checked first; without it the pending action
						// waits for the system settings screen and resumes in onActivityResult.
						if (canWriteSettings()) {
							setTrackAsWithPermission(1, position);
						}
						else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2: // Notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setTrackAsWithPermission(2, position);
						}
						else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3: // Alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setTrackAsWithPermission(3, position);
						}
						else {
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						// Shares plain text built from the item's title, artist, album, year and
						// URL through ACTION_SEND.
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem statusItem = playlist.itemAt(position);
							if (statusItem != null) {
								String textString = getNowPlayingText(statusItem);
								// Falls back to the accent colour's name if the item text comes
								// out empty.
								if (textString.length() == 0) {
									textString = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, textString);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6: // Track Info
					if (playlist != null) {
						AudioItem item1 = playlist.itemAt(position);
						if (item1 != null) {
							// Both branches only record the item and open the waiting dialog; the
							// live-stream or file choice is made later in onPrepareDialog.
							if (item1.streamInfo.isLive()) {
								pendingTrackInfoItem = item1;
								showDialog(WAITING_DIALOG);
							}
							else {
								pendingTrackInfoItem = item1;
								showDialog(WAITING_DIALOG);
							}
						}
					}
					break;
				// Queues a download that starts playing when finished. Live streams and
				// non-downloadable items are skipped.
				case 11: // Download and play immediately.
					if (playlist != null) {
						AudioItem item1 = playlist.itemAt(position);
						if (item1 != null) {
							if (item1.isDownloadable()) {
								if (!item1.streamInfo.isLive()) {
									// A bound cache service is called directly; otherwise a
									// DOWNLOAD intent carrying the URL and the autoplay flag
									// starts the service.
									if (cacheService != null) {
										cacheService.download(item1.url, false, true);
									}
									else {
										Intent serviceIntent = new Intent(
												"com.melvetra.ringtonesmobilelegend.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										serviceIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", item1.url);
										serviceIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", true);
										startService(serviceIntent);
									}
									// Analytics event details; nothing is reported here.
									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				case 12: // Download but don't play.
					if (playlist != null) {
						AudioItem item1 = playlist.itemAt(position);
						if (item1 != null) {
							if (item1.isDownloadable()) {
								if (!item1.streamInfo.isLive()) {
									if (cacheService != null) {
										cacheService.download(item1.url, false, false);
									}
									else {
										Intent serviceIntent = new Intent(
												"com.melvetra.ringtonesmobilelegend.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										serviceIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", item1.url);
										serviceIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", false);
										startService(serviceIntent);
									}
								}
							}
						}
					}
					break;
				case 13: // Stop download.
					if (playlist != null) {
						// Cancelling needs the bound cache service; without it nothing happens.
						if (cacheService != null) {
							AudioItem item1 = playlist.itemAt(position);
							if (item1 != null) {
								cacheService.cancelDownload(item1.url);
							}
						}
					}
					break;
				case 14: // Play immediately.
					playTrack(position);
					// Analytics event details; nothing is reported here.
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					// Analytics event details; nothing is reported here.
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					if (audioService != null) {
						if (playlist != null) {
							// Pausing applies only when the service is on this playlist and this
							// row is the playing one; otherwise the action does nothing.
							if (playlist.matches(audioService.currentPlaylist()) && playlist.isPlayingIndex(position)) {
								// If the service is playing the item, pause it.
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.pauseAction(),
										null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				case 17: // Stop
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.matches(audioService.currentPlaylist()) && playlist.isPlayingIndex(position)) {
								// If the service is playing the item, stop it.
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				// Resets a track to its start. For the track that is playing, the service seeks to
				// 0 and any cached progress is cleared; for another track only the cached progress
				// is cleared, and only while the cache service is bound. The list redraws when
				// something changed.
				case 18: // Reset
					if (audioService != null) {
						if (playlist != null) {
							boolean updateUI = false;
							if (playlist.matches(audioService.currentPlaylist()) && playlist.isPlayingIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								// Reset it to the beginning.
								audioService.seekTo(0);
								// Reset the progress.
								if (cacheService != null) {
									cacheService.setItemProgress(playlist.getUrl(position), 0);
								}
								updateUI = true;
							}
							else {
								// Without a bound cache service nothing is reset and the list does
								// not redraw.
								if (cacheService != null) {
									// Reset the progress.
									cacheService.setItemProgress(playlist.getUrl(position), 0);
									updateUI = true;
								}
							}
							// Update the UI.
							if (updateUI) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached copy, through the bound service if there is one, otherwise
				// through a DELETE intent.
				case 19: // Delete
					if (playlist != null) {
						AudioItem item1 = playlist.itemAt(position);
						if (item1 != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item1.url);
							}
							else {
								Intent serviceIntent = new Intent("com.melvetra.ringtonesmobilelegend.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", item1.url);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			// A position of -1 belongs to menu items this class did not add.
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL gives false, and so does a
	 * repeat of the recorded URL; either way the live-stream path shows empty metadata without
	 * fetching.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up the screen. It inflates the music controls, wires the buttons, restores dialog and
	 * status state, then picks a playlist source: a load or expand through the playlist manager,
	 * or a static playlist from resource arrays when expansion is not possible. If the manager is
	 * already busy, it only restores the refresh state. Ads, the volume stream and toolbar colours
	 * come last.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio300461_activity_title);
		// The controls are inflated from a ViewStub. NO_ID as the inflated id makes the inflated
		// view keep the id from its own layout, so its children can be found.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// Must be set before inflate, which reads it.
			viewStub.setInflatedId(View.NO_ID);
			// Create the inflated view
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Buttons found here are cached in fields for updatePlayButtons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, since the result is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only the -1 sentinel is replaced, so an accent colour set earlier is kept.
		if (accentColor == -1) {
			accentColor = ThemeColors.getDefaultColor(this);
		}
		boolean gettingTrackInfo = false;
		// The keys read here are exactly the ones onSaveInstanceState writes.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// "LastBad7Html" is the key onSaveInstanceState uses; the two must stay identical.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a track info fetch was under way when the activity was
			// destroyed.
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// The manager's state decides the path: when idle, this activity starts a load or builds
		// the static list; when busy, it waits for the manager's broadcast.
		if (!Audio300461_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if we can expand the playlist.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio300461_track_types,
					R.array.Audio300461_track_files);
			// Expandable playlists show the refresh action and load the saved copy, which is good
			// for one day by default.
			if (playlistExpandable) {
				needRefreshAction = true;
				// DAY_IN_MILLIS is 86,400,000 ms.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo) {
					// A track info or progress dialog is showing: treat the saved playlist as expired.
					maxAgeMillis = 0;
				}
				startLoadPlaylist(maxAgeMillis);
			}
			else {
				// No. Just use the static list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key is used in expandPlaylist.
				builder.key = "Audio300461/playlist_783603_245788_300461";
				builder = builder.withResources(this,
						R.array.Audio300461_track_files,
						R.array.Audio300461_track_titles,
						R.array.Audio300461_track_descriptions,
						R.array.Audio300461_track_types);
				// The static playlist takes the current shuffle and repeat preferences and records
				// this class as its owner; the adapter is created straight away because no
				// broadcast will follow.
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				updatePlaylistAdapter();
			}
		}
		else {
			// The playlist manager is already busy.
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability; after a restore the saved flag and
				// refresh state are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio300461_track_types,
						R.array.Audio300461_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the refresh animation, deferred until the menu
			// exists if needed.
			if (Audio300461_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Assumes the window manager service is present; it is dereferenced without a check.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the colours come from the toolbar theme until a swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Looks up the current-time label once and caches it; onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String positionString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(positionString);
		}
	}

	/**
	 * True whenever the service's current playlist matches this activity's, whatever the playback
	 * state; with no service or no playlist it is false.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist activePlaylist = audioService.currentPlaylist();
			result = playlist.matches(activePlaylist);
		}
		return result;
	}

	private void setTotalTimeText(String durationString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(durationString);
		}
	}

	/**
	 * Expands the refresh action view if the menu item exists; otherwise sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		// Start the animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// Deferred because onCreate can run before the options menu is created.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a stopped animation does not start again when the menu is
	 * rebuilt.
	 */
	private void stopRefreshAnimation() {
		// Stop the animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected final boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected final boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected final boolean isDetailActivity() {
		return false;
	}

	/**
	 * Selects the track at index and asks the service to play it. The service receives the whole
	 * playlist with startIndex 0 and autoplay off, and the index travels in the play intent's
	 * TRACK_INDEX extra. Nothing is sent unless the adapter has an item at index and a service
	 * reference exists.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			// The activity's selection moves even when no playback starts afterwards.
			playlist.setCurrentIndex(index);
		}
		// The item is looked up through the adapter, so the recyclerView must already have been
		// set up in onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				// The service receives our playlist object, so later isCurrentPlaylistPlaying
				// checks match.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.playAction(),
						null, this, audioService.getClass());
				serviceIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				// Dropping the cached title view makes the next updateSeekBar call re-read the
				// title from the service, because it only does so while titleView is null.
				titleView = null;
				// This path needs a non-null audioService, so it is taken only after a disconnect,
				// when the flag is false but the old reference remains. The bind reuses the play
				// intent.
				if (!serviceBound) {
					serviceConnecting = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Inflates the options menu, shows share as an always-visible action or removes it, and keeps
	 * or removes the refresh action according to needRefreshAction. A refresh animation requested
	 * before the menu existed starts here.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is set to null here so startRefreshAnimation falls back to the deferred
		// flag.
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles options-menu picks. Refresh saves the list position and re-expands the playlist;
	 * share builds text from the service's track or the playlist's current item; the mode items
	 * call the setters. Items left unhandled go to super.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Save preferences before the playlist is expanded again.
				savePreferences();
				expandPlaylist();
				// Analytics event details; nothing is reported here.
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// The share text comes from the service's current track first. A title equal to
				// the no_track placeholder is skipped, and the track URL is appended after a
				// space.
				if (audioService != null && audioService.hasTrack()) {
					String titleString = audioService.currentTitle();
					if (titleString != null && titleString.length() > 0) {
						if (!titleString.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, titleString);
						}
					}
					AudioItem currentAudioItem = audioService.currentItem();
					if (currentAudioItem != null && currentAudioItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentAudioItem.url;
					}
				}
				else {
					// With no service track, the selected playlist item is used through
					// getNowPlayingText, provided an index is selected.
					if (playlist != null) {
						int currentDisplayIndex = playlist.currentIndex();
						if (currentDisplayIndex != -1) {
							AudioItem currentAudioItem = playlist.currentItem();
							shareText = getNowPlayingText(currentAudioItem);
						}
					}
				}
				// Fallback text with the accent colour's name, so the share intent is never sent
				// empty.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			// handled stays false for the shuffle items, so super also receives them after the
			// mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat items count as handled only when a playlist exists; otherwise they go to
			// super without a mode change.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Stop is marked handled even without a service.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.stopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Turns the audio service's broadcasts into UI updates. Every broadcast is ignored unless the
	 * service's playlist matches this activity's, so another screen's playback never changes these
	 * controls.
	 */
	public final class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Evaluated once per broadcast, before the action is checked.
			boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
			if (isCurrentPlaylistPlaying) {
				// The current playlist is playing. Display its status.
				if ("com.melvetra.ringtonesmobilelegend.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra(
							"com.melvetra.ringtonesmobilelegend.extra.STATE");
					// The STATE extra must be the name of an AudioService.PlaybackState constant,
					// since it is parsed with valueOf.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Paused:
							// Paused shows the play button and starts the blinking time label.
							updatePlayButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.currentTitle());
							}
							updatePlayButtons(true);
							if (blinkHelper != null) {
								if (timeCurrentView != null) {
									blinkHelper.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayButtons(true);
							if (blinkHelper != null) {
								if (timeCurrentView != null) {
									blinkHelper.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Stopped:
							// The seek bar may have been dropped in onStop, so it is looked up
							// again here.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayButtons(false);
							if (blinkHelper != null) {
								if (timeCurrentView != null) {
									blinkHelper.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							// Stopped clears the title unless it already shows the no_track
							// placeholder.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))){
									setTrackTitle("");
								}
							}
							break;
						default:
							break;
					}
					// The list is redrawn after every state change so row indicators follow the
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.melvetra.ringtonesmobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
					// Seek updates arrive in the SEEK_POSITION extra, which defaults to 0, and are
					// shown only if the seek bar is present.
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.melvetra.ringtonesmobilelegend.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.melvetra.ringtonesmobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
							"com.melvetra.ringtonesmobilelegend.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no_track placeholder. New text that
					// arrives while the service is stopped becomes "" unless the status line
					// already shows that placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						if (audioService != null) {
							if (audioService.playbackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))){
										nowPlayingText = "";
									}
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.melvetra.ringtonesmobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do for a track change.
				}
				else if ("com.melvetra.ringtonesmobilelegend.broadcast.ERROR".equals(action)) {
					// Update the title view with the error message.
					String errorMessage = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.ERROR_MESSAGE");
					// Error text replaces the title only when the broadcast carries one.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Records the text in statusText, which is saved and restored with the instance state, then
	 * shows it in the track title view, looking that view up again if the cache was cleared.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettings. If access was granted and an action is pending, it goes on to the
	 * storage-permission step; otherwise the pending action is dropped.
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The grant is re-checked directly because the settings screen's result code does not
			// report it.
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						setTrackAsWithPermission(pendingType, pendingPosition);
					}
				}
				else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns the localized name for a RingtoneManager type and throws IllegalArgumentException
	 * for any type other than ringtone, notification or alarm.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Sets the track at position as the given sound type, after checking that external storage is
	 * mounted, a playlist exists, the index is valid, the item is not a live stream and, for
	 * ringtones, that the device has a phone radio. The work is done by SetRingtoneService, which
	 * receives the item, the playlist folder and the type. Each failed check shows its own toast
	 * instead.
	 */
	private void setTrackAs(int position, int type) {
		String state = Environment.getExternalStorageState();
		// Every failure toast names the sound type, so getSoundTypeName is reached only with one
		// of the three valid types.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.itemAt(position);
				}
				if (item != null) {
					if (!item.streamInfo.isLive()) {
						// Devices without phone service can't use a ringtone.
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Start the set ringtone service.
							Intent apply = new Intent(this, SetRingtoneService.class);
							// The item travels as an intent extra, so AudioItem must be Parcelable
							// or Serializable.
							apply.putExtra("com.melvetra.ringtonesmobilelegend.SetRingtoneService.AUDIO_ITEM", item);
							apply.putExtra("com.melvetra.ringtonesmobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							apply.putExtra("com.melvetra.ringtonesmobilelegend.SetRingtoneService.RINGTONE_TYPE", type);
							startService(apply);
						}
					}
					else {
						// Live streams cannot become sound files; the message names the sound type
						// that was asked for.
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Constant event name used with the analytics calls.
	 */
	private static String getEventName() {
		return "audio_event";
	}

	/**
	 * Below Android 6.0 (API 23) write-settings access needs no grant; from 6.0 on it must be
	 * granted by the user.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	/**
	 * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by the
	 * which argument; dismissing without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The negative button shares the positive button's listener, so every listener passed in
		// must check which.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Records the pending action, explains the need for write-settings access and, on OK, opens
	 * this package's page in the system write-settings screen for result code 50. Cancel or
	 * dismissal clears the pending action.
	 */
	private void requestWriteSettings(final int type, final int position) {
		// No permission. Try to get it.
		pendingType = type;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent requestIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the settings page for this package only.
						requestIntent.setData(Uri.parse("package:"
								+ "com.melvetra.ringtonesmobilelegend"));
						startActivityForResult(requestIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Receives SetRingtoneService's outcome broadcasts; onStart registers it and onStop
	 * unregisters it, and both actions are currently ignored.
	 */
	public final class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melvetra.ringtonesmobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do here.
			}
			else if ("com.melvetra.ringtonesmobilelegend.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do here.
			}
		}
	}

	public final class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private void showToast(String message) {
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
	 * Background pass that brings the cache records in line with the files on disk and the
	 * service's playback. It returns Boolean.TRUE when any record changed so onPostExecute can
	 * redraw the list. The activity field must be set before execute, and onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Read from the background thread without synchronization, like the activity fields it
		 * reaches.
		 */
		Audio300461 activity;

		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Connectivity and wifi are sampled once per pass, not per item.
				boolean isConnected = NetworkUtils.isConnected();
				boolean wifiAvailable = NetworkUtils.isWifi();
				if (activity.audioService != null) {
					// Check if the audioService has the same playlist.
					boolean isCurrentPlaylistPlaying = activity.playlist.matches(activity.audioService.currentPlaylist());
					// When the service plays another playlist, no item of ours is current, because
					// AudioItem.empty() matches none of them.
					AudioItem currentItem;
					if (isCurrentPlaylistPlaying) {
						currentItem = activity.audioService.currentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String location = item.url;
							// isSameTrack picks the row whose status should reflect the service.
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getItem(location);
								// Check if the cached file is still there.
								boolean isComplete = isConnected && activity.cacheService != null && location != null && location.length() > 0 && new File(activity.cacheService.getItemPath(location)).exists();
								// A record counts as complete only while the device is connected
								// and the cached file exists; a complete record that fails either
								// test is marked incomplete.
								if (cacheItem.complete && !isComplete) {
									activity.cacheService.setItemComplete(location, false);
									result = true;
								}
								// Check if an item is queued for download.
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads start only on wifi, and only for downloadable
								// items that are not live streams.
								if (wifiAvailable && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.streamInfo.isLive()) {
											activity.cacheService.download(item.url, false, false);
										}
									}
								}
								else {
									// A playing or streaming item that isn't the current track is set to stopped.
									if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
										// A row left in PLAYING or STREAMING that is not the
										// service's current track is set to STOPPED.
										if (!isCurrentPlaylistPlaying || !isCurrent) {
											activity.cacheService.setItemStatus(location,
													CacheItem.CacheStatus.STOPPED);
											result = true;
										}
									}
								}
							}
							// Check on the state of the current track.
							if (isCurrentPlaylistPlaying && isCurrent) {
								// The current row's status follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. Every write sets
								// result.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(location, CacheItem.CacheStatus.STREAMING);
										result = true;
									}
									else {
										activity.cacheService.setItemStatus(location, CacheItem.CacheStatus.PLAYING);
										result = true;
									}
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// stored status.
									if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(location, CacheItem.CacheStatus.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file-existence check runs.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String location = item.url;
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getItem(location);
								// Check if the cached file is still there.
								boolean isComplete = isConnected && activity.cacheService != null && location != null && location.length() > 0 && new File(activity.cacheService.getItemPath(location)).exists();
								if (cacheItem.complete && !isComplete) {
									activity.cacheService.setItemComplete(location, false);
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast cannot fail for a completed
			// pass.
			boolean updateAdapter = ((Boolean) result).booleanValue();
			// A cancelled task skips the redraw even if records changed.
			if (!isCancelled() && updateAdapter) {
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
	 * Computes the control colours and applies them. textColor of -1 makes the active colour come
	 * from the toolbar theme; otherwise the swatch's text colour is used. The inactive colour
	 * starts equal to the active one and is replaced by the theme value when one exists.
	 */
	private void applyToolbarColors(int textColor) {
		// If the theme has no toolbar_theme either, activeColor keeps its previous value.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.valueToColor(
						ThemeUtils.getThemeValue(this, toolbarTheme));
			}
		} else {
			activeColor = textColor;
		}
		// With no toolbar theme, inactive and active are the same colour, so the indicators look
		// the same whether on or off.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// valueOrDefault falls back to activeColor when the theme yields no value.
			inactiveColor = ThemeUtils.valueOrDefault(
					ThemeUtils.getThemeValue(this, toolbarTheme),
					activeColor);
		}
		// Views are looked up fresh here instead of through the cached fields, so the colours
		// apply even before those caches are filled.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Indicators get the inactive tint here; the next updateShuffleIndicator or
		// updateRepeatIndicator call applies the active tint for modes that are on.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	@Override
	protected final void onUserLeaveHint() {
	}

	/**
	 * Stores the list scroll position and the playlist state each time the activity pauses.
	 */
	@Override
	protected final void onPause() {
		super.onPause();
		// Save preferences.
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACKINFO_DIALOG = 2;
	private static final int WAITING_DIALOG = 3;

	/**
	 * Creates the two managed dialogs. TRACKINFO_DIALOG inflates a view kept in trackInfoView, so
	 * onPrepareDialog and onSaveInstanceState can reach its children. WAITING_DIALOG is an
	 * indeterminate spinner whose cancel stops the info task.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACKINFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Null root: the view gets its layout parameters from the dialog it is placed in.
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps onSaveInstanceState from saving a
								// dismissed dialog's scroll position, and keeps onCreate from
								// treating the saved playlist as stale.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case WAITING_DIALOG:
				ProgressDialog waitingDialog = new ProgressDialog(this);
				dialog = waitingDialog;
				waitingDialog.setMessage(getString(R.string.getting_track_info));
				waitingDialog.setIndeterminate(true);
				waitingDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Only a running task is cancelled. Once showTrackInfo has cleared
								// the task, cancelling leaves the pending state to the posted
								// update.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									// removeDialog discards the managed instance, so the next
									// showDialog builds a fresh one through onCreateDialog.
									removeDialog(WAITING_DIALOG);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For track info it copies the fields into the views and hides each
	 * row whose text is empty. For the waiting dialog it starts the fetch for
	 * pendingTrackInfoItem, so showing that dialog is what begins the work.
	 */
	@Override
	protected final void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACKINFO_DIALOG:
				// The dialog's views are filled only while the flag is set.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView =
								(TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							// An empty title shows the track_has_no_title placeholder.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleView.setText(trackInfoTitle);
							}
							else {
								titleView.setText(getString(R.string.track_has_no_title));
							}
						}
						View headingView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Artist, album, year, stream status and description follow one pattern:
						// heading, divider and text are all VISIBLE when the text is non-empty,
						// and all GONE otherwise.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the new text has been
									// laid out; a direct scrollTo could be clamped to the old
									// content height.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case WAITING_DIALOG:
				// Picks the fetcher: metadata for live streams, AssetInfoTask for bundled assets,
				// StreamInfoTask for other URLs. Each reports through a callback that ends in
				// showTrackInfo or a failure runnable.
				if (pendingTrackInfoItem != null) {
					final AudioItem pendingItem = pendingTrackInfoItem;
					if (pendingItem.streamInfo.isLive()) {
						// A stream whose URL was recorded in lastBadHtml is shown with empty
						// metadata instead of being fetched again.
						if (isNewBadHtml(pendingItem.url)) {
							pendingTrackInfoItem = pendingItem;
							// Get the stream metadata.
							MetadataFetchTask task = new MetadataFetchTask(
									new Audio300461MetadataCallback(this, pendingItem));
							// Kept so the waiting dialog's cancel listener can stop this task.
							trackInfoTask = task;
							task.execute(new String[]{pendingItem.url});
						}
						else {
							showTrackInfo(pendingItem, TrackMetadata.empty());
						}
					}
					else {
						pendingTrackInfoItem = pendingItem;
						TrackInfoListener callback = new Audio300461TrackInfoListener(this, pendingItem);
						// Assets are opened as file descriptors from the APK's asset folder; other
						// items are probed by URL.
						if (pendingItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String filename = pendingItem.url;
								// The playlist is null until it is reloaded after a rotation.
								String parentFolder = playlist != null ? playlist.folder : "Audio300461";
								// Prepend the parent folder, if there is one.
								String path = parentFolder != null && !"".equals(parentFolder)
										? parentFolder + "/" + filename : filename;
								// Example path: folder "Audio300461" and filename "a.mp3" give
								// "Audio300461/a.mp3"; an empty or null folder leaves "a.mp3".
								// openFd throws IOException if no asset exists at that path.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// On failure the pending state is cleared and the dialog is shown
								// with the item's own fields only.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								// Show it with blank metadata.
								if (handler != null) {
									handler.post(new Audio300461UntaggedTrackInfo(this, pendingItem));
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{pendingItem.url});
						}
					}
				}
				else {
					// Nothing to show; close the waiting dialog.
					if (handler != null) {
						// With nothing pending, the failure runnable is posted so the waiting
						// dialog still closes.
						handler.post(new Audio300461TrackInfoFailure(this));
					}
				}
				break;
		}
	}

	/**
	 * A device counts as having phone service unless the telephony manager reports
	 * PHONE_TYPE_NONE; a missing manager also counts as having one.
	 */
	private boolean hasPhoneService() {
		// not all Android devices have service available
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks the submenu radio items that match the stored shuffle and repeat modes each time the
	 * menu is about to show.
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int itemToSelect = mode == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(itemToSelect);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		// Repeat mode.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem  != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemToSelect;
				switch (repeatMode) {
					case OFF:
						itemToSelect = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemToSelect = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemToSelect = R.id.repeat_mode_all;
						break;
					default:
						itemToSelect = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(itemToSelect);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound-type codes from setTrackAsWithPermission, and
	 * pendingPosition still holds the track index. An empty grant array means the prompt was
	 * dismissed, and nothing is set.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions,
								  int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared after every result, including request codes handled by
		// super.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Returning to an expandable playlist refreshes ads and checks the manager's status: EXPANDED
	 * triggers a new expansion, SAVED reloads the saved copy with a one-day maximum age, and any
	 * other status does nothing.
	 */
	@Override
	protected final void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// Check for expanded playlist.
			PlaylistStatus status = Audio300461_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) {
					long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
					startLoadPlaylist(maxAgeMillis);
				}
			}
		}
	}

	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	public final Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as being retained for a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, status and refresh state under the keys onCreate reads. The pending item
	 * is written only when non-null, so after a restore its absence means no fetch was running.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise the last stored value is not saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds to AudioService unless a binding exists or is under way,
	 * registers the three broadcast receivers, and syncs the seek bar. onStop reverses each step.
	 */
	@Override
	protected final void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service.
		if (!serviceBound && !serviceConnecting) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceConnecting = true;
			Intent serviceIntent = new Intent("com.melvetra.ringtonesmobilelegend.audio.action.START",
					null, this, AudioService.class);
			// PLAYER_TYPE is sent as 0 in the intent, whatever playerType holds.
			serviceIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// A null field means not registered; onStop nulls it after unregistering, which keeps
		// registrations balanced.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melvetra.ringtonesmobilelegend.broadcast.STATE_CHANGED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.POSITION_CHANGED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.TRACK_CHANGED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.ERROR");
			// The DEFAULT category is added to every filter here.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melvetra.ringtonesmobilelegend.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melvetra.ringtonesmobilelegend.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Uses whatever service state is known; the connection callback syncs again once bound.
		updateSeekBar();
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a freshly loaded playlist to the service and carries over its selection. If the
		// service's playlist is a different object that does not match the new one, nothing is
		// handed over. Otherwise the service's current track is located in the new playlist and
		// selected there, the playback state is copied, and the service takes the new playlist
		// with startIndex 0.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.currentPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepareFile();
				// Callers assign the new playlist to the field first, so this compares the
				// service's playlist with the new one.
				if (!audioPlaylist.isSame(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is reused only if the item there is still the
					// service's current item; otherwise the item is searched for.
					int currentServiceDisplayId = audioPlaylist.currentIndex();
					if (currentServiceDisplayId == -1 ||
							!AudioItem.tracksMatch(
									audioPlaylist.itemAt(currentServiceDisplayId), audioService.currentItem())) {
						AudioItem audioServiceItem = audioService.currentItem();
						if (audioServiceItem != null) {
							// The search goes by item first, then by URL. For example, a track
							// that moved from index 3 to index 5 during expansion is found at 5
							// and selected there.
							currentServiceDisplayId = newPlaylist.indexOf(audioServiceItem);
							// Fall back to the item's location.
							if (currentServiceDisplayId == -1) {
								currentServiceDisplayId = newPlaylist.indexOfUrl(audioServiceItem.url);
							}
						}
						else {
							currentServiceDisplayId = -1;
						}
					}
					// An index that was not found (-1) is ignored, leaving the new playlist's own
					// selection.
					if (newPlaylist.isValidIndex(currentServiceDisplayId)) {
						newPlaylist.setCurrentIndex(currentServiceDisplayId);
					}
				}
				// The new playlist takes the service's playback state so row indicators show it
				// straight away.
				newPlaylist.playbackState = audioService.playbackState();
			}
			// A service with no playlist at all skips the matching and simply takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the playlist manager's results. Load and expand results install the manager's
	 * current playlist and re-sync the service and UI; NOT_LOADED starts an expansion instead; an
	 * expansion error stops the refresh animation.
	 */
	public final class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Was the running audio service attached to the old playlist?
				boolean attachToNewPlaylist = false;
				// Decided before the swap: the service is re-attached only if it had no playlist
				// or was on the playlist being replaced, so other playback is left alone.
				if (audioService != null
						&& (audioService.currentPlaylist() == null || audioService.currentPlaylist().matches(playlist))) {
					attachToNewPlaylist = true;
				}
				// Modes are read from preferences before the swap and re-applied, because the
				// loaded playlist may carry the modes it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio300461_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Only a non-null result replaces the playlist; otherwise the old one and its
					// adapter stay.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing runs before the adapter update so the selection carried over from
					// the service is in place when the list redraws.
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Save the playlist.
					savePlaylistToFile();
					// A loaded playlist is saved again right away; the expanded branch does not do
					// this, because the expand intent asks the manager to save itself.
					if (attachToNewPlaylist) {
						// Attach the running audioService to the new playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After the swap the seek bar and blink state are rebuilt for the new
					// playlist.
					updateSeekBar();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
								if (blinkHelper != null) {
									blinkHelper.start();
								}
							}
						}
					}
				}
			}
			else if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist was not loaded. Start expanding.
				expandPlaylist();
			}
			else if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Was the running audio service attached to the old playlist?
				boolean attachToNewPlaylist = false;
				// Same re-attach test as for a loaded playlist, again made before the playlist
				// changes.
				if (audioService != null
						&& (audioService.currentPlaylist() == null || audioService.currentPlaylist().matches(playlist))) {
					attachToNewPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio300461_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (attachToNewPlaylist) {
						// Attach the running audioService to the new playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here.
			}
			else if ("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus constant name, since it is parsed with
				// valueOf; a missing extra is ignored.
				String statusString = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the audio service, unregisters the receivers and drops the cached views.
	 * The cache service connection is not unbound here.
	 */
	@Override
	protected final void onStop() {
		super.onStop();
		// Save the playlist when we leave the activity.
		if (playlistExpandable) {
			// Skipped while the manager is busy so this save does not run alongside the manager's
			// own save or expansion.
			if (!Audio300461_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from services.
		if (serviceBound || serviceConnecting) {
			// Unbinding while the connection is still pending also cancels that pending bind.
			unbindService(audioConnection);
			serviceBound = false;
			serviceConnecting = false;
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
		// These cached views are looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Asks the playlist manager to save the playlist to this screen's JSON file. The playlist goes
	 * through the manager's static setCurrentPlaylist rather than the intent, and is set before
	 * startService.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.action.SAVE", null, this,
				Audio300461_PlaylistManager.class);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME", "Audio300461_playlist.json");
		Audio300461_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns the stored shuffle mode, SEQUENTIAL if none is stored. The playlist and service
	 * fallbacks are reached only when getSharedPreferences returns null. A stored string that is
	 * not a ShuffleMode name makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		// The saved preference takes precedence over the playlist and the service.
		ShuffleMode shuffleMode = null;
		SharedPreferences sharedPref =
				getSharedPreferences("com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			// Get the last mode from the shared preferences.
			shuffleMode = ShuffleMode
					.valueOf(sharedPref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffleMode = audioService.shuffleMode();
				}
				else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		// The saved preference takes precedence over the playlist and the service.
		RepeatMode repeatMode = null;
		SharedPreferences sharedPref =
				getSharedPreferences("com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			// Get the last mode from the shared preferences.
			repeatMode = RepeatMode
					.valueOf(sharedPref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					repeatMode = audioService.repeatMode();
				}
				else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. It first gives
	 * the manager an empty playlist carrying this screen's key, modes and owner class. The intent
	 * passes the array ids and the file name and asks for a save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.Audio300461.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio300461_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio300461/playlist_783603_245788_300461";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// Must come before startService, since the manager reads its current playlist when the
		// expansion runs.
		Audio300461_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio300461_track_files);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio300461_track_titles);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio300461_track_descriptions);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio300461_track_types);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME",
				"Audio300461_playlist.json");
		intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	/**
	 * Adapter row tap: negative display ids are ignored; otherwise the track plays at once.
	 */
	@Override
	public final void onTrackSelected(int displayId) {
		if (displayId >= 0) {
			// Just play the track.
			playTrack(displayId);
			// Analytics event details; nothing is reported here.
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Analytics title, taken from the activity title string.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio300461_activity_title);
	}

	@Override
	protected final String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service is on this playlist; otherwise it is
			// disabled and left as it is.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek bar's range is the track duration, so progress values are positions
					// in the same units the service reports.
					seekBar.setMax(audioService.duration());
					// The title is re-read from the service only after the title view cache was
					// cleared, for example by playTrack or onStop.
					if (titleView == null) {
						setTrackTitle(audioService.currentTitle());
					}
					int position = audioService.currentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.duration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second polling only while playing; each call while playing
					// posts another updater.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so programmatic progress updates do not loop back
						// into seekTo.
						if (fromUser) {
							if (audioService != null) {
								// If the service has moved to another playlist, the label still
								// follows the drag but no seek is sent.
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Play and pause buttons follow the service's current state.
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It restores the
	 * saved scroll row, and if a refresh is pending with a service present it starts track 0.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter gets this activity as its context and both listeners, plus the row
			// layout.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_audio300461));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore saved position.
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				// The scroll row comes from the activity-private preferences written by
				// savePreferences, not from the shared AudioActivity file.
				int index = sharedPref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Handle a pending refresh once the playlist and the service are available.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.currentPlaylist());
				// Playback restarts only when the service is stopped, or paused on a different
				// playlist; a track paused on this playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's playback state and current index in
	 * the activity-private preferences. Nothing is stored before the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row, such as an empty list, is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
				if (sharedPrefEditor != null) {
					sharedPrefEditor.putInt("listIndex", index);
					if (playlist != null) {
						// The state is stored as the enum name, with the current index next to it.
						sharedPrefEditor.putString("playerState", playlist.playbackState.name());
						sharedPrefEditor.putInt("currentTrack", playlist.currentIndex());
					}
					sharedPrefEditor.commit();
				}
			}
		}
	}

	/**
	 * Routes the control buttons. Play sends the current playlist and index to the service; pause
	 * and stop send intents; prev and next go to the service when it is on this playlist and
	 * otherwise only move the local selection; the indicators cycle the modes with a toast.
	 */
	@Override
	public final void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets our playlist again on every play press, so play also works
					// after another screen used the service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.playAction(),
							null, this, audioService.getClass());
					// With no playlist the index is 0.
					playIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TRACK_INDEX",
							playlist != null ? playlist.currentIndex() : 0);
					playIntent.putExtra("com.melvetra.ringtonesmobilelegend.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					// Analytics event details; nothing is reported here.
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause the audio service.
					Intent stopIntent = new Intent(audioService.pauseAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop playing the audio service.
					Intent stopIntent = new Intent(audioService.stopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// Prev and next go through the service only when it is on this playlist; otherwise
				// the list selection moves without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.previousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						// The playlist hasn't finished loading yet, so there's nothing we can do.
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.nextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						// Local advance uses the MANUAL reason, which lets the playlist treat it
						// as a user step.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						// The playlist hasn't finished loading yet, so there's nothing we can do.
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE using the stored mode.
				ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (mode) {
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

	/**
	 * Shows the pause button and hides play only while playback is running and the service is on
	 * this playlist; in every other case play is shown and pause hidden.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (isPlaying && isCurrentPlaylistPlaying()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
