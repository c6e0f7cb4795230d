package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, its file PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one: in the map registered under that
 * name, or else in the file's own entries. It saves the file and broadcasts SAVED, ERROR or
 * CANCELLED with the extras it was given. Started in the foreground.
 */
public class AudioCacheUpdater extends CacheIntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and broadcasts nothing.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A registered map is updated in place, so its listeners see the change; otherwise a
            // copy is built from the file, empty when there is none yet, and saved.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            // File name and flag come before the state, so a state listener already finds the file
            // recorded.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Cancelling skips only the save; a registered map keeps the change.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                cache.save(file);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        send(reply(PREFIX + "AudioCacheUpdater.broadcast." + result, intent));
    }
}
