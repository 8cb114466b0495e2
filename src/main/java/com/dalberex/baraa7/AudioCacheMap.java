package com.dalberex.baraa7;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio URLs to their {@link CacheItem}s. It holds at most its capacity of entries: past
 * that the eldest entry is dropped, its cached file deleted and the removal callback told.
 */
public class AudioCacheMap {

    /**
     * Told when an entry dropped for the capacity had a cached file, and whether it was deleted.
     */
    public interface RemovalCallback {
        void onRemoved(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every put is dropped at once, since one entry already exceeds it, so this
     * map always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile and read once per use, so it can be set or cleared from any thread without the
     * lock.
     */
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile RemovalCallback removalCallback;

    private final int capacity;
    /**
     * Insertion order, not access order: the eldest entry is the one put first, and reading or
     * re-putting a key does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put, which adds at most one entry, so dropping one restores the
            // bound. Example: capacity 3, the fourth key drops the first.
            if (size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only an entry marked cached with a name has a file to delete; other entries are
            // dropped without a callback.
            if (item.cached && item.fileName.length() > 0) {
                String path = getFilePath(item);
                // False when the file is already gone or cannot be deleted; the callback is told
                // either way.
                boolean deleted = new File(path).delete();
                // Read into a local so a concurrent change cannot null it between the check and
                // the call.
                RemovalCallback callback = removalCallback;
                if (callback != null) {
                    // Runs while this map's lock is held, since every put happens inside a
                    // synchronized method.
                    callback.onRemoved(eldest.getKey(), path, deleted);
                }
            }
            return true;
        }
    };

    /**
     * The callback may be null, in which case drops are silent.
     */
    public AudioCacheMap(int capacity, RemovalCallback removalCallback) {
        this.capacity = capacity;
        this.removalCallback = removalCallback;
    }

    /**
     * Where the downloads go: the shared Music directory.
     */
    public String getDirectory() {
        // Resolved on every call rather than kept.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    private String getFilePath(CacheItem item) {
        // An empty name gives "" and not the directory's own path.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    /**
     * Callers hold the lock. Creating an entry may drop the eldest one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry itself, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The stored entry is returned live, so changes to it change the map; the empty item is a
        // new object outside the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? getFilePath(item) : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName != null ? fileName : "";
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The listener is told outside the lock, so a listener that calls into this or another map
     * never runs under it.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the entries of the other map; where both hold a key, the other's entry is kept.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and added under this one; the two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Items are shared with the other map, not copied. A replaced key keeps its old
            // position; going over capacity drops the eldest entries and deletes their files.
            items.putAll(others);
        }
    }

    /**
     * A name from the URL's last path segment that no file in the directory and no entry has yet:
     * "song.mp3", then "song-1.mp3", "song-2.mp3" and so on.
     */
    public synchronized String createFileName(String url) {
        // A URL with no path segment falls back to the base name "audio".
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null || segment.length() == 0) {
            segment = "audio";
        }
        // Requiring dot > 0 keeps a leading dot as part of the base. Example: "a.b.mp3" gives base
        // "a.b" and extension ".mp3"; ".mp3" has no extension.
        int dot = segment.lastIndexOf('.');
        String base = dot > 0 ? segment.substring(0, dot) : segment;
        String extension = dot > 0 ? segment.substring(dot) : "";
        String name = segment;
        // Entries count as well as files on disk, so a name handed out before its download starts
        // is not reused.
        for (int i = 1; new File(getDirectory(), name).exists() || isFileNameTaken(name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isFileNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the entries, eldest first, in the form that {@link #read} takes back.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: an int count, then per entry the key, file name, cached flag, progress and
        // status name. writeUTF throws for a string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
            // Stored by name, so renaming a Status constant makes older files unreadable.
            out.writeUTF(item.status.name());
        }
        // Flushed but not closed; the caller owns the stream.
        out.flush();
    }

    /**
     * Adds the entries that {@link #write} wrote, without telling the status listener.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Entries are added to those already held, eldest first. Going over capacity drops the
        // eldest and deletes their files. A count of zero or less reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            // An unknown name throws IllegalArgumentException rather than IOException.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            items.put(key, item);
        }
    }
}
