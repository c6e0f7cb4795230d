package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME from the app's files into a new map, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with
 * FILENAME and, when it was asked, MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // A fresh map, so a load that fails or is cancelled leaves the registered maps
            // untouched.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.load(getFileStreamPath(filename));
            // Checked after the read, so a cancelled load is never registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result ends the action's name, e.g. "AudioCacheLoader.broadcast.LOADED".
        send(reply(PREFIX + "AudioCacheLoader.broadcast." + result, intent));
    }
}
