package com.melvetra.ringtonesmobilelegend;

/**
 * Told when the status of an audio cache item changes.
 */
public interface CacheListener {

	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
