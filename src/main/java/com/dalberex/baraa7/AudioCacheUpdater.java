package com.dalberex.baraa7;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself), saves it, and broadcasts SAVED, ERROR or CANCELLED with
 * the request's extras.
 */
public class AudioCacheUpdater extends CacheHelperService {

    public AudioCacheUpdater() {
        // Foreground, so the audio cache notification shows while it updates.
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, with no broadcast.
        if (!"com.dalberex.baraa7.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dalberex.baraa7.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalberex.baraa7.extra.KEY");
        String path = intent.getStringExtra("com.dalberex.baraa7.extra.PATH");
        try {
            // The registered map is preferred, so the in-memory cache is updated along with the
            // file; with no map and no file the update starts from an empty map.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = read(filename);
                } catch (FileNotFoundException e) {
                    // No removal callback, so entries dropped for capacity here go unreported.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            if (cancelled) {
                broadcast(intent, "CANCELLED");
                return;
            }
            // Only the name part of PATH is kept; getFilePath later joins it with the Music
            // directory.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // Set last, so a listener sees the file name and cached flag already in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            write(filename, map);
            broadcast(intent, "SAVED");
        } catch (IOException e) {
            broadcast(intent, "ERROR");
        }
    }
}
