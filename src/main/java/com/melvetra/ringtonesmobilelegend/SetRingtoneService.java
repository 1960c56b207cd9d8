package com.melvetra.ringtonesmobilelegend;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track into the public ringtone, notification or alarm folder, registers it in the
 * media store and makes it the default sound of that kind. It broadcasts RINGTONE_SET or ERROR
 * and tells the user in a Toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.melvetra.ringtonesmobilelegend.SetRingtoneService.";
    private static final int TIMEOUT_MS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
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
                type = RingtoneManager.TYPE_RINGTONE;
                label = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }

        try {
            if (item == null || item.url == null || item.url.length() == 0) {
                throw new IOException("No track to set");
            }
            File file = targetFile(item, Environment.getExternalStoragePublicDirectory(directory));
            String path = file.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

            // A file set before is still registered: drop that entry (and file) before writing anew.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[] { path });
            copyTrack(item, folder, file);
            Uri uri = register(contentUri, file, item.title, type);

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
     * @return the file in the directory named after the track's title, with the source's extension
     */
    private File targetFile(AudioItem item, File directory) throws IOException {
        String name = Uri.parse(item.url).getLastPathSegment();
        name = name != null ? name : "";
        int dot = name.lastIndexOf('.');
        String title = item.title != null ?
                item.title.replaceAll("[^\\p{L}\\p{N} ._-]+", "_").trim() : "";

        if (title.length() > 0 && !title.startsWith(".")) {
            name = title + (dot > 0 ? name.substring(dot) : "");
        }
        if (name.length() == 0) {
            throw new IOException("No file name for " + item.url);
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        return new File(directory, name);
    }

    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        InputStream in;

        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ?
                    folder + "/" + item.url : item.url);
        }
        else {
            URLConnection connection = new URL(item.url).openConnection();

            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
        }

        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
    }

    private Uri register(Uri contentUri, File file, String title, int type) throws IOException {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri = getContentResolver().insert(contentUri, values);

        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void toast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
