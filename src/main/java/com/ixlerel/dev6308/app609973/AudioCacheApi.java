/*
 * Declares the cache operations, keyed by a string: reading and updating an entry's size, state
 * and stored flag, resolving its file and temp paths, and starting, cancelling or deleting
 * downloads by URL; AudioCacheMap reports each setter's change through AudioCacheListener.
 */
package com.ixlerel.dev6308.app609973;

import android.app.PendingIntent;

public interface AudioCacheApi {

    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setCurrentFile(String fileName);

    void loadIfNotFound(String fileName);

    String getCacheDirectory();

    String getFilePath(String key);

    String getTempPath(String key);

    CacheItem getItem(String key);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheState state);

    void setItemStored(String key, boolean stored);

    void setItemSize(String key, int size);

    void setItemStatus(String key, CacheItem.CacheState state);

    boolean hasItem(String key);

    boolean isStored(String key);

    boolean downloadItem(String key);

    boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUrl);

    boolean deleteItem(String fromUrl);
}
