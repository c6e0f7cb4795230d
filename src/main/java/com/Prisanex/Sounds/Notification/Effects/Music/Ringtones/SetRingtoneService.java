package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an audio item the default ringtone, notification sound or alarm: copies its sound into
 * the shared folder for that type, registers the file with MediaStore and sets it as the default.
 * The starts are handled one at a time on the IntentService's worker thread, which stops the
 * service when none are left.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means a ringtone. Any type other than notification or alarm is copied
        // into the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            File file = copy(item, folder, type);
            Uri uri = register(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            broadcast = new Intent(ACTION_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // With this category, a receiver's IntentFilter must list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the item's sound, from the assets under folder or from its URL, into the shared
     * folder for the type, named after the last segment of the item's path.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String dirName = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dirName = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dirName = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The result is ignored, as mkdirs also returns false for an existing folder. A folder
        // that can't be made shows up as the FileOutputStream's IOException.
        dir.mkdirs();
        // The item's last path segment names the file: "sounds/bell.mp3" gives "bell.mp3". Items
        // sharing that name share the file.
        File file = new File(dir, Uri.parse(item.path).getLastPathSegment());

        HttpURLConnection connection = null;
        InputStream in;
        if (item.isRemote()) {
            // item.path must be an http or https URL here, or the cast fails.
            connection = (HttpURLConnection) new URL(item.path).openConnection();
            in = connection.getInputStream();
        } else {
            in = getAssets().open(new File(folder, item.path).getPath());
        }
        try {
            // An existing file is truncated and overwritten.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Registers the file with MediaStore as audio of the given type, updating the row that
     * already holds the file or inserting a new one, and returns the row's URI.
     */
    private Uri register(File file, String title, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = file.getAbsolutePath();
        // MediaStore rows are matched by absolute path, so setting the same file again finds its
        // row.
        String selection = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = {path};

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Guessed from the file's extension; null when the extension is not known.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // At most one of the three flags is true; the type decides which.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Cursor cursor = resolver.query(contentUri, new String[] {BaseColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Updating the existing row keeps one row and one id per file.
                    resolver.update(contentUri, values, selection, selectionArgs);
                    // Column 0 is _ID, the only column asked for.
                    return ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        // insert returns null when MediaStore does not store the row. That becomes an IOException,
        // so the caller broadcasts an error.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore did not register " + path);
        }
        return uri;
    }
}
