package com.dalberex.baraa7;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService} registered under FILENAME into that file of the
 * app, and broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends CacheHelperService {

    public AudioCacheSaver() {
        // Foreground, so the audio cache notification shows while it saves.
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
        // The map must have been registered under the same name; otherwise nothing is written.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast(intent, "ERROR");
        } else if (cancelled) {
            broadcast(intent, "CANCELLED");
        } else {
            try {
                write(filename, map);
                broadcast(intent, "SAVED");
            } catch (IOException e) {
                broadcast(intent, "ERROR");
            }
        }
    }
}
