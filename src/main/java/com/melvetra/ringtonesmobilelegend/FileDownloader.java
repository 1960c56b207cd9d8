package com.melvetra.ringtonesmobilelegend;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads one URI to a file per start, in turn, over HTTP(S): the file is
 * written to a temp file and renamed when complete. It broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED and ERROR. The CANCEL action stops the running
 * download of its URI, or skips a queued one, at once.
 */
public class FileDownloader extends IntentService {

	/** How long to wait for the server to connect or send more, in ms. */
	private static final int TIMEOUT_MS = 15000;

	/** URIs of the downloads queued or running, one entry per start. */
	private final List<String> queued = new ArrayList<String>();

	/** URIs whose queued or running downloads are cancelled. */
	private final Set<String> cancelled = new HashSet<String>();

	public FileDownloader() {

		super("FileDownloader");
	}

	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId) {

		// Read for every action; a CANCEL names the URI it cancels.
		final String key = intent.getStringExtra(
			"com.melvetra.ringtonesmobilelegend.extra.FROM_URI");

		// Both collections are guarded by the queued lock: this runs on the main thread,
		// onHandleIntent on the worker thread.
		synchronized (queued) {

			if ("com.melvetra.ringtonesmobilelegend.FileDownloader.action.CANCEL".equals(intent.getAction())) {

				// A CANCEL for a URI that is neither queued nor running is ignored, so it cannot
				// cancel a later start of that URI.
				if (queued.contains(key))
					cancelled.add(key);

			} else
				queued.add(key);
		}

		//	A CANCEL is queued too, as a no-op, so the service stops in turn.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		// CANCEL intents arrive here in queue order and do nothing. Their effect was applied in
		// onStartCommand.
		if ("com.melvetra.ringtonesmobilelegend.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		final String key = intent.getStringExtra(
			"com.melvetra.ringtonesmobilelegend.extra.FROM_URI");

		try {
			download(key, intent);
		} finally {

			// In finally, so it runs even if download throws. One entry is removed per finished
			// start. The cancel mark is cleared only when no start of that URI remains. Example:
			// queued twice and cancelled once, both starts report CANCELLED.
			synchronized (queued) {

				queued.remove(key);

				if (!queued.contains(key))
					cancelled.remove(key);
			}
		}
	}

	private boolean isCancelled(final String key) {

		synchronized (queued) {
			return cancelled.contains(key);
		}
	}

	private void download(final String key, final Intent intent) {

		final String filePath = intent.getStringExtra(
			"com.melvetra.ringtonesmobilelegend.extra.TO_PATH");
		final boolean autoPlay = intent.getBooleanExtra(
			"com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", false);

		// A start cancelled while still queued reports CANCELLED without touching the network.
		if (isCancelled(key)) {
			sendCancelledBroadcast(key);
			return;
		}

		if (	key == null ||
				key.length() == 0 ||
				filePath == null ||
				filePath.length() == 0) {
			sendErrorBroadcast(key, "No URI or no destination path");
			return;
		}

		final File file = new File(filePath);

		//	A file at the path is always complete: it was renamed there.
		if (	file.exists() &&
				!intent.getBooleanExtra(
					"com.melvetra.ringtonesmobilelegend.extra.OVERWRITE", false)) {
			// Sends DOWNLOADED without a preceding DOWNLOADING.
			sendDownloadedBroadcast(key, filePath, autoPlay);
			return;
		}

		sendDownloadingBroadcast(key, filePath);

		// Writing to path + ".part" and renaming keeps a partial file off the final path. For
		// example, "/x/a.mp3" is written as "/x/a.mp3.part".
		final File temp = new File(filePath + ".part");
		HttpURLConnection connection = null;

		try {

			// A MalformedURLException is an IOException. A URL that opens a non-HTTP connection
			// fails the cast. Both end in the catch below as ERROR.
			connection = (HttpURLConnection) new URL(key).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);

			final String accept = intent.getStringExtra(
				"com.melvetra.ringtonesmobilelegend.extra.ACCEPT_HEADER");

			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			final int code = connection.getResponseCode();

			// Only 2xx is accepted. A redirect HttpURLConnection does not follow by itself, such
			// as HTTP to HTTPS, ends here as an error.
			if (code < 200 || code >= 300) {
				sendErrorBroadcast(key,
					"HTTP " + code + " " + connection.getResponseMessage());
				return;
			}

			final String contentType = connection.getContentType();

			if (isUnacceptable(contentType, intent.getStringArrayListExtra(
					"com.melvetra.ringtonesmobilelegend.extra.UNACCEPTABLE_MIME_TYPES"))) {
				sendErrorBroadcast(key, "Unacceptable content type " + contentType);
				return;
			}

			try (	InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(temp)) {

				final byte[] buffer = new byte[8192];
				int count;

				// Cancellation is checked before each read of at most 8192 bytes, so it takes
				// effect within one read or one read timeout.
				while (	!isCancelled(key) &&
						(count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}

			// The streams are already closed here, so the temp file can be deleted. An existing
			// file at the path is left untouched.
			if (isCancelled(key)) {
				temp.delete();
				sendCancelledBroadcast(key);
				return;
			}

			// renameTo signals failure by returning false. Turning that into an IOException lets
			// the catch delete the temp file.
			if (!temp.renameTo(file))
				throw new IOException("Unable to write " + filePath);

			sendDownloadedBroadcast(key, filePath, autoPlay);

		} catch (IOException | ClassCastException e) {

			temp.delete();
			sendErrorBroadcast(key, e.toString());

		} finally {

			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Whether the MIME type of a Content-Type header is in the list.
	 */
	private static boolean isUnacceptable(
		final String contentType,
		final List<String> mimeTypes) {

		// No Content-Type header or no list means the type is accepted.
		if (contentType == null || mimeTypes == null)
			return false;

		// Parameters after ';' are dropped and case is ignored: "Audio/MPEG; charset=x" compares
		// as "audio/mpeg".
		final String mimeType = contentType.split(";")[0].trim();

		for (String unacceptable : mimeTypes)
			if (mimeType.equalsIgnoreCase(unacceptable))
				return true;

		return false;
	}

	private void sendDownloadingBroadcast(String key, String path) {

		Intent intent = newBroadcast("DOWNLOADING", key);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	private void sendDownloadedBroadcast(String key, String path, boolean autoPlay) {

		Intent intent = newBroadcast("DOWNLOADED", key);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.TO_PATH", path);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	private void sendCancelledBroadcast(String key) {

		sendBroadcast(newBroadcast("CANCELLED", key));
	}

	private void sendErrorBroadcast(String key, String errorMessage) {

		Intent intent = newBroadcast("ERROR", key);
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * The action is the prefix plus the name, such as "...FileDownloader.broadcast.DOWNLOADED".
	 * setPackage limits delivery to this app. Every broadcast carries FROM_URI.
	 */
	private Intent newBroadcast(String name, String key) {

		Intent intent = new Intent("com.melvetra.ringtonesmobilelegend.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra("com.melvetra.ringtonesmobilelegend.extra.FROM_URI", key);
		return intent;
	}
}
