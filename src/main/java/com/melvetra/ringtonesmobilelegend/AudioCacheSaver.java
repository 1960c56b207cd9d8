/*
 * Saves the cache index: onHandleIntent takes the map from the AUDIO_CACHE extra, writes its JSON
 * to a ".tmp" file next to the target, renames that file over the target, and broadcasts SAVED or
 * ERROR along with the file name, addressed to this app's package.
 */
package com.melvetra.ringtonesmobilelegend;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an AudioCacheMap as the audio cache index (JSON, see AudioCacheMap)
 * to the app's files dir, through a temp file, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {

		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		String fileName = intent.getStringExtra(
			"com.melvetra.ringtonesmobilelegend.extra.FILENAME");

		// A missing or empty name falls back to the same default that AudioCacheLoader uses, so
		// both services agree on the file when no name is given.
		if (fileName == null ||
			fileName.length() == 0)
			fileName = "com.melvetra.ringtonesmobilelegend_cache.dat";

		final AudioCacheMap cache = intent.getParcelableExtra(
			"com.melvetra.ringtonesmobilelegend.extra.AUDIO_CACHE");
		final File file = new File(getFilesDir(), fileName);
		final File temp = new File(file.getPath() + ".tmp");

		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILENAME", fileName);

		try {

			if (cache == null)
				throw new IOException("No audio cache to save");

			try (OutputStream out = new FileOutputStream(temp)) {
				out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
			}

			// renameTo reports failure by returning false rather than throwing, so the error is
			// raised here to take the ERROR path.
			if (!temp.renameTo(file))
				throw new IOException("Unable to write " + file);

			result.setAction("com.melvetra.ringtonesmobilelegend.AudioCacheSaver.broadcast.SAVED");

		} catch (IOException | JSONException e) {

			// Removes any partly written temp file, so a later save starts fresh.
			temp.delete();
			result.setAction("com.melvetra.ringtonesmobilelegend.AudioCacheSaver.broadcast.ERROR");
		}

		sendBroadcast(result);
	}
}
