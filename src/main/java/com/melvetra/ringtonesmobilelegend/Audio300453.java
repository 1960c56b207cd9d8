/*
 * Runs a screen that lists audio tracks, plays them through a bound audio service, and can set a
 * track as the ringtone, notification sound or alarm sound. The playlist is built either straight
 * from string-array resources or, when those resources make it expandable, by a separate playlist
 * manager service that loads, expands and saves it and reports back through broadcasts that
 * PlaylistManagerReceiver handles. The activity binds to the audio service in onStart and unbinds
 * in onStop. Once connected, it shares one Playlist instance with the service when the two match,
 * and AudioServiceReceiver keeps the seek bar, time labels and play/pause buttons in step with
 * playback broadcasts. Setting a sound first checks write-settings access and then storage
 * permission, holding the request in pendingPermissionRequest and pendingPermissionItem until the
 * answer arrives; track details are fetched behind a progress dialog and kept in fields that are
 * saved with the instance state.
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

/**
 * This class defines the playlist browser.
 */
public class Audio300453 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, one day. Passed as the maximum age to the
     * playlist manager's load action; onCreate passes 0 instead when track info is showing or
     * still pending.
     */
    protected static final long DAY_MS = 1000L * 60L * 60L * 24L;
    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this activity shares one policy; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentPolicy sParentPolicy = new AndromoActivity.ParentPolicy();

    /**
     * -1 means no colour chosen yet; onCreate replaces it with the default theme colour, and share
     * falls back to that colour's name when there is no other text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Root of the inflated track-info layout. onCreateDialog sets it for dialog 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Compared against a live item's URL in isNewErrorHtml. When they are equal, metadata fetching
     * is skipped. The field is volatile, so a write on one thread is visible to reads on another;
     * it survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose details the progress dialog (id 3) is fetching. It is set before showDialog(3),
     * read in onPrepareDialog, cleared by showTrackInfo or by cancelling, and saved under
     * "GettingTrackInfo" so a recreated activity can fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * -1 means no pending request; otherwise 1, 2 or 3 for ringtone, notification or alarm, always
     * paired with pendingPermissionItem. The pair is carried across the write-settings screen and
     * the runtime permission dialog.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position of the track waiting for a sound assignment; -1 when none is pending.
     */
    private int pendingPermissionItem = -1;

    /**
     * The three receivers are created and registered in onStart only while null, then unregistered
     * and set back to null in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True only between onServiceConnected and either a disconnect or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Cleared in onCreate. While true, the next service connection or adapter setup plays track 0
     * and then clears it.
     */
    private boolean pendingAutoPlay;
    private boolean cacheBound;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType currentPlayer = PlayerType.STREAM;

    // State that needs to be saved when activity is stopped.
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info ScrollView. It is saved with the instance state and
     * reapplied after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * fillTrackInfo sets this and the fields below it; onPrepareDialog hides any section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is restored
     * in onCreate and compared with the no_track string to decide whether to blank the title on
     * stop.
     */
    private String statusText;

    /**
     * Each allow flag gates both the context-menu entry built in buildContextMenu and the matching
     * handler in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareVisible = true;

    /**
     * Background fetch that feeds the track-info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Null until it is built from resources or delivered by the playlist manager. It is replaced
     * by the service's own instance when the two match, so both sides then see the same current
     * index and modes.
     */
    private Playlist playlist;
    /**
     * Computed from the track-type and file resources by Playlist.isExpandable. When true, loading
     * goes through the playlist manager, the list is saved in onStop, and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * One Toast reused by showToast, so each message replaces the previous text instead of
     * creating another toast.
     */
    private Toast toast = null;

    /**
     * Looked up again on every updateSeekBar call and nulled in onStop, because the view can
     * change between starts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick; when true the next tick makes the current-time label visible.
     */
    private boolean blinkOn = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and also when the refresh action is removed; the
     * animation helpers check it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the menu exists. onCreateOptionsMenu
     * replays it once the item is available, and it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when the platform retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Initial colour values, overwritten by applyThemeColors. primaryColor keeps its initial value
     * only when no colour is passed and the theme has no toolbar theme id.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy. It is not cleared
     * on disconnect or unbind, so code may still call it while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * True from the bindService call until onStop. It stops onStart from binding twice before the
     * connection arrives, and lets onStop unbind a connection that is still pending.
     */
    private boolean serviceStarting = false;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Pulls the service out of the binder, refreshes the controls, then reconciles playlists:
        // the activity adopts the service's instance when they match, hands its own list to an
        // idle service, and otherwise leaves the service's other playlist alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // audioService is set now, so the seek bar can read position and duration.
            updateSeekBar();

            // A paused service makes the current-time label blink, the same as a Paused broadcast
            // does.
            if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.currentPlaylist();

                // The service already holds a non-empty playlist. It is adopted only if it matches
                // ours; if it doesn't match, nothing is handed over and the service keeps its own
                // list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Share the service's playlist instance so both see the same state.
                        playlist = servicePlaylist;
                        // Every place that hands over or shares a playlist resets the start index
                        // to 0 and turns auto-play off before any later play request.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so ours becomes its playlist.
                    // After this, isPlayingOurPlaylist holds and the receivers start reacting to
                    // playback broadcasts.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A deferred auto-play request runs only after the playlists have been reconciled,
                // so track 0 refers to the shared list.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The mode indicators are read from shared preferences, so they show correctly
            // whichever playlist instance is now in use.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Unwraps the cache service and asks it for the cache data file that belongs to this
            // screen's playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            audioCacheService.requestCache("Audio300453_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cached store is dropped along with the connection.
            cacheStore = null;
        }
    };

    private AudioCacheStore cacheStore;

    /**
     * A Handler created without a Looper binds to the thread that builds the activity, the main
     * thread. Runnables posted by showTrackInfo and onPrepareDialog therefore touch views on the
     * UI thread whichever thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each tick toggles the current-time label between visible and invisible; BlinkHelper decides
     * how often ticks happen. stopBlinking forces the label visible again so it never stays
     * hidden.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service's position, then reschedules itself
     * one second later only while the service is playing. The loop therefore ends by itself on
     * pause or stop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.currentPosition();

                    // -1 means the service has no position. SeekBar clamps -1 to its minimum, and
                    // the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Interface for controller class that provides additional options in the context menu for
     * the current item.
     *
     * @param menu The context menu to which items are added.
     * @param position The clicked item position.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // Every entry uses the list position as its item id, so onContextItemSelected gets the row
        // back from getItemId(); the group id says which action was picked.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens the track-info dialog for this row.
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // Generic header when the row has no item; the sound and share entries below are
                // still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs telephony. hasTelephony also answers true when there is no
            // TelephonyManager, so the entry is hidden only on devices that report no phone type.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Override so that items in context menu can be handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Starts as true, so any group in the switch counts as handled even when its guard skips
        // the action; only the default branch and the -1 id defer to super.
        boolean handled = true;
        // The item id is the list position set by buildContextMenu; -1 marks an item that is not
        // one of this list's entries.
        int position = menuItem.getItemId();

        if (position != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case 1: // ringtone
                    if (allowRingtone) {
                        // Sound assignment needs two grants in order: write-settings access here,
                        // then storage permission in setSoundWithPermission. Below API 23
                        // canWriteSettings is always true.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            // Sends the user to the system write-settings screen; the flow
                            // continues in onActivityResult with request code 50.
                            showWriteSettingsPrompt(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            showWriteSettingsPrompt(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            showWriteSettingsPrompt(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (allowShare) {
                        Intent intent = null;

                        if (playlist != null) {
                            // Share text is built from the row's item; a missing item or a missing
                            // playlist produces an error toast and no intent.
                            AudioItem item = playlist.itemAt(position);

                            if (item != null) {
                                String msg = buildNowPlayingText(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ThemeColors.getColorName(
                                            this, themeColor));
                                }
                                // A plain-text ACTION_SEND intent started directly, with no
                                // chooser wrapper.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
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

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(position);

                        if (item != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackItem to start the fetch that fills dialog 2.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(position);

                        // Only downloadable items that are not live streams can be cached.
                        if (item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
                            // Calls the bound cache service directly. Otherwise it starts the
                            // service with a DOWNLOAD intent whose AUTOPLAY extra matches the
                            // third download() argument, here true for download-and-play.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.melvetra.ringtonesmobilelegend.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", item.url);
                                intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(position);

                        if (item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
                            if (audioCacheService != null) {
                                // Same as download-and-play, but with auto-play false on both
                                // paths.
                                audioCacheService.download(item.url, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.melvetra.ringtonesmobilelegend.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", item.url);
                                intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent path.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.itemAt(position);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service is playing this playlist and this
                    // row is its current track; otherwise they do nothing.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.currentPlaylist())
                            && playlist.isPlayingIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The intent targets the service's own class with the action string it
                        // reports for pause.
                        Intent intent = new Intent(audioService.pauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.currentPlaylist())
                            && playlist.isPlayingIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.stopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // start over
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        // If this row is the one playing, the player seeks to 0 and the saved
                        // progress is reset. For any other row only the saved progress is reset,
                        // and that needs the cache service; with neither, nothing changes and the
                        // list is not redrawn.
                        if (playlist.matches(audioService.currentPlaylist())
                                && playlist.isPlayingIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            // Redraw so the row shows its reset progress.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(position);

                        if (item != null) {
                            // Delete goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.url);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.melvetra.ringtonesmobilelegend.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to super, and its answer becomes the result.
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Stores the request, then checks storage permission. If it is granted, the sound is assigned
     * at once and the pending pair is cleared. If not, permission is requested with requestCode as
     * the request code (1, 2 or 3), so onRequestPermissionsResult can map the answer back to a
     * sound type and read pendingPermissionItem.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the request is made only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter; it still holds the
                                // requestCode stored above unless another request replaced it
                                // while the dialog was open.
                                ActivityCompat.requestPermissions(Audio300453.this,
                                        new String [] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the pending request
                                // so a later grant cannot act on it.
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else {
                // No rationale needed: the system dialog is shown directly.
                ActivityCompat.requestPermissions(this,
                        new String [] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        }
        else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
            // other code assigns nothing but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that ringtones go only to devices with
     * telephony. Each failed check shows its own toast. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the ringtone type.
     */
    private void startSetRingtone(int listIndex, int ringtoneType) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());

        if (mediaMounted) {
            if (playlist != null) {
                // An invalid index leads to the could-not-get-item toast rather than an exception.
                AudioItem item = playlist.isValidIndex(listIndex) ?
                        playlist.itemAt(listIndex) : null;

                if (item != null) {
                    if (!item.streamInfo.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio300453.this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.melvetra.ringtonesmobilelegend.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.melvetra.ringtonesmobilelegend.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.melvetra.ringtonesmobilelegend.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // The type label is put into the message; getTypeLabel accepts only the
                        // three RingtoneManager types passed here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (album, artist, year) url" from whichever parts are non-empty, then wraps it
     * in the listening_to string. For example, title "Rain" with artist "Kai" and no album or year
     * gives "Rain (Kai)", followed by a space and the URL if the item has one. With no title only
     * the URL is used, and a null item gives an empty message.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                msg = title;

                // Parentheses appear only when at least one of album, artist or year is present;
                // they are joined with ", " in that fixed order.
                if (haveAlbum || haveArtist || haveYear) {
                    msg += " (";

                    if (haveAlbum) {
                        msg += album;
                        if (haveArtist) {
                            msg += ", " + artist;
                        }
                        if (haveYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        msg += artist;
                        if (haveYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                // msg already holds the non-empty title here, so the separating space is always
                // added before the URL.
                if (item.hasUrl()) {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += item.url;
                }
            }
            else {
                String url = item.url;

                if (url != null && url.length() > 0)
                    msg = item.url;
            }
        }
        // Even an empty message goes through the listening_to format.
        return getString(R.string.listening_to, msg);
    }

    /**
     * From API 23 (M) writing system settings needs a special grant queried with
     * Settings.System.canWrite; earlier versions treat it as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes from there; Cancel or
     * dismissing clears the pair.
     */
    private void showWriteSettingsPrompt(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int action) {
                    switch (action) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen for this app only.
                            intent.setData(Uri.parse(
                                    "package:com.melvetra.ringtonesmobilelegend"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finds the label on first use and does nothing if the layout has no such view; the other text
     * setters follow the same pattern.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the track at the given position.
     *
     * @param position The position of the selected item.
     */
    private void playTrackAt(int position) {
        // The playlist's current index moves even when no track can be played, such as when the
        // service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so without an adapter nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Our playlist is handed over before the play intent, so the TRACK_INDEX extra refers
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // startService keeps the service running on its own, apart from any binding; the
            // intent names the track by position.
            Intent intent = new Intent(audioService.playAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes the next updateSeekBar look it up again and refresh
            // the title from the service.
            trackTitleView = null;

            // audioService can still be set while unbound, for example after onStop unbinds, so
            // the same intent is used to bind again; the connection callback then updates the seek
            // bar.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * The first call creates an adapter for the current playlist; later calls only swap the
     * playlist into the existing adapter. It then scrolls to the row saved by savePlaylistState
     * and runs any deferred auto-play.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio300453);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                // Defaults to the top row when nothing has been saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean playingThis = playlist.matches(audioService.currentPlaylist());

                // Auto-play starts track 0 when the service is stopped, or when it is paused on a
                // different playlist. It does not interrupt playback, and it leaves this playlist
                // paused if it already is.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
                // Cleared whether or not playback started, so auto-play is tried only once.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, giving targetCacheMs as the
     * maximum age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long targetCacheMs) {
        Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.action.LOAD",
                null, this, Audio300453_PlaylistManager.class);
        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME",
                "Audio300453_playlist.json");
        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS",
                targetCacheMs);
        startService(intent);
    }

    /**
     * Builds an empty template playlist with the fixed key, the stored shuffle and repeat modes
     * and this class as owner, then asks the manager to fill it from the track resource arrays and
     * save it. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio300453_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Same key string as the resource-built playlist in onCreate.
        builder.key = "Audio300453/playlist_783603_245788_300453";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();

        // The template goes through a static setter on the manager and is set before startService,
        // so it is in place when the EXPAND intent is handled.
        Audio300453_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio300453_track_files);
        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio300453_track_titles);
        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio300453_track_descriptions);
        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio300453_track_types);
        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME",
                "Audio300453_playlist.json");
        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Looks up the seek bar each time and enables it only while the service is playing our
     * playlist. With a current track it sets the maximum to the duration, shows position and total
     * time, starts the one-second progress loop if playing, installs the drag listener and syncs
     * the play/pause buttons. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                boolean hasTrack = audioService.hasTrack();

                if (hasTrack) {
                    // The maximum uses the same units the service reports for positions, so
                    // setProgress(position) lines up with the duration label.
                    seekBar.setMax(audioService.duration());

                    // The title is refreshed only when the cached view was cleared, as after
                    // playTrackAt or onStop.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.currentTitle());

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

                    // -1 means the duration is not known yet; the label then shows 0:00.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
                else {
                    // No current track: the bar is reset and the listener and buttons below are
                    // still set up.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        ;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The programmatic setProgress calls from the
                        // progress loop and receivers also trigger this callback but are ignored,
                        // so they cannot feed back into seekTo.
                        if (fromUser && audioService != null) {
                            // Seeks only while our playlist is the one playing, but the label
                            // still follows the drag.
                            if (isPlayingOurPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        ;
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows only when playback is running and the playlist is ours; otherwise the
     * play button shows. For example, while the service plays another screen's playlist, this
     * screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean ourPlaylist = isPlaying && isPlayingOurPlaylist();

        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);

        if (playButton != null) {
            if (ourPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (pauseButton != null) {
            if (ourPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when a service is connected and it currently holds a playlist that matches ours.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.currentPlaylist());
    }

    /**
     * True for any non-null URL except the one recorded in lastBadHtml; for that URL
     * onPrepareDialog shows empty metadata instead of fetching.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to resolve the path, then checks that the file exists on disk.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getItemPath(url)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
     * other value.
     */
    private String getTypeLabel(int ringtoneType) {
        String res;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                res = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return res;
    }

    /**
     * Applies the mode to the service and to our playlist, updates the icon, and stores it as
     * REPEAT_MODE in the shared AudioActivity preferences that loadRepeatMode reads. commit()
     * writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name so valueOf can read it back in loadRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE name wins and defaults to SEQUENTIAL when absent; valueOf throws
     * for a name that is not a ShuffleMode. The playlist, service and SEQUENTIAL fallbacks are
     * used only when getSharedPreferences gives null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.shuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.repeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the mode on our playlist, reshuffling it when SHUFFLE is picked. The service's playlist
     * gets the mode too, and is shuffled separately only when it is not the same content as ours.
     * The mode is stored as PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.currentPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameContent(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.melvetra.ringtonesmobilelegend.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary colour; SHUFFLE keeps the current drawable
     * and only switches to the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators come from stored preferences, not from the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, it records the request so
     * onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Always clears the deferred flag, so a stop that arrives before the menu exists cancels a
     * start that is still waiting.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Does nothing until the time label has been found; when it runs, the label is left visible
     * whatever blink phase it was in.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the layout has no title view, so the text survives for
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track position when
     * the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Compared against the playlist field, which both receivers have already set to
        // newPlaylist. If the service holds a different instance that does not match, nothing is
        // handed over. If it matches, the service's current index carries over when it still
        // points at the service's current item; otherwise the item is looked up in the new list by
        // identity, then by URL. For example, service index 3 that agrees with its current item
        // makes index 3 current in the new list, and a failed lookup (-1) leaves the index
        // unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.currentPlaylist();

            if (serviceList != null) {
                Playlist.prepareFile();

                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int listIndex = serviceList.currentIndex();

                    if (listIndex == -1 || !AudioItem.tracksMatch(serviceList.itemAt(listIndex),
                            audioService.currentItem())) {
                        AudioItem item = audioService.currentItem();

                        if (item != null) {
                            listIndex = newPlaylist.indexOf(item);

                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            listIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex))
                        newPlaylist.setCurrentIndex(listIndex);
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it is the same instance.
                newPlaylist.playbackState = audioService.playbackState();
            }
            // Reached for a matching list or when the service has no playlist; a non-matching list
            // returned earlier.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * With stream metadata, the title becomes the item title, two line breaks and the song title
     * (if any), and the stream section lists online state, current and unique listeners, peak,
     * maximum and bitrate on separate lines. Without it, only the item title and description are
     * used. Artist, album and year are always blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata status) {
        // Null or the empty metadata marker means there is no stream data to show.
        if (status != null && status != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            if (status.songTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + status.songTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(status.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, status.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, status.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, status.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a fetch callback on any thread. The dialog work is posted to the
     * main-thread handler: it removes the progress dialog, fills the info fields, resets the
     * scroll and shows dialog 2. Clearing the task and pending item first means a cancel or save
     * that comes later no longer refers to the finished fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata status) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog instead of only hiding it, so
                    // the next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Receives playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handler for the receipt of audio service intents.
         *
         * @param context The context of the application.
         * @param intent The intent instance.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing our playlist, so another
            // screen's playback cannot change these controls.
            String action = intent.getAction();

            if (isPlayingOurPlaylist()) {
                if ("com.melvetra.ringtonesmobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                    String stateAction = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.STATE");
                    // The STATE extra carries a PlaybackState enum name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateAction);

                    switch (playbackState) {
                        // The pause button appears as soon as preparing starts, before audio is
                        // actually playing; blinking stops and the time resets.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.currentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar may not have been looked up yet in this start, so it is
                            // found here before it is reset.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Blanks the title on stop unless it already shows the no-track text,
                            // so that message stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            // updateSeekBar reloads the duration for the new track and restarts
                            // the one-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so rows can show their new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melvetra.ringtonesmobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only once the seek bar has been looked up; a missing
                    // extra counts as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.melvetra.ringtonesmobilelegend.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.melvetra.ringtonesmobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                            "com.melvetra.ringtonesmobilelegend.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. Otherwise, while the service is stopped, a real
                    // title is replaced by "" unless the title already shows no_track; for example
                    // "Rain" after a stop shows blank.
                    if (title == null || title.length() == 0)
                        title = getString(R.string.no_track);
                    else {
                        if (audioService != null && audioService.playbackState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                title = "";
                        }
                    }
                    setTrackTitle(title);
                }
                else if ("com.melvetra.ringtonesmobilelegend.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.melvetra.ringtonesmobilelegend.broadcast.ERROR".equals(action)) {
                    // Error messages take the place of the track title.
                    String msg = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.ERROR_MESSAGE");

                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that the instance is being retained; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Setup for the controller object with the given Bundle data.
     *
     * @param savedInstanceState The saved state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio300453_activity_title);

        // The playback controls come from a ViewStub. NO_ID as the inflated id leaves the inflated
        // root with its own layout id instead of the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next, shuffle and repeat all go to onClick; buttons missing from
        // the layout are skipped.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // There is no null check: the layout must contain R.id.recycler. A fixed-size, vertical
        // linear list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getDefaultColor(this);
        }
        boolean needPlaylist = false;

        // Restores track-info and status fields. A restored pending item means its fetch must run
        // again, so the playlist load below asks for maximum age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                needPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh-animation and expandability flags come back so a load or expand that is
            // still running keeps its UI.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;

        // Starts a load only when the manager is not already loading or expanding; otherwise its
        // result arrives through the receiver registered in onStart.
        if (!Audio300453_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio300453_track_types,
                    R.array.Audio300453_track_files);

            if (playlistExpandable) {
                // Maximum age 0 when track info is showing or pending; otherwise one day
                // (86,400,000 ms).
                long targetLoadMs = showingTrackInfo || needPlaylist ? 0L : Audio300453.DAY_MS;
                needRefreshAction = true;
                loadPlaylist(targetLoadMs);
            }
            else {
                // A non-expandable playlist is built here from the resource arrays, and the
                // adapter is set up at once without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio300453/playlist_783603_245788_300453";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio300453_track_files,
                        R.array.Audio300453_track_titles, R.array.Audio300453_track_descriptions,
                        R.array.Audio300453_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                setupPlaylistAdapter();
            }
        }
        else {
            // A fresh instance works out expandability itself; a recreated one keeps the value
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio300453_track_types, R.array.Audio300453_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already in progress shows the refresh animation; it is deferred until the
            // menu exists.
            if (Audio300453_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1, the primary colour comes from the toolbar theme value when the theme resolves an
     * id; otherwise the given colour is used. The secondary colour starts equal to the primary and
     * is replaced by the theme value when present. Primary tints play, pause, previous, next, the
     * title and both time labels; secondary tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (id != 0) {
                primaryColor = ThemeUtils.valueToColor(ThemeUtils.getThemeValue(this, id));
            }
        }
        else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int id =  ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (id != 0) {
            secondaryColor = ThemeUtils.valueOrDefault(ThemeUtils.getThemeValue(this, id), primaryColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null)
            text.setTextColor(primaryColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryColor);

        image = (ImageView) findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);

        if (text != null)
            text.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int color) {
        // -1 means no default swatch, so the controls background is left alone; the tint is
        // applied either way.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(color);
    }

    /**
     * Share is pinned as an always-visible action when shareVisible is set and removed otherwise.
     * Refresh is kept only when needed, and a deferred refresh animation starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refreshes the player type, binds to the audio service unless a bind is done or pending, and
     * registers the three receivers. updateSeekBar then shows the state at once if audioService
     * survived a stop; otherwise the bar stays disabled until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        currentPlayer = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent always asks for player type 0, whatever currentPlayer holds.
            intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.melvetra.ringtonesmobilelegend.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvetra.ringtonesmobilelegend.broadcast.ERROR");
            // The filters include CATEGORY_DEFAULT, so matching broadcasts must carry no category
            // or only this one.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.melvetra.ringtonesmobilelegend.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.melvetra.ringtonesmobilelegend.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves the playlist when it is expandable and the manager is not already saving or expanding,
     * cancels the cache task and unbinds. Unbinding also covers a bind that is still pending,
     * since bindService was already called. Each receiver registered in onStart is unregistered,
     * and cached views are dropped so onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio300453_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Save the state of the activity just prior to losing focus.
     */
    @Override
    protected void onPause() {
        // Stores the list scroll and playback state every time the activity leaves the foreground.
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        ;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Allowed or not according to the static parent policy for the "material" key.
        return sParentPolicy.isAllowed(this, "material");
    }

    /**
     * Save the current activity state for later reload.
     */
    private void savePlaylistState() {
        // The first fully visible row is saved, or 0 when none is fully visible, in the activity's
        // private preferences; setupPlaylistAdapter scrolls back to it. These preferences are
        // separate from the shared AudioActivity file used for shuffle and repeat modes.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist is passed through the manager's static holder before the SAVE intent, the
        // same handoff used for expanding.
        Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.action.SAVE",
                null, this, Audio300453_PlaylistManager.class);
        intent.putExtra("com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.FILENAME",
                "Audio300453_playlist.json");

        Audio300453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Save option states
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Key names must match the reads in onCreate exactly, including "LastBad7Html". The
        // pending item is stored only when there is one.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, reads the manager's last status: EXPANDED triggers a new
     * expansion, SAVED a load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio300453_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio300453.DAY_MS);
            }
        }
    }

    /**
     * Resumes a pending sound assignment once the write settings permission has been granted.
     *
     * @param requestCode The request code identifying what the activity was used for.
     * @param resultCode Indicator of the result of the request.
     * @param data Return data for the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and write access is checked again. If it was granted and a
        // request is pending, the flow continues to the storage-permission step; if not, the
        // pending pair is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished track-info fetch so it cannot post dialogs to a destroyed
        // activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles clicks on the music control buttons.
     *
     * @param v The clicked view.
     */
    @Override
    public void onClick(View v) {
        // Play hands our playlist to the service and plays the playlist's current index, or 0
        // without a playlist. Pause and stop go straight to the service. Previous and next move
        // the service when it plays our list, and otherwise only the local cursor. Shuffle and
        // repeat cycle the stored modes.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.playAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.pauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While another playlist (or none) is playing, previous just moves our cursor and
                // redraws the list without starting playback.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.previousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.nextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Next moves the local cursor as a manual step.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so it stays consistent
                // with the indicator.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the toast once with empty text and then only replaces its text; null or empty
     * messages show nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Override to provide UI-specific dialogs.
     *
     * @param id The unique dialog identifier.
     * @return The dialog prepared for display or null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in an inflated view kept in trackInfoView; OK or cancel clears
        // showingTrackInfo so it is not shown again after recreation. Dialog 3 is an indeterminate
        // progress dialog; cancelling it stops the fetch and removes the dialog so the next
        // request builds a new one.
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(Audio300453.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
                        trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3: // progress while fetching track info
                ProgressDialog pd = new ProgressDialog(Audio300453.this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running; after showTrackInfo has
                        // cleared the task, a cancel leaves the dialog registered.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with heading, divider line and text shown or
     * hidden together for each section. Dialog 3 starts the fetch for pendingTrackItem: metadata
     * for live streams, asset or stream tag reading for files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll position is reapplied in a post so it runs after layout has
                        // measured the text; only the description section triggers it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // A missing item posts the failure runnable instead of fetching.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.streamInfo.isLive()) {
                    // A URL matching lastBadHtml skips the fetch and shows the dialog with empty
                    // metadata straight away.
                    if (isNewErrorHtml(item.url)) {
                        pendingTrackItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio300453MetadataCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    TrackInfoListener listener = new Audio300453TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String trackUrl = item.url;
                            // The playlist is null until it is reloaded after a rotation.
                            String folder = playlist != null ? playlist.folder : "Audio300453";
                            // Joins folder and file with "/" unless the folder is null or empty;
                            // for example folder "tones" and file "a.mp3" give "tones/a.mp3".
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + trackUrl : trackUrl;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted to show the item with no tag data.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio300453UntaggedTrackInfo(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[] { item.url });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio300453TrackInfoFailure(this));
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio300453_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks the menu items matching the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored modes: SEQUENTIAL ticks shuffle_mode_off
        // and any other mode ticks shuffle_mode_on. Repeat starts at repeat_mode_off and is
        // replaced according to the stored mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int matchId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem active = sub.findItem(matchId);
                if (active != null) {
                    active.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                int matchId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        matchId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        matchId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        matchId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem active = sub.findItem(matchId);
                if (active != null) {
                    active.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Override so that items in the options menu can be handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Share prefers the service's current track, using its title unless it is the no-track
        // text, plus its URL. Without a service track it uses the playlist's current item, and
        // finally the theme colour name. Refresh saves the scroll and re-expands the playlist.
        // Repeat entries count as handled only when a playlist exists; shuffle entries are never
        // marked handled, so super also sees them.
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String msg = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.currentTitle();
                    // The no-track placeholder is not shared as a title; the URL may still be
                    // added.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem item = audioService.currentItem();

                    if (item != null && item.hasUrl()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += item.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    // Used only when no service track exists and the playlist has a current index
                    // other than -1.
                    msg = buildNowPlayingText(playlist.currentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeColors.getColorName(
                            this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.stopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list returns to the same row.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // handled stays false, so super.onOptionsItemSelected also runs for both shuffle
                // entries.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Interface for permission request results.
     *
     * @param requestCode The request code.
     * @param permissions The requested permissions.
     * @param grantResults The permission grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission and map to ringtone, notification and
        // alarm, using the item index stored before the request. A denial or empty results (for
        // example an interrupted request) assign nothing. The pending pair is cleared in every
        // case, including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reconciles each playlist row's cache entry with the network and player state on a background
     * thread, returning true when any entry changed so onPostExecute redraws the list on the UI
     * thread. The activity field must be set before execute because it is read right away.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {

        Audio300453 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                Playlist playlist = activity.playlist;
                // Network state is read once per pass, not once per row.
                boolean isWifi = NetworkUtils.isWifi();
                boolean isOnline = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    AudioService service = activity.audioService;
                    boolean isPlayingOurPlaylist = playlist.matches(service.currentPlaylist());
                    // When the service is not playing our list, rows are compared with an empty
                    // item, so no row counts as the one playing.
                    AudioItem serviceItem = isPlayingOurPlaylist ?
                            service.currentItem(): AudioItem.empty();
                    int n = playlist.size();

                    // Cancellation is checked before each row, so cancel(true) in onStop ends the
                    // pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.itemAt(i);

                        if (item != null) {
                            String key = item.url;
                            boolean isPlaying = item.isSameTrack(serviceItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // A complete entry is marked incomplete unless the device is
                                // online and the cached file exists on disk.
                                if (cacheItem.complete &&
                                        !(isOnline && activity.isCachedFileAvailable(key))) {
                                    activity.audioCacheService.setItemComplete(key, false);

                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;

                                // On Wi-Fi, queued entries for downloadable, non-live items start
                                // downloading, without auto-play.
                                if (isWifi && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.streamInfo.isLive()) {
                                        activity.audioCacheService.download(item.url,
                                                false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING)) {
                                    // A playing or streaming status left on a row that is no
                                    // longer current is reset to STOPPED.
                                    if (!isPlayingOurPlaylist || !isPlaying) {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes STREAMING or PLAYING from the service while it
                            // plays, or PAUSED while paused.
                            if (isPlayingOurPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheStatus.PLAYING);

                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the completeness check runs, since no row can be
                    // playing.
                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.itemAt(i);

                        if (item != null) {
                            String key = item.url;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.complete &&
                                        !(isOnline && activity.isCachedFileAvailable(key))) {
                                    activity.audioCacheService.setItemComplete(key, false);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
            ;
        }

        @Override
        protected void onPostExecute(Boolean refreshList) {
            // A cancelled task does not touch the list even if entries changed.
            if (!isCancelled()) {
                if (refreshList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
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
     * Applies playlists delivered by the manager. Loaded and expanded playlists get the stored
     * repeat and shuffle modes, are synced into the service, shown in the list and reflected in
     * the indicators. A failed load falls back to expansion, and expansion results or errors stop
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handler for the receipt of playlist manager intents.
         *
         * @param context The context of the application.
         * @param intent The intent instance.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Captured before playlist is replaced: true when the service has no playlist or
                // holds one matching the old list.
                boolean playlistMatches = audioService != null
                        && (audioService.currentPlaylist() == null || audioService.currentPlaylist()
                        .matches(playlist));
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands the result over through its static holder.
                Playlist newPlaylist = Audio300453_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    // The freshly loaded list is saved back through the manager straight away.
                    savePlaylist();

                    // The service gets the new list explicitly when it had none or held the old
                    // one.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restores the blinking time label when the service is paused on this list.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED but with no save, because the expand request
                // already asked the manager to save, and with no seek-bar refresh.
                boolean playlistMatches = audioService != null
                        && (audioService.currentPlaylist() == null || audioService.currentPlaylist()
                        .matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio300453_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the animation always stops.
                stopRefreshAnimation();
            }
            else if ("com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                ;
            }
            else if ("com.melvetra.ringtonesmobilelegend.Audio300453.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING has a UI effect,
                // stopping the refresh animation.
                String str = intent.getStringExtra(
                        "com.melvetra.ringtonesmobilelegend.PlaylistManager.extra.STATUS");

                if (str != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(str);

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
     * Receives the results of setting a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handler for the receipt of ringtone service intents.
         *
         * @param context The context of the application.
         * @param intent The intent instance.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone-service outcomes are recognised, and neither changes anything on
            // screen.
            String action = intent.getAction();

            if ("com.melvetra.ringtonesmobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            }
            else if ("com.melvetra.ringtonesmobilelegend.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

}
