package com.dalberex.baraa7;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A helper service of {@link AudioCacheService}: it works off the main thread, one request at a
 * time, learns when it is stopped mid-way, and answers through local broadcasts named
 * "com.dalberex.baraa7.[class name].broadcast.[result]" that carry the request's extras.
 */
abstract class CacheHelperService extends IntentService {

    /** Set once the service is stopped; work under way ends as cancelled. */
    volatile boolean cancelled;
    /**
     * Whether onStartCommand puts the service in the foreground before queueing each request.
     */
    private final boolean foreground;

    /**
     * @param foreground whether the service is started with startForegroundService, so that it
     *                   shows the audio cache notification while it runs
     */
    CacheHelperService(String name, boolean foreground) {
        // The name is given to the worker thread.
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // Done on every start command, before the request is queued, so the service is in the
            // foreground before any work begins.
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setOngoing(true)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before the superclass stops the worker, so a request still running sees it and ends
        // as cancelled. A new service instance starts with it false.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Reads the app's cache file into a new map, with the capacity the service gives its maps.
     */
    final AudioCacheMap read(String filename) throws IOException {
        // The map has no removal callback, so entries dropped for capacity while reading go
        // unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // A missing file throws FileNotFoundException, which callers treat apart from other I/O
        // errors.
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    final void write(String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    final void broadcast(Intent request, String result) {
        broadcast(request, result, new Intent());
    }

    final void broadcast(Intent request, String result, Intent reply) {
        // The subclass name is used. Example: AudioCacheLoader with LOADED gives
        // "com.dalberex.baraa7.AudioCacheLoader.broadcast.LOADED".
        reply.setAction(getClass().getName() + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied over the reply's; where both have a name, the request's
        // value wins.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
