package com.melvetra.ringtonesmobilelegend;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the audio cache index (JSON, see AudioCacheMap) from the app's files
 * dir and broadcasts it: LOADED with the AudioCacheMap (an empty one when
 * there is no file yet), or ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {

		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		String fileName = intent.getStringExtra(
			"com.melvetra.ringtonesmobilelegend.extra.FILENAME");

		if (fileName == null ||
			fileName.length() == 0)
			fileName = "com.melvetra.ringtonesmobilelegend_cache.dat";

		final File file = new File(getFilesDir(), fileName);

		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra("com.melvetra.ringtonesmobilelegend.extra.FILENAME", fileName);

		try {

			AudioCacheMap cache = new AudioCacheMap();

			if (file.exists()) {

				final byte[] bytes = new byte[(int) file.length()];

				try (DataInputStream in =
						new DataInputStream(new FileInputStream(file))) {
					in.readFully(bytes);
				}

				cache = AudioCacheMap.fromJson(
					new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
			}

			result.setAction("com.melvetra.ringtonesmobilelegend.AudioCacheLoader.broadcast.LOADED");
			result.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUDIO_CACHE", cache);

		} catch (IOException | JSONException | IllegalArgumentException e) {

			result.setAction("com.melvetra.ringtonesmobilelegend.AudioCacheLoader.broadcast.ERROR");
		}

		sendBroadcast(result);
	}
}
