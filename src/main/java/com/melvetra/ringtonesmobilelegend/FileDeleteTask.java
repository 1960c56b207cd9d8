package com.melvetra.ringtonesmobilelegend;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback, on the main
 * thread, whether the file went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {

		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {

		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean isDeleted) {

		callback.onResult(isDeleted);
	}
}
