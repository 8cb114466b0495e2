package com.dalberex.baraa7;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map, registers it with {@link AudioCacheService}, and
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's extras (FILENAME, and
 * MERGE_AND_DELETE when the request has it).
 */
public class AudioCacheLoader extends CacheHelperService {

    public AudioCacheLoader() {
        // Not foreground, so the loader runs without the audio cache notification.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
        AudioCacheMap map;
        try {
            map = read(filename);
        } catch (FileNotFoundException e) {
            broadcast(intent, "FILE_NOT_FOUND");
            return;
        } catch (IOException e) {
            broadcast(intent, "ERROR");
            return;
        }
        // A stop during the read still yields a map, but it is dropped rather than registered.
        if (cancelled) {
            broadcast(intent, "CANCELLED");
        } else {
            AudioCacheService.registerCache(filename, map);
            broadcast(intent, "LOADED");
        }
    }
}
