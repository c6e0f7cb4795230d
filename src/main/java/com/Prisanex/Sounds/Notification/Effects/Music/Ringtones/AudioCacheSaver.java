package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files and broadcasts SAVED,
 * ERROR (no such map, or the write failed) or CANCELLED with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends CacheIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // Checked before the write, so a cancelled save leaves the file as it was.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache == null) {
            // A name with no registered map is an error; nothing is written.
            result = "ERROR";
        } else {
            try {
                // The map registered under this name goes to the file of the same name in the
                // app's private files.
                cache.save(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        send(reply(PREFIX + "AudioCacheSaver.broadcast." + result, intent));
    }
}
