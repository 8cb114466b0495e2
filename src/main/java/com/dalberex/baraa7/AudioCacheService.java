/*
 * Runs an Android service that manages a cache of downloaded audio files for the current cache
 * file (`currentFilename`) and its `AudioCacheMap`. It talks to the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services only through intents out and
 * local broadcasts back, and has one receiver class per service. A download count
 * (`activeDownloads`) keeps the service in the foreground. `enqueueDownload` raises the count, and
 * the completion handlers lower it; when it reaches zero, the map is saved if it changed and the
 * notification is dropped. Saves and loads for a name already in progress are not started again,
 * and `needsSave` decides whether the map changed by comparing the last load or status change time
 * with the last completed save. A static registry maps file names to maps, so other components can
 * find them through `getCache`.
 */
package com.dalberex.baraa7;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Capacity handed to every `AudioCacheMap` this service creates; `getDefaultCapacity` returns
     * the same value.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * `markNotFound` appends the cache file name to this prefix, so a file named "x" is recorded
     * under the key "notfound_x".
     */
    private static final String NOT_FOUND_PREFS_KEY = "notfound_";

    /**
     * Name of the file that backs `cache`; an empty string means none. The receivers compare
     * incoming file names with it to decide whether a reply concerns the current map.
     */
    String currentFilename = "";
    /**
     * Name of the save in progress. `startSaver` uses it to drop a repeat request, and the saver
     * replies are matched against it. It is reset to empty when a reply arrives or the receiver is
     * torn down.
     */
    private String savingFilename;
    /**
     * Name of the load in progress; `startLoader` and the loader replies use it in the same way as
     * `savingFilename` is used for saves.
     */
    private String loadingFilename;
    /**
     * When non-empty, each saver reply starts a load of this name once the running save has
     * finished. `startLoader` clears it when it starts that same name.
     */
    private String pendingLoadFilename = "";
    /**
     * Number of downloads the service is holding the foreground for. It is clamped to zero after
     * each decrement; when it reaches zero, the map is saved and `stopForeground` is called.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight. The set is created lazily and reset to null whenever it
     * becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The two times are `System.currentTimeMillis` values. `needsSave` reports a change while the
     * last load or status change is newer than the last successful save.
     */
    private long lastSaveTime;
    private long lastLoadTime;

    /**
     * Static, so it outlives any one service instance and onDestroy. It is created on the first
     * registration and holds each known map under its file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives status changes after they are broadcast; `cacheStatusCallback` calls it only when
     * it is non-null.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Attached to every map this service creates or adopts. It turns a map's removal result into a
     * DELETED broadcast on success or an ERROR broadcast on failure.
     */
    private AudioCacheMap.RemovalCallback deleteCallback = new AudioCacheMap.RemovalCallback() {
        @Override
        public final void onRemoved(final String filename, final String path, boolean result) {
            if (result) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers all run before onCreate, so this map already exists there. It is replaced
     * by `switchToFile` and the merge branch of the loader receiver, and it is set to null in
     * onDestroy.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

    /**
     * Obtained in onCreate. Every broadcast and every receiver registration goes through this
     * process-local manager, so onCreate must set it first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is registered once in onCreate and unregistered in onDestroy; a null field
     * means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The "audio_cache" id must match the one
        // used in `getNotificationBuilder`, or notifications on those versions have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces the map if the field holds null or the shared `EMPTY` sentinel, so later calls
        // never write into the sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // With this listener attached, every status change in the map bumps `lastLoadTime` and is
        // broadcast, which is what makes `needsSave` see the change.
        cache.statusListener = cacheStatusCallback;
        if (downloaderReceiver == null) {
            // The downloader's replies carry the `FROM_URI`, `TO_PATH` and `AUDIO_CACHE_FILENAME`
            // extras that `FileDownloaderReceiver` reads to match them to a map.
            IntentFilter filter = new IntentFilter("com.dalberex.baraa7.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalberex.baraa7.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalberex.baraa7.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalberex.baraa7.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalberex.baraa7.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalberex.baraa7.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalberex.baraa7.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalberex.baraa7.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The save tracking is reset together with registration, so the duplicate check in
            // `startSaver` starts from an empty name.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalberex.baraa7.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalberex.baraa7.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalberex.baraa7.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalberex.baraa7.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalberex.baraa7.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalberex.baraa7.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalberex.baraa7.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dalberex.baraa7.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.dalberex.baraa7.AudioCache.action.SAVE_CACHE")) {
            String fn = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
            // A missing or empty `FILENAME` falls back to the current file. If both are empty,
            // `fn` stays null or empty and the guard in `startSaver` drops the request.
            if (fn == null || fn.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fn = currentFilename;
                }
            }
            // With `ONLY_IF_CHANGED`, the save runs only if the map changed since the last
            // completed save; otherwise it always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalberex.baraa7.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || needsSave()) {
                saveCache(fn);
            }
        } else if (action.equals("com.dalberex.baraa7.AudioCache.action.LOAD_CACHE")) {
            String fn = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
            if (fn == null || fn.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fn = currentFilename;
                }
            }
            // Another file is switched to: it becomes current, and its LOADED reply is acted on.
            if (fn != null && !fn.equals(currentFilename)) {
                switchToFile(fn, false);
            } else {
                // This path is reached for the current file, or when `fn` is null. `startLoader`
                // ignores null and empty names and a name that is already loading.
                startLoader(fn);
            }
        } else if (action.equals("com.dalberex.baraa7.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.dalberex.baraa7.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.dalberex.baraa7.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalberex.baraa7.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalberex.baraa7.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalberex.baraa7.extra.AUTOPLAY_INTENT");
            // The extras are passed through as received; a null URL is handled inside
            // `enqueueDownload`, which starts nothing for it.
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dalberex.baraa7.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dalberex.baraa7.extra.FROM_URI");
            // `FROM_URI` is used as the cache key of the entry whose file is deleted.
            deleteFile(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Every call uses the same notification id, so repeated calls update one notification rather
     * than adding new ones.
     */
    private void promoteToForeground(Notification notification) {
        // Each call that reaches this point adds one to the count. It is only lowered by the
        // DOWNLOADED, CANCELLED and ERROR handlers, by the updater receiver, and by
        // enqueueDownload when it starts no download.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used at the checkpoints where the download count drops to zero and in onDestroy, so an
     * unchanged map is not written again.
     */
    private void saveCurrentCache() {
        if (needsSave()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Skips the `needsSave` check, but `startSaver` still drops empty names and repeats of the
     * save in progress.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Sends only the file name to the saver. The map is first placed in the static registry under
     * that name, where `getCache` can find it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                intent.putExtra("com.dalberex.baraa7.extra.FILENAME", filename);
                // Set before the service starts, so a second request for this name is dropped
                // until a SAVED, CANCELLED or ERROR reply for it clears the name.
                savingFilename = filename;
                // The saver runs as a foreground service
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Drops null and empty names and a repeat of the load in progress. Clearing
     * `pendingLoadFilename` here stops the saver receivers from starting the same load a second
     * time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalberex.baraa7.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Same value as `DEFAULT_CAPACITY`; used wherever a fresh map is built after construction.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. The same name always
     * maps to the latest map stored under it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or for an unknown name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * When no map is registered under the name, a fresh empty map is created, registered and
     * filled by a load. Otherwise the registered map is adopted and both callbacks are repointed
     * at this service. Example: a LOAD_CACHE for "b" while "a" is current and nothing is
     * registered as "b" creates an empty "b" map and starts its loader. The LOADED reply then
     * calls this again with `keepCurrentMap` true, which merges the current map in when the
     * registered "b" map is a different object.
     */
    final void switchToFile(String filename, boolean keepCurrentMap) {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cache.statusListener = cacheStatusCallback;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // Merge the current map into the new one.
            newMap.removalCallback = deleteCallback;
            newMap.statusListener = cacheStatusCallback;
            if (keepCurrentMap && cache != null && newMap != cache) {
                newMap.merge(cache);
            }
            cache = newMap;
        }
        // Set in both branches after the map swap, so the receivers' `isCurrentFile` checks see
        // the new name together with the new map.
        currentFilename = filename;
    }

    /**
     * Example: loaded at 1000 and a save completed at 1500 gives false; a status change at 2000
     * makes it true. It stays true until the saver's next SAVED reply.
     */
    private boolean needsSave() {
        return lastLoadTime > lastSaveTime;
    }

    /**
     * `ArraySet` collapses duplicates, so adding a URL that is already pending leaves one entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the key, so it can be called before any download has been
     * queued.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain request: an existing cached file is reused and nothing is played on completion.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so later changes to content text and progress carry into every
     * notification built from it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, its cached file exists on disk, or a download
     * was started. Otherwise it returns false, for example with no network, a null or empty URL,
     * or a null map.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(fromUri)) {
            // Returning before promotion means a URL already in flight does not raise the count,
            // so each pending URL holds at most one count from this path.
            return true;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        Notification notification = builder.build();
        // The service enters the foreground before any check, so every non-pending call raises the
        // count once. The block at the end gives the count back if nothing was started.
        promoteToForeground(notification);

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            boolean isAlreadyCached = false;
            // The cached flag alone is not enough: the file must still exist on disk. Otherwise
            // the code falls through and downloads the file again.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getFilePath(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    isAlreadyCached = true;
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    result = true;
                }
            }

            if (!isAlreadyCached) {
                // Without a network, no status is set and the method returns false.
                if (NetworkUtils.isAvailable()) {
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    String baseDir = cache.getDirectory();
                    File dir = new File(baseDir);
                    // Creating an existing directory again has no effect, so this can run before
                    // every download.
                    dir.mkdirs();
                    String filename = cache.createFileName(fromUri);
                    // The new name is stored before `TO_PATH` is read from `getFilePath`, so the
                    // downloader writes to the freshly created file name.
                    cache.setFileName(fromUri, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dalberex.baraa7.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalberex.baraa7.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.dalberex.baraa7.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dalberex.baraa7.extra.AUTOPLAY", autoplay);
                    // Tags the download with the map that was current when it was queued;
                    // `FileDownloaderReceiver` reads this tag back to decide which map a reply
                    // belongs to.
                    intent.putExtra("com.dalberex.baraa7.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.dalberex.baraa7.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.dalberex.baraa7.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives false here. The `overwrite` argument only
                    // decides whether an existing cached file is reused above.
                    intent.putExtra("com.dalberex.baraa7.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // The downloader receives this list of MIME types it should refuse; only
                    // text/html is listed.
                    unacceptableMimeTypes.add("text/html");

                    intent.putStringArrayListExtra("com.dalberex.baraa7.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);

                    // Marking the URL pending ties the count taken above to it; completion
                    // handlers release the count only for pending or current-file URLs.
                    addPending(fromUri);
                    result = true;
                }
            }
        }
        // A file already cached, no network or no key starts no download, so the count taken
        // above is given back.
        if (!isPending(fromUri)) {
            activeDownloads--;
            // At zero, the changed map is saved, and `stopForeground(true)` also removes the
            // download notification.
            if (activeDownloads <= 0) {
                activeDownloads = 0; // paranoia
                saveCurrentCache();
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Requires an available network; otherwise it returns false. It returns true whenever the key
     * is cached, even when the path is empty or the delete later fails, because the real outcome
     * arrives through the task callback.
     */
    public final boolean deleteFile(final String filename) {
        boolean result = false;
        if (cache != null && filename != null && filename.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cache.isCached(filename)) {
                    final String path = cache.getFilePath(filename);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // The file is deleted asynchronously. On success the callback clears
                            // the cached flag, sets `READY` and broadcasts DELETED; on failure it
                            // broadcasts an ERROR.
                            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cache.setCached(filename, false);
                                        cache.setStatus(filename, CacheItem.Status.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already gone, so only the flags are reset; no DELETED
                            // broadcast is sent.
                            cache.setCached(filename, false);
                            cache.setStatus(filename, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // `savingFilename` was just emptied, so this save cannot be dropped as a duplicate of an
        // earlier one.
        saveCurrentCache();
        // The map stays reachable through the static registry, so its callbacks are detached to
        // stop it from calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * This and the accessors below are null-safe after onDestroy: they return an empty string,
     * false or `CacheItem.empty()`, or do nothing.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean isFileLoaded(String filename) {
        boolean result = false;
        if (cache != null) {
            // Checks whether the current map holds the given key.
            result = cache.containsKey(filename);
        }
        return result;
    }

    public final boolean isCached(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(key);
        }
        return result;
    }

    /**
     * The setters below only forward to the current map; any status broadcast comes from the map's
     * listener, not from these methods.
     */
    public final void setCacheFlag(String key, boolean value) {
        if (cache != null) {
            cache.setCached(key, value);
        }
    }

    public final void setProgress(String key, int value) {
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(String fileName) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(fileName);
        }
        return result;
    }

    public final String getFileName(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(key);
        }
        return result;
    }

    /**
     * The status is sent as the enum name, so a receiver has to map the string back to a
     * `CacheItem.Status`.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.STATUS", status.name());
        intent.putExtra("com.dalberex.baraa7.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalberex.baraa7.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalberex.baraa7.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalberex.baraa7.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalberex.baraa7.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty `FILE` and no `ERROR_MESSAGE`, unlike `broadcastErrorMessage`.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalberex.baraa7.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalberex.baraa7.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalberex.baraa7.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the five downloader replies. Each reply is acted on only when it is tagged with the
     * current file name, or when its URL is a key in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentFile;
            String cacheFilename = intent.getStringExtra("com.dalberex.baraa7.extra.AUDIO_CACHE_FILENAME");
            isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.dalberex.baraa7.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalberex.baraa7.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doIt = true;
                    // Example: a download queued while "a" was current, after a switch to "b", is
                    // ignored here unless "b"'s map also holds the URL.
                    if (!isCurrentFile && !cache.containsKey(fromUri)) {
                        doIt = false;
                    }
                    if (doIt) {
                        String path = intent.getStringExtra("com.dalberex.baraa7.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URL pending even if this instance did not queue it. This does
                        // not change the count, but `isPending` then lets a later reply release
                        // one count.
                        addPending(fromUri);
                        // Broadcast the status change (to be visible from outside the service)
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            if ("com.dalberex.baraa7.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalberex.baraa7.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doIt = true;
                    if (!isCurrentFile && !cache.containsKey(fromUri)) {
                        doIt = false;
                    }
                    if (doIt) {
                        String path = intent.getStringExtra("com.dalberex.baraa7.extra.TO_PATH");

                        // The entry is marked cached and `DOWNLOADED` before the autoplay intent
                        // fires, so whatever it starts sees the updated entry.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dalberex.baraa7.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalberex.baraa7.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }

                        // Decided before the URL is removed from the pending set, because
                        // `isPending` returns false afterwards.
                        boolean decrement = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // paranoia
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the current map was updated above. For a reply tagged
                    // with another map's file, AudioCacheUpdater is started to record the download
                    // in that map, and its replies reach `AudioCacheUpdaterReceiver`.
                    if (!isCurrentFile) {
                        String cf = intent.getStringExtra("com.dalberex.baraa7.extra.AUDIO_CACHE_FILENAME");
                        String key = intent.getStringExtra("com.dalberex.baraa7.extra.FROM_URI");
                        String path = intent.getStringExtra("com.dalberex.baraa7.extra.TO_PATH");
                        if (cf != null && !cf.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {

                            Intent msgIntent = new Intent("com.dalberex.baraa7.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // All downloader extras are copied first, including `AUTOPLAY` and
                            // `AUTOPLAY_INTENT`. The updater receiver reads those back from the
                            // SAVED reply, and the explicit keys then override any copied values
                            // with the same name.
                            msgIntent.putExtras(intent.getExtras());
                            msgIntent.putExtra("com.dalberex.baraa7.extra.AUDIO_CACHE_FILENAME", cf);
                            msgIntent.putExtra("com.dalberex.baraa7.extra.KEY", key);
                            msgIntent.putExtra("com.dalberex.baraa7.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
                        }
                    }
                }
            }

            // Update the notification.
            if ("com.dalberex.baraa7.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalberex.baraa7.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doIt = true;
                    if (!isCurrentFile && !cache.containsKey(fromUri)) {
                        doIt = false;
                    }
                    if (doIt) {
                        // Both values default to 0 when the extras are absent.
                        long progress = intent.getLongExtra("com.dalberex.baraa7.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dalberex.baraa7.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dalberex.baraa7.extra.TO_PATH");
                        String contentText = "";
                        if (toPath != null) {
                            // Uses the part after the last '/' as the file name, falling back to
                            // '\'. Example: "/d/cache/x.mp3" gives "x.mp3", and a path with
                            // neither separator is shown whole.
                            int ix = toPath.lastIndexOf('/');
                            if (ix < 0) {
                                ix = toPath.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                contentText = toPath.substring(ix + 1);
                            } else {
                                contentText = toPath;
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(contentText);
                        builder.setProgress((int) total, (int) progress, false);
                        Notification note = builder.build();
                        // Uses the same id as `startForeground`, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            if ("com.dalberex.baraa7.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalberex.baraa7.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doIt = true;
                    if (!isCurrentFile && !cache.containsKey(fromUri)) {
                        doIt = false;
                    }
                    if (doIt) {
                        // Unlike DOWNLOADED, the pending entry here is removed only when the reply
                        // also releases a count.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean decrement = isCurrentFile || isPending(fromUri);

                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // paranoia
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.dalberex.baraa7.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalberex.baraa7.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doIt = true;
                    if (!isCurrentFile && !cache.containsKey(fromUri)) {
                        doIt = false;
                    }
                    if (doIt) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty `ERROR_MESSAGE` is forwarded; otherwise the generic ERROR
                        // without a message is sent.
                        String message = intent.getStringExtra("com.dalberex.baraa7.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        boolean decrement = isCurrentFile || isPending(fromUri);

                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // paranoia
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each saver reply is acted on only when it names the save in progress. Every outcome clears
     * `savingFilename` and starts any load that was deferred.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalberex.baraa7.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fn = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
                if (fn != null && fn.equals(savingFilename)) {
                    // `lastSaveTime` moves only on success, so after a cancel or error `needsSave`
                    // stays true and the next checkpoint tries the save again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fn); // let everybody know
                    savingFilename = "";
                    // We may have a pending request to load a file. Do that now.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.dalberex.baraa7.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
                if (fn != null && fn.equals(savingFilename)) {
                    broadcastCancelled(fn);
                    savingFilename = "";
                    // We may have a pending request to load a file. Do that now.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.dalberex.baraa7.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
                if (fn != null && fn.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // We may have a pending request to load a file. Do that now.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Plain loads apply only to the current file. Loads with `MERGE_AND_DELETE` fold another
     * file's map into the current one and then retire that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalberex.baraa7.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fn = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
                if (fn != null && fn.length() > 0) {
                    // Example: with "b" current, a merge load of "a" adopts the registered "a" map
                    // and merges "b"'s entries into it. The result is registered as "b", file "a"
                    // is deleted, "notfound_a" is set, and "a" leaves the registry.
                    if (intent.getBooleanExtra("com.dalberex.baraa7.extra.MERGE_AND_DELETE", false)) {
                        // Hand over any new keys to the loaded map, then delete the merged file.
                        if (!fn.equals(currentFilename)) {
                            AudioCacheMap newMap = getCache(fn);
                            if (newMap != null) {
                                newMap.removalCallback = deleteCallback;
                                newMap.statusListener = cacheStatusCallback;
                                if (newMap != cache) {
                                    if (cache != null) {
                                        newMap.merge(cache);
                                    }
                                }
                                cache = newMap;
                                // Registered under the current name, so the next save writes the
                                // merged map to the current file.
                                registerCache(currentFilename, cache);
                                // `getFileStreamPath` resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(fn);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The deletion result is ignored.
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {

                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fn);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fn);
                                }
                                // Bumping the load time makes `needsSave` true, so the merged map
                                // is written at the next checkpoint.
                                lastLoadTime = System.currentTimeMillis();
                                broadcastLoaded(fn);
                            }
                        }
                    } else {
                        // A LOADED reply for a file that has since stopped being current is
                        // ignored.
                        if (fn.equals(currentFilename)) {
                            // `keepCurrentMap` true keeps the entries gathered while the load ran
                            // by merging them into the loaded map.
                            switchToFile(fn, true);
                            if (fn.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                            // Cleared last so the same file can be loaded again.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.dalberex.baraa7.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
                if (fn != null && fn.equals(loadingFilename)) {
                    broadcastCancelled(fn);
                    loadingFilename = "";
                }
            } else if ("com.dalberex.baraa7.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fn = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found. Otherwise it is
                // reported as an ERROR, and only when it matches the load in progress.
                if (intent.getBooleanExtra("com.dalberex.baraa7.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fn);
                } else if (fn != null && fn.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.dalberex.baraa7.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.dalberex.baraa7.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalberex.baraa7.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped without any broadcast.
                if (!mergeAndDelete && fn != null && fn.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads that were tagged with a non-current map. Only
     * URLs still pending release a count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalberex.baraa7.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalberex.baraa7.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalberex.baraa7.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dalberex.baraa7.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Autoplay fires here for downloads recorded into another map.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalberex.baraa7.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // paranoia
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast for a non-pending key as well, but no count is
                        // released.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dalberex.baraa7.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalberex.baraa7.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // paranoia
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalberex.baraa7.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalberex.baraa7.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // paranoia
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call `onRebind` when clients bind again.
        return true;
    }

    /**
     * Static and given an explicit context, so it can be called from the receivers. `apply` writes
     * asynchronously, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fn) {
        if (fn != null && fn.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFS_KEY + fn, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every status change in the map counts as a modification: it bumps `lastLoadTime`, so
     * `needsSave` turns true until the next completed save.
     */
    private StatusListener cacheStatusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastLoadTime = System.currentTimeMillis();
            // Broadcast the status change (to be visible from outside the service)
            broadcastStatusChange(fromUri, status);
            // Pass this on to the listener too.
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

}
