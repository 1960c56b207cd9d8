/*
 * Keeps the app's map of audio cache items inside a long-lived Android service and relays cache
 * events as app-wide broadcasts. Callers bind to it or send action intents through onStartCommand,
 * and the AudioCacheStore methods delegate to the current map, returning defaults when it is null.
 * Downloads, saves and loads run in the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services. Their result broadcasts come back to three inner receivers registered in onCreate,
 * which update the map and re-announce the results under AudioCache.broadcast actions. The four
 * file-name fields order a file switch: the current map is saved before a different file is
 * loaded.
 */
package com.melvetra.ringtonesmobilelegend;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the store interface by delegating to the cache field, so the map can be swapped when
 * a cache file is loaded without callers noticing.
 */
public class AudioCacheService extends Service
	implements AudioCacheStore {

	private final Handler handler = new Handler();

	/**
	 * Replaced wholesale when the loader reports LOADED and set to null in onDestroy; every
	 * delegating method checks for null first.
	 */
	private AudioCacheStore cache;
	/**
	 * loadedFileName names the file the current map came from, loadingFileName and savingFileName
	 * name the file a loader or saver run is working on, and pendingFileName holds a requested
	 * file that must wait until the current map has been saved.
	 */
	private String loadedFileName = "",
					loadingFileName,
					savingFileName,
					pendingFileName = "";

	/**
	 * Outside listener; each status change is broadcast first and then forwarded here.
	 */
	private CacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set when a loader or saver service is started and reset when its result broadcast arrives or
	 * the receivers are unregistered.
	 */
	private boolean loading, saving;

	/**
	 * Turns FileDownloader broadcasts into item state changes and AudioCache broadcasts; an event
	 * whose FROM_URI key is null, empty or not in the map is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// DOWNLOADING only moves the status and re-announces the key with its target path.
			if("com.melvetra.ringtonesmobilelegend.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String key = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FROM_URI");

				if (	key != null &&
						key.length() > 0 &&
						cache.hasItem(key)) {

					String filePath = intent.getStringExtra(
						"com.melvetra.ringtonesmobilelegend.extra.TO_PATH");
					cache.setItemStatus(key,
						CacheItem.CacheStatus.DOWNLOADING);

					sendDownloadingBroadcast(key, filePath);
				}


			}

			// DOWNLOADED sets the completion flag as well as the status, so later isInCache and
			// delete checks treat the file as present, and it passes AUTOPLAY through unchanged.
			if ("com.melvetra.ringtonesmobilelegend.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String key = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FROM_URI");

				if (	key != null &&
						key.length() > 0 &&
						cache.hasItem(key)) {

					String filePath = intent.getStringExtra(
						"com.melvetra.ringtonesmobilelegend.extra.TO_PATH");
					cache.setItemComplete(key, true);
					cache.setItemStatus(key,
						CacheItem.CacheStatus.DOWNLOADED);

					final boolean autoPlay = intent.getBooleanExtra(
						"com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY",
						false);

					sendDownloadedBroadcast(key, filePath, autoPlay);
				}

			} else if ("com.melvetra.ringtonesmobilelegend.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String key = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FROM_URI");

				if (	key != null &&
						key.length() > 0 &&
						cache.hasItem(key))
					cache.setItemStatus(key,
						CacheItem.CacheStatus.CANCELLED);

			} else if ("com.melvetra.ringtonesmobilelegend.FileDownloader.broadcast.ERROR".equals(action)) {

				final String key = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FROM_URI");

				if (	key != null &&
						key.length() > 0 &&
						cache.hasItem(key)) {

					cache.setItemStatus(key,
						CacheItem.CacheStatus.ERROR);

					String errMsg = intent.getStringExtra(
						"com.melvetra.ringtonesmobilelegend.extra.ERROR_MESSAGE");

					// A non-empty downloader message is forwarded; otherwise the variant without a
					// message is sent.
					if (errMsg != null &&
						errMsg.length() > 0)
						sendErrorBroadcast(errMsg);
					else
						sendErrorBroadcast();
				}

			}
		}

	}

	/**
	 * Handles AudioCacheLoader results; an event counts only when its FILENAME matches
	 * loadingFileName, so results for any other file are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.melvetra.ringtonesmobilelegend.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				final String loadedFileName = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FILENAME");

				if (	loadedFileName != null &&
						loadedFileName.equals(loadingFileName)) {

					// The local shadows the field, so the outer instance is named to record which
					// file the map now holds.
					AudioCacheService.this.loadedFileName = loadedFileName;

					// The new map replaces the old one, and the cast requires the loader to send
					// an AudioCacheMap.
					cache = (AudioCacheMap) intent.getParcelableExtra(
						"com.melvetra.ringtonesmobilelegend.extra.AUDIO_CACHE");

					if (loadedFileName.equals(pendingFileName))
						pendingFileName = "";

					// The listener set in onCreate belongs to the replaced map, so it is attached
					// again here; without it, status changes on the loaded map would no longer be
					// broadcast or forwarded.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(
							final String key,
							final CacheItem.CacheStatus status) {

							sendStatusBroadcast(key, status);

							if (listener != null)
								listener.onStatusChanged(key, status);

						}
					});

					// LOADED is announced before the loading state is cleared, and loadingFileName
					// is reset so a later load of the same file passes loadCache's guard.
					sendLoadedBroadcast(loadedFileName);
					loading = false;
					loadingFileName = "";
				}

			} else if ("com.melvetra.ringtonesmobilelegend.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				final String cancelledFileName = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FILENAME");

				// A cancelled or failed load leaves the previous map and loadedFileName in place.
				if (	cancelledFileName != null &&
						cancelledFileName.equals(loadingFileName)) {

					sendCancelledBroadcast(cancelledFileName);
					loading = false;
					loadingFileName = "";
				}

			} else if ("com.melvetra.ringtonesmobilelegend.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				final String errorFileName = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FILENAME");

				if (	errorFileName != null &&
						errorFileName.equals(loadingFileName)) {

					sendErrorBroadcast();
					loading = false;
					loadingFileName = "";
				}

			}
		}

	}

	/**
	 * Handles AudioCacheSaver results for the file in savingFileName; each outcome (saved,
	 * cancelled or error) ends the save and then starts any load that requestCache deferred.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.melvetra.ringtonesmobilelegend.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				final String savedFileName = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FILENAME");

				if (	savedFileName != null &&
						savedFileName.equals(savingFileName)) {

					sendSavedBroadcast(savedFileName);
					saving = false;
					savingFileName = "";

					// Example: with a.dat loaded, requestCache("b.dat") sets pending to b.dat and
					// saves a.dat; when SAVED for a.dat arrives here, loadCache("b.dat") starts
					// and pending is cleared.
					if (	pendingFileName != null &&
							pendingFileName.length() > 0) {

						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

			} else if ("com.melvetra.ringtonesmobilelegend.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				final String cancelledFileName = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FILENAME");

				if (	cancelledFileName != null &&
						cancelledFileName.equals(savingFileName)) {

					sendCancelledBroadcast(cancelledFileName);
					saving = false;
					savingFileName = "";

					// A cancelled save still releases the deferred load, so a switch of files does
					// not stall.
					if (	pendingFileName != null &&
							pendingFileName.length() > 0) {

						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

			} else if ("com.melvetra.ringtonesmobilelegend.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				final String errorFileName = intent.getStringExtra(
					"com.melvetra.ringtonesmobilelegend.extra.FILENAME");

				if (	errorFileName != null &&
						errorFileName.equals(savingFileName)) {

					sendErrorBroadcast();
					saving = false;
					savingFileName = "";

					// The pending load proceeds even after a save error, so changes to the old map
					// may not reach its file.
					if (	pendingFileName != null &&
							pendingFileName.length() > 0) {

						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

			}
		}

	}

	/**
	 * The send methods below all build an implicit intent with CATEGORY_DEFAULT, which receivers
	 * must include in their filters, and reuse the FileDownloader extra names.
	 */
	void sendDownloadingBroadcast(String key, String path) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", key);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	void sendDownloadedBroadcast(String key, String path, boolean autoPlay) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", key);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TO_PATH", path);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	void sendCancelledBroadcast(String fileName) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Error without a message, used for loader and saver failures and for downloader errors that
	 * carry no text.
	 */
	void sendErrorBroadcast() {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILE", "");
		sendBroadcast(intent);
	}

	void sendErrorBroadcast(final String errorMessage) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * Error tied to one item, with the key placed in the FILE extra as in status broadcasts.
	 */
	void sendErrorBroadcast(final String key, final String errorMessage) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILE", key);
		sendBroadcast(intent);
	}

	void sendDeletedBroadcast(String key, String path) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", key);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	void sendLoadedBroadcast(String fileName) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	void sendSavedBroadcast(String fileName) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * The status is sent by enum name, so receivers must convert it back with valueOf.
	 */
	void sendStatusBroadcast(String key, CacheItem.CacheStatus status) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.STATUS", status.name());
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILE", key);
		sendBroadcast(intent);
	}

	/**
	 * Each instance starts with an empty map and no loaded file, so the first requestCache always
	 * loads.
	 */
	public AudioCacheService() {

		loadedFileName = "";
		pendingFileName = "";
		cache = new AudioCacheMap();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true makes Android call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		return true;
	}

	@Override
	public void onCreate() {

		// Replaces a missing map or the shared EMPTY instance, so status changes are never set on
		// EMPTY.
		if (cache == null ||
			cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(
				final String key,
				final CacheItem.CacheStatus status) {

				sendStatusBroadcast(key, status);

				if (listener != null)
					listener.onStatusChanged(key, status);

			}
		});

		// Each receiver is created and registered only while its field is null, so a second
		// onCreate on the same instance does not register twice; onDestroy clears the fields
		// again.
		if (downloaderReceiver == null) {

			IntentFilter downloaderFilter =
				new IntentFilter("com.melvetra.ringtonesmobilelegend.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.melvetra.ringtonesmobilelegend.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.melvetra.ringtonesmobilelegend.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.melvetra.ringtonesmobilelegend.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloaderFilter);

		}

		if (saverReceiver == null) {

			IntentFilter saverFilter =
				new IntentFilter("com.melvetra.ringtonesmobilelegend.AudioCacheSaver.broadcast.SAVED");
			saverFilter.
			addAction("com.melvetra.ringtonesmobilelegend.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.melvetra.ringtonesmobilelegend.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {

				registerAppReceiver(saverReceiver, saverFilter);
				// No save or load can be in progress before the receiver that would see its result
				// exists, so that state is reset here.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {

			IntentFilter loaderFilter =
				new IntentFilter("com.melvetra.ringtonesmobilelegend.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.melvetra.ringtonesmobilelegend.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.melvetra.ringtonesmobilelegend.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {

				registerAppReceiver(loaderReceiver, loaderFilter);

				loading = false;
				loadingFileName = "";
			}
		}

	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it; earlier versions lack that overload.
	 */
	private void registerAppReceiver(
		final BroadcastReceiver receiver,
		final IntentFilter filter) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Clear allocated resources, receivers, etc, and save current set
	 * of cache data.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// Runs after the receivers are gone, so this instance never sees the SAVED result; nothing
		// is saved when no file was loaded.
		saveCache(loadedFileName);

		// Detaching the listener stops the map from calling back into a destroyed service.
		if (cache != null)
			cache.setListener(null);

		cache = null;
	}

	private void saveCache(String fileName) {

		// A request for the file already being saved is skipped. savingFileName is set before the
		// saver starts so the saver receiver can match its result.
		if (	fileName != null &&
				fileName.length() > 0 &&
				cache != null &&
				!fileName.equals(savingFileName)) {

			Intent saver = new Intent(this, AudioCacheSaver.class);
			saver.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUDIO_CACHE",
				(AudioCacheMap) cache);
			saver.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(saver);
		}
	}

	public final boolean deleteItem(final String key) {

		// Needs a connection and an item marked in cache; returns true once these hold, even if
		// the later asynchronous delete fails or the path is empty.
		if (	cache != null &&
				key != null &&
				key.length() > 0 &&
				NetworkUtils.isConnected() &&
				cache.isInCache(key)) {

			final String filePath = cache.getItemPath(key);

			if (	filePath != null &&
					filePath.length() > 0) {

				// When the file is on disk, deletion runs through FileDeleteTask and the callback
				// reports success or failure; a file already missing just resets the item to READY
				// without any broadcast.
				if (new File(filePath).exists()) {

					new FileDeleteTask(new DeleteCallback() {
						@Override
						public final void onResult(boolean isDeleted) {

							if (isDeleted) {
								// After a delete the item stays in the map as incomplete and
								// READY, so it can be downloaded again.
								cache.setItemComplete(key, false);
								cache.setItemStatus(key, CacheItem.CacheStatus.READY);
								sendDeletedBroadcast(key, filePath);
							} else
								sendErrorBroadcast(
									key,
									getString(R.string.unable_to_delete_file, filePath));

						}
					}).execute(filePath);
				} else {
					cache.setItemComplete(key, false);
					cache.setItemStatus(key, CacheItem.CacheStatus.READY);
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public final boolean isInCache(final String key) {

		return cache != null && cache.isInCache(key);
	}

	@Override
	public final boolean hasItem(final String key) {

		return cache != null && cache.hasItem(key);
	}

	@Override
	public final CacheItem getItem(final String key) {

		return cache != null? cache.getItem(key) :
			CacheItem.empty();
	}

	@Override
	public final CacheItem.CacheStatus getItemStatus(final String key) {

		return cache != null? cache.getItemStatus(key) :
			CacheItem.CacheStatus.NONE;
	}

	@Override
	public final String getItemPath(final String key) {

		return cache != null? cache.getItemPath(key) : "";
	}

	@Override
	public final String getItemFileName(final String key) {

		return cache != null? cache.getItemFileName(key) : "";
	}

	@Override
	public final String getCacheDirPath() {

		return cache != null? cache.getCacheDirPath() : "";
	}

	@Override
	public final String makeItemPath(final String key) {

		return cache != null? cache.makeItemPath(key) : "";
	}

	@Override
	public final void setItemStatus(
		final String key,
		final CacheItem.CacheStatus status) {

		if (cache != null)
			cache.setItemStatus(key, status);

	}

	@Override
	public final void setItemComplete(
		final String key,
		final boolean isComplete) {

		if (cache != null)
			cache.setItemComplete(key, isComplete);

	}

	@Override
	public final void setListener(CacheListener listener) {

		this.listener = listener;
	}

	@Override
	public final void setItemProgressStatus(
		final String key,
		final int progress,
		final CacheItem.CacheStatus status) {

		if (cache != null)
			cache.setItemProgressStatus(key, progress, status);

	}

	@Override
	public final void setItemProgress(
		final String key,
		final int progress) {

		if (cache != null)
			cache.setItemProgress(key, progress);

	}

	@Override
	public final void setItemPath(
		final String key,
		final String filePath) {

		if (cache != null)
			cache.setItemPath(key, filePath);
	}

	/**
	 * Start downloading file from URI.
	 */
	public final boolean download(
		final String key,
		final boolean overWrite,
		final boolean autoPlay) {

		// Returns true when a download was started or the file was already present, and false for
		// a null or empty key, a missing map or no connection.
		if (	cache != null &&
				key != null && key.length() > 0) {

			// Without overWrite, an existing cached file is reused: the status becomes READY and
			// ALREADY_IN_CACHE is sent instead of DOWNLOADED, with no network needed.
			if (!overWrite && cache.isInCache(key)) {
				final String cachePath = cache.getItemPath(key);

				File file = new File(cachePath);

				if (file.exists()) {
					cache.setItemStatus(key, CacheItem.CacheStatus.READY);
					sendAlreadyInCacheBroadcast(key, cachePath, autoPlay);

					return true;
				}
			}

			if (NetworkUtils.isConnected()) {

				// QUEUED is set before the FileDownloader starts; the DOWNLOADING, DOWNLOADED,
				// CANCELLED and ERROR broadcasts then move the status on.
				cache.setItemStatus(key, CacheItem.CacheStatus.QUEUED);

				(new File(cache.getCacheDirPath())).mkdirs();

				// The target path is stored on the item before the intent is built, so TO_PATH is
				// read back from the map.
				final String filePath = cache.makeItemPath(key);

				cache.setItemPath(key, filePath);

				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", key);

				download.putExtra("com.melvetra.ringtonesmobilelegend.extra.TO_PATH",
					cache.getItemPath(key));
				download.putExtra("com.melvetra.ringtonesmobilelegend.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", autoPlay);
				download.putExtra("com.melvetra.ringtonesmobilelegend.extra.OVERWRITE", false);

				ArrayList<String> mimeTypes =
					new ArrayList<String>();

				mimeTypes.add("text/html");
				download.putStringArrayListExtra("com.melvetra.ringtonesmobilelegend.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

				startService(download);
			} else
				return false;

		} else
			return false;

		return true;
	}

	void sendAlreadyInCacheBroadcast(
		final String key,
		final String path,
		final boolean autoPlay) {

		Intent intent = new Intent();
		intent.setAction("com.melvetra.ringtonesmobilelegend.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", key);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TO_PATH", path);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	/**
	 * If we make a cancel download intent,
	 * do not wait for the service to response.
	 */
	public final void cancelDownload(final String key) {

		if (	cache != null &&
				key != null &&
				key.length() > 0) {

			// Only queued or running downloads get a cancel request; the status changes later,
			// when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
			final CacheItem.CacheStatus status =
				cache.getItemStatus(key);

			if (	status == CacheItem.CacheStatus.QUEUED ||
					status == CacheItem.CacheStatus.DOWNLOADING) {

					// The cancel goes out as an action intent to the downloader service, keyed by
					// the same FROM_URI used to start it.
					Intent downloader = new Intent(
						"com.melvetra.ringtonesmobilelegend.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);

					downloader.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", key);
					startService(downloader);
			}
		}

	}

	void loadCache(String fileName) {

		// Skips null or empty names and a file already being loaded; loadingFileName starts as
		// null, so the first load passes the check.
		if (	fileName != null &&
				fileName.length() > 0 &&
				cache != null &&
				!fileName.equals(loadingFileName)) {

			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(loader);

			// A load that starts directly also satisfies a pending request for the same file.
			if (fileName.equals(pendingFileName))
				pendingFileName = "";

		}

	}

	/**
	 * fileName must not be null, as its length is read directly; an empty name does nothing.
	 */
	public final void requestCache(final String fileName)	{

		if (fileName.length() > 0) {

			// Nothing loaded yet means there is no map to save first, so loading starts at once.
			if (	loadedFileName == null ||
					loadedFileName.length() == 0)
				loadCache(fileName);
			else if (!fileName.equals(loadedFileName)) {
				// A different file waits in pendingFileName while the current map is saved; the
				// saver receiver starts its load.
				pendingFileName = fileName;
				saveCache(loadedFileName);
			} else	//	Loaded file is up to date with requested file.
				pendingFileName = "";

		}
	}

	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId) {

		// Dispatches on the action string; START only makes sure the service is running, and
		// SET_ITEM has no handling.
		String action = intent.getAction();

		if (action.equals("com.melvetra.ringtonesmobilelegend.AudioCache.action.START")) {
		} else if (action.equals("com.melvetra.ringtonesmobilelegend.AudioCache.action.SAVE_CACHE")) {

			String fileName =
				intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.FILENAME");

			// A save or load request without a name falls back to the same default file name.
			if (fileName == null ||
				fileName.length() == 0)
				fileName = "com.melvetra.ringtonesmobilelegend_cache.dat";

			saveCache(fileName);
		} else if (action.equals("com.melvetra.ringtonesmobilelegend.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.FILENAME");

			if (filename == null ||
				filename.length() == 0)
				filename = "com.melvetra.ringtonesmobilelegend_cache.dat";

			loadCache(filename);
		} else if (action.equals("com.melvetra.ringtonesmobilelegend.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.melvetra.ringtonesmobilelegend.AudioCache.action.DOWNLOAD")) {

			final String key = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI");
			final boolean overWrite = intent.getBooleanExtra(
				"com.melvetra.ringtonesmobilelegend.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra(
				"com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", false);
			// Requests that arrive by intent run the same download and delete paths as bound
			// callers, but their boolean results are dropped.
			download(key, overWrite, autoPlay);
		} else if (action.equals("com.melvetra.ringtonesmobilelegend.AudioCache.action.DELETE")) {

			final String key = intent.getStringExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI");
			deleteItem(key);
		}

		// START_NOT_STICKY means Android will not recreate the service on its own after killing
		// it.
		return Service.START_NOT_STICKY;
	}

}
