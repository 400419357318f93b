package com.ixlerel.dev6308.app609973;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per key (the track's uri), at most maxEntries of them. The least
 * recently used entry is dropped when the limit is passed, and its file is deleted. Setters create
 * missing keys and report every change to statusListener. Methods are synchronized because the
 * screens' sync tasks, the loader, saver and updater use maps from other threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * With a limit of 0, any entry added to EMPTY is evicted at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheApi.AudioCacheListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With maxEntries 3, adding a fourth key evicts the least
                // recently used of the other three. Reads through items.get count as use and
                // reorder the entries.
                if (size() <= maxEntries) return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // Only an existing file is deleted and reported. The entry is dropped even when the delete
        // fails.
        String path = resolve(item.localFile);
        if (path.length() > 0 && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            if (deleteListener != null) deleteListener.onDelete(key, path, deleted);
        }
    }

    private CacheItem item(String key) {
        // A missing key is created here, and that put can evict the least recently used entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) statusListener.onStatusChanged(key, item.state);
    }

    // A relative name is taken as a file in the cache directory.
    private String resolve(String path) {
        if (path == null || path.length() == 0) return "";
        return new File(path).isAbsolute() ? path : new File(getDirectory(), path).getAbsolutePath();
    }

    /** Copies the entries of other into this map; other's entry wins for a key in both. */
    public synchronized void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Only the snapshot is taken under other's lock. The copies keep the two maps from sharing
        // CacheItem objects.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            // Merged entries count toward maxEntries, so merging can evict entries and delete
            // their files.
            items.put(entry.getKey(), copy(entry.getValue()));
        }
    }

    // The context comes from AudioCacheService, which sets it when it is created.
    public String getDirectory() {
        return new File(ConnectivityChecker.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** The entry's file for a key; any other argument is taken as a path and made absolute. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key is resolved as a path. A known key with no local file gives an empty
        // string.
        return resolve(item != null ? item.localFile : key);
    }

    public String getTempPath(String key) {
        String path = getFilePath(key);
        // A path of /x/a.mp3 gives /x/a.mp3.part; no path gives an empty string.
        return path.length() > 0 ? path + ".part" : "";
    }

    private static CacheItem copy(CacheItem item) {
        // Callers get copies, so changing a returned item never changes the map.
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.available = item.available;
        copy.localFile = item.localFile;
        copy.size = item.size;
        return copy;
    }

    public synchronized CacheItem getItem(String key) {
        // Reading counts as use and moves the entry to the most recent end.
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * Like every setter below, this creates a missing entry and notifies statusListener while the
     * lock is held.
     */
    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.size = size;
        item.state = state;
        changed(key, item);
    }

    public synchronized void setStored(String key, boolean stored) {
        CacheItem item = item(key);
        item.available = stored;
        changed(key, item);
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = item(key);
        item.size = size;
        changed(key, item);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.localFile = path;
        changed(key, item);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean containsKey(String key) {
        // Unlike get, containsKey does not count as use.
        return items.containsKey(key);
    }

    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    /** A new file path for each download of the key, named after the url's file. */
    public String generatePath(String key) {
        // The time prefix in ms gives two downloads of the same url different names.
        return new File(getDirectory(), System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /** Reads a map written by save from the app's files folder; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The limit is the default cache size, not the size of the saved map. A file with more
        // entries than the limit loses the first ones read, which are the least recently used, and
        // their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // The format matches save: an int count, then for each entry its key, state name,
            // stored flag, local file and size. A count of 0 or less gives an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.available = in.readBoolean();
                item.localFile = in.readUTF();
                item.size = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes the entries, least recently used first, so a loaded map keeps their order. */
    synchronized void save(Context context, String fileName) throws IOException {
        // The file is replaced, not appended to. writeUTF cannot write null, so every entry needs
        // a non-null localFile.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            // Iterating does not count as use, so saving keeps the order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.available);
                out.writeUTF(item.localFile);
                out.writeInt(item.size);
            }
        } finally {
            out.close();
        }
    }
}
