package com.melvetra.ringtonesmobilelegend;

/**
 * The audio cache API: the cache items keyed by the track's URL, and the
 * files in the cache dir they are downloaded to. AudioCacheMap holds the
 * items; AudioCacheService forwards to its current map.
 */
public interface AudioCacheStore {

	boolean isInCache(String key);

	boolean hasItem(String key);

	CacheItem getItem(String key);

	CacheItem.CacheStatus getItemStatus(String key);

	String getItemPath(String key);

	String getItemFileName(String key);

	String getCacheDirPath();

	String makeItemPath(String key);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setItemComplete(String key, boolean isComplete);

	void setListener(CacheListener listener);

	void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);

	void setItemProgress(String key, int progress);

	void setItemPath(String key, String filePath);
}
