/*
 * Holds the audio cache entries, keyed by track URL, in insertion order. The setters go through
 * itemFor, so setting anything for an unknown URL creates its entry, while the getters never
 * create one. Only setItemStatus notifies the listener, and only on a real change. toJson/fromJson
 * and writeToParcel/CREATOR each write and read the same four fields per entry in matching order,
 * so a change to one side must be made on the other.
 */
package com.melvetra.ringtonesmobilelegend;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory audio cache: CacheItems keyed by the track's URL. Its files
 * live in the folder "audio_cache" of the app's files dir. It travels in
 * Intents as a Parcelable and is stored by AudioCacheSaver as JSON.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Because this is a LinkedHashMap, toJson and writeToParcel emit entries in the order their
	 * keys were first set, and the readers rebuild them in the order read.
	 */
	private final Map<String, CacheItem> items =
		new LinkedHashMap<String, CacheItem>();

	/**
	 * When null, status changes are made silently.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The item of a key, created when missing.
	 */
	private CacheItem itemFor(final String key) {

		// Because every setter goes through here, any setter call makes hasItem true for that key
		// from then on.
		CacheItem item = items.get(key);

		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}

	@Override
	public boolean isInCache(final String key) {

		final CacheItem item = items.get(key);

		// Only the complete flag counts: an entry whose status is DOWNLOADED but whose complete
		// flag is false is not in the cache.
		return item != null && item.complete;
	}

	@Override
	public boolean hasItem(final String key) {

		return items.containsKey(key);
	}

	@Override
	public CacheItem getItem(final String key) {

		final CacheItem item = items.get(key);

		// For a missing key a fresh item is returned each time and not stored, so changing it has
		// no effect on the map; its status is NONE and its path is "".
		return item != null? item : CacheItem.empty();
	}

	@Override
	public CacheItem.CacheStatus getItemStatus(final String key) {

		return getItem(key).status;
	}

	@Override
	public String getItemPath(final String key) {

		return getItem(key).path;
	}

	/**
	 * A stable, file-system-safe name: a name-based UUID of the URL, plus
	 * the extension of the URL's last path segment when it has a plain one.
	 */
	@Override
	public String getItemFileName(final String key) {

		final String name = UUID.nameUUIDFromBytes(
			key.getBytes(StandardCharsets.UTF_8)).toString();
		final String segment = Uri.parse(key).getLastPathSegment();
		final int dot = segment != null? segment.lastIndexOf('.') : -1;
		final String extension = dot >= 0? segment.substring(dot + 1) : "";

		return extension.matches("[A-Za-z0-9]{1,10}")?
			name + "." + extension : name;
	}

	@Override
	public String getCacheDirPath() {

		// The folder is only named here, not created.
		return new File(RingtonesApplication.appContext.getFilesDir(),
			"audio_cache").getPath();
	}

	@Override
	public String makeItemPath(final String key) {

		// The path is only computed; it is not recorded in the entry until setItemPath is called.
		return getCacheDirPath() + "/" + getItemFileName(key);
	}

	@Override
	public void setItemStatus(
		final String key,
		final CacheItem.CacheStatus status) {

		final CacheItem item = itemFor(key);

		// Setting the current status again is a no-op, so the listener never hears the same status
		// twice in a row.
		if (item.status != status) {

			item.status = status;

			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	}

	@Override
	public void setItemComplete(
		final String key,
		final boolean isComplete) {

		itemFor(key).complete = isComplete;
	}

	@Override
	public void setListener(final CacheListener listener) {

		this.listener = listener;
	}

	@Override
	public void setItemProgressStatus(
		final String key,
		final int progress,
		final CacheItem.CacheStatus status) {

		// Progress is stored before the status change, so a listener that reads the item when
		// notified already sees the new progress.
		itemFor(key).progress = progress;
		setItemStatus(key, status);
	}

	@Override
	public void setItemProgress(
		final String key,
		final int progress) {

		// Unlike setItemProgressStatus, this never notifies the listener.
		itemFor(key).progress = progress;
	}

	@Override
	public void setItemPath(
		final String key,
		final String filePath) {

		itemFor(key).path = filePath;
	}

	/**
	 * The index file's content: one object per URL,
	 * {"path": String, "progress": int, "complete": boolean, "status": name}.
	 */
	JSONObject toJson() throws JSONException {

		final JSONObject json = new JSONObject();

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

			final CacheItem item = entry.getValue();

			json.put(entry.getKey(), new JSONObject()
				.put("path", item.path)
				.put("progress", item.progress)
				.put("complete", item.complete)
				.put("status", item.status.name()));
		}

		return json;
	}

	/**
	 * Reads what {@link #toJson()} wrote; an unknown status name throws
	 * IllegalArgumentException.
	 */
	static AudioCacheMap fromJson(final JSONObject json) throws JSONException {

		final AudioCacheMap map = new AudioCacheMap();
		final Iterator<String> keys = json.keys();

		while (keys.hasNext()) {

			final String key = keys.next();
			// getJSONObject, getInt and getBoolean throw JSONException when a value is missing or
			// has the wrong type; only path is optional and comes back as "" when absent.
			final JSONObject entry = json.getJSONObject(key);
			final CacheItem item = map.itemFor(key);

			item.path = entry.optString("path");
			item.progress = entry.getInt("progress");
			item.complete = entry.getBoolean("complete");
			// An unknown status name throws IllegalArgumentException, which AudioCacheLoader
			// catches and reports as ERROR.
			item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
		}

		return map;
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {

		// Layout: the entry count, then for each entry the key, path, progress, complete as 1 or
		// 0, and the status name; createFromParcel must read exactly this order.
		out.writeInt(items.size());

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

			final CacheItem item = entry.getValue();

			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.progress);
			out.writeInt(item.complete? 1 : 0);
			out.writeString(item.status.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR =
		new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {

			final AudioCacheMap map = new AudioCacheMap();

			// Reads as many entries as the count written first; a key repeated in the parcel would
			// land in the same item, so the later values win.
			for (int n = in.readInt(); n > 0; n--) {

				final CacheItem item = map.itemFor(in.readString());

				item.path = in.readString();
				item.progress = in.readInt();
				item.complete = in.readInt() != 0;
				item.status = CacheItem.CacheStatus.valueOf(in.readString());
			}

			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {

			return new AudioCacheMap[size];
		}
	};
}
