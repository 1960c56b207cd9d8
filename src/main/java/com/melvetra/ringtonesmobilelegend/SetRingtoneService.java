/*
 * Handles each request on the IntentService worker thread, one at a time. The type extra picks the
 * label and public directory, and any unknown type falls back to ringtone. register finds or
 * inserts a media store entry first; openTrack then streams the asset or URL into it, and the
 * entry is deleted again if the copy fails. Only after a complete copy is the sound made the
 * default and RINGTONE_SET broadcast. Any IOException or RuntimeException ends in an ERROR
 * broadcast and a failure toast, posted to the main thread.
 */
package com.melvetra.ringtonesmobilelegend;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track (an asset or a remote file) into the public ringtone, notification or alarm
 * folder through the media store and makes it the default sound of that kind. It broadcasts
 * RINGTONE_SET or ERROR and tells the user in a Toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prepended to every extra key and broadcast action, so senders and receivers must use the
     * full strings, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.melvetra.ringtonesmobilelegend.SetRingtoneService.";
    /**
     * Applied separately to connecting and to each read, so a download fails after 15 s without
     * data, not after 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to do without an intent, and no broadcast is sent in that case.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String label;
        String directory;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Any other value, including a combined type, is narrowed to ringtone, so the IS_*
                // flags and the default-sound call below get exactly one type.
                type = RingtoneManager.TYPE_RINGTONE;
                label = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }

        try {
            // Checked before register so that no media store entry is created for a track without
            // a URL.
            if (item == null || item.url == null || item.url.length() == 0) {
                throw new IOException("No track to set");
            }
            // The entry is made before the source is opened, so a failed download or copy leaves
            // an entry that the inner catch must remove.
            Uri uri = register(item, directory, type);

            try (InputStream in = openTrack(item, folder);
                 OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) {
                    throw new IOException("Cannot write " + uri);
                }
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException | RuntimeException e) {
                // Removes the empty or half-written entry so no broken sound stays in the media
                // store; rethrowing sends the failure to the outer catch for the ERROR broadcast.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Reached only after both streams are closed by try-with-resources, so the default
            // points at a complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(PREFIX + "RINGTONE_SET");
            toast(getString(R.string.ringtone_set, label));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast(PREFIX + "ERROR");
            toast(getString(R.string.unable_to_set_ringtone, label));
        }
    }

    /**
     * Adds the track to the media store as a sound of the given type, named after its title with
     * the source's extension; an entry an earlier run made under that name is reused.
     *
     * @return the entry, ready to be (over)written
     */
    private Uri register(AudioItem item, String directory, int type) throws IOException {
        // Uri decodes the segment, so "sounds/Hero%20Theme.mp3" gives "Hero Theme.mp3"; the
        // extension is taken only when the dot is not the first character, so ".mp3" yields none.
        String name = Uri.parse(item.url).getLastPathSegment();
        name = name != null ? name : "";
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        // Each run of characters other than letters, digits, space, dot, underscore or hyphen
        // becomes one underscore: "Hero: Rise/Fall" becomes "Hero_ Rise_Fall".
        String title = item.title != null ?
                item.title.replaceAll("[^\\p{L}\\p{N} ._-]+", "_").trim() : "";

        // A title that is empty or starts with a dot keeps the URL's name; otherwise "Hero_
        // Rise_Fall" plus extension "mp3" gives "Hero_ Rise_Fall.mp3".
        if (title.length() > 0 && !title.startsWith(".")) {
            name = extension.length() > 0 ? title + "." + extension : title;
        }
        if (name.length() == 0) {
            throw new IOException("No file name for " + item.url);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        String selection;
        String[] selectionArgs;

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, matching the narrowed type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store places the file and refuses a path.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[] { directory + "/", name };
        }
        else {
            // Before Q the file gets an absolute path in DATA, its directory is created if needed,
            // and lookup matches on that path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);

            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            String path = new File(dir, name).getAbsolutePath();

            values.put(MediaStore.MediaColumns.DATA, path);
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[] { path };
        }

        Uri uri = null;

        // Finds an entry an earlier run made at the same location, so setting the same track again
        // reuses the first match instead of adding a duplicate.
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { BaseColumns._ID }, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0));
            }
        }
        if (uri == null) {
            // values are written only on insert; a reused entry keeps the columns it already has.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            // insert may return null, and that is turned into an IOException so the caller reports
            // ERROR.
            throw new IOException("The media store did not take " + name);
        }
        return uri;
    }

    /**
     * Asset URLs are resolved under the folder extra when it is non-empty and at the asset root
     * otherwise; other URLs are opened over the network. The caller closes the returned stream.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ?
                    folder + "/" + item.url : item.url);
        }
        URLConnection connection = new URL(item.url).openConnection();

        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Connects here, so unreachable hosts and HTTP errors surface as IOException inside the
        // caller's cleanup catch.
        return connection.getInputStream();
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);

        // Intent filters must list every category an intent carries, so receivers of these actions
        // need CATEGORY_DEFAULT in their filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricts delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void toast(final String text) {
        // Posts to the handler bound to the main looper, so the toast is shown on the main thread
        // rather than on the worker thread that calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
