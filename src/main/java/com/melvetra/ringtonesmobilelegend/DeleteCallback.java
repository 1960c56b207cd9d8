package com.melvetra.ringtonesmobilelegend;

/**
 * Result of a {@link FileDeleteTask}, delivered on the main thread.
 */
public interface DeleteCallback {

	void onResult(boolean isDeleted);
}
