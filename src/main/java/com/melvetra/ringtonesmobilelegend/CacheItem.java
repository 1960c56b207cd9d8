package com.melvetra.ringtonesmobilelegend;

/**
 * One entry of the audio cache: the file a URL is downloaded to, how far the
 * download got, whether the file is complete and what is happening to it.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	String path = "";
	int progress;
	boolean complete;
	CacheStatus status = CacheStatus.NONE;

	static CacheItem empty() {

		return new CacheItem();
	}
}
