/*
 * Runs an Android service that owns the current AudioCacheMap of downloaded audio and keeps a
 * static registry of cache maps by file name. It drives separate downloader, loader, saver and
 * updater services by starting them with intents, then reacts to their local broadcasts. Callers
 * reach it through the AudioCacheApi methods on the bound service or through onStartCommand
 * actions. download() queues a FileDownloader job, raises the foreground notification and records
 * the key as pending; FileDownloaderReceiver or AudioCacheUpdaterReceiver releases that key when
 * the job ends. When the last counted download ends, the cache is saved if statuses changed since
 * the last save began, and foreground state is dropped. Outcomes are re-announced as AudioCache
 * broadcasts through LocalBroadcastManager, which onCreate must set up before any handler or
 * broadcast helper runs.
 */
package com.ixlerel.dev6308.app609973;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current cache at a time, named by currentFileName. Each downloader, loader, saver or
 * updater result is matched against the service's current state before it is applied, so results
 * for a file that is no longer current are dropped or redirected.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Obtained in onCreate; the PROGRESS handler uses it to repost the download notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily and then reused, so each progress update changes the same builder and keeps
     * its title, icon and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service counts as in flight. The set is replaced by null whenever it
     * empties, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingKeys;
    /**
     * Counts foreground-notification requests made by download(). The release paths clamp it at
     * zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Millisecond time of the last cache status change or merge; hasPendingChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set to the start time of the last save that reported SAVED. It is not set to the finish
     * time, so a change made while that save was running still counts as pending.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver when a save request is sent. Example: change at 100, save starts at
     * 150, another change at 170, SAVED at 200. lastSaveTime becomes 150, and 170 > 150 keeps a
     * save pending.
     */
    private long savingStartTime;
    /**
     * Name the current cache belongs to. The empty string means no file has been chosen, and
     * download() stamps this value on each request as AUDIO_CACHE_FILENAME.
     */
    private String currentFileName = "";
    /**
     * File the saver is working on, or "" when idle. Saver broadcasts for any other name are
     * ignored, and startSaver refuses to resend the same name.
     */
    private String savingFileName;
    /**
     * File the loader is working on, or "". startLoader uses it to avoid sending the same load
     * twice, and loader CANCELLED, ERROR and FILE_NOT_FOUND results are acted on only when their
     * name matches.
     */
    private String loadingFileName;
    /**
     * Load to start after the current save finishes with any outcome; it is cleared once
     * startLoader or a matching LOADED takes it.
     */
    private String pendingFileName = "";
    /**
     * Static registry shared by all instances of the service and left in place after onDestroy. It
     * is created lazily as a ConcurrentHashMap, and entries are keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy, so a non-null value means the receiver is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns AudioCacheMap delete outcomes into DELETED broadcasts or ERROR broadcasts carrying a
     * message. It is handed to every map that becomes current, and onDestroy detaches it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so deleteListener above is already set here.
     * cacheListener, declared below, is still null at this point, which is why onCreate attaches
     * the status listener afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Every status change stamps lastChangeTime, so hasPendingChanges turns true and the next
     * saveIfChanged writes the cache. The change is also broadcast as STATUS_CHANGE and forwarded
     * to the optional external listener.
     */
    private AudioCacheApi.AudioCacheListener cacheListener = new AudioCacheApi.AudioCacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, cacheState);
            // listener is read when the callback runs, not when this object is built, so it may be
            // set at any time; null simply skips forwarding.
            if (listener != null) {
                listener.onStatusChanged(key, cacheState);
            }
        }
    };
    private AudioCacheApi.AudioCacheListener listener;

    /**
     * Value handed to the AudioCacheMap constructor for every cache this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private void showForegroundNotification(Notification notification) {
        // Each call raises activeDownloads, and only the finish, cancel and error handlers lower
        // it; download() calls this only once a download is queued.
        activeDownloads++;
        // Uses the same notification id as the PROGRESS handler, so progress updates replace this
        // foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores a map under a file name, or removes the entry when cache is null. A null or empty
     * name is ignored, and the first call creates the shared registry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name that is not registered, or before any
     * cache has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && caches != null)
                ? caches.get(fileName) : null;
    }

    /**
     * Writes a "notfound_" + fileName flag into the private "AudioCacheService" preferences.
     * loadIfNotFound reads that flag and stops requesting merges for that file. apply() writes
     * asynchronously; null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts to record
     * downloads that finished for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev6308.app609973.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl;
                String toPath;
                fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                toPath = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.PATH");
                // The autoplay PendingIntent travels with the updater request, so playback for
                // another file's download starts here, after the file has been recorded.
                if (intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", false)) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }
                // Only a download this service still counts releases a notification slot.
                // Otherwise the DOWNLOADED broadcast is sent without touching activeDownloads.
                if (isPending(fromUrl)) {
                    if (pendingKeys != null) {
                        pendingKeys.remove(fromUrl);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }
                    broadcastDownloaded(fromUrl, toPath);
                    // Clamping to zero keeps the count from going negative. When the last counted
                    // download ends, the cache is saved before stopForeground(true) removes the
                    // notification.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUrl, toPath);
                }
            } else if ("com.ixlerel.dev6308.app609973.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl;
                fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                if (isPending(fromUrl)) {
                    if (pendingKeys != null) {
                        pendingKeys.remove(fromUrl);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev6308.app609973.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl;
                fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                if (isPending(fromUrl)) {
                    if (pendingKeys != null) {
                        pendingKeys.remove(fromUrl);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. Both plain loads started by startLoader and merge
     * loads started by loadIfNotFound (MERGE_AND_DELETE) arrive here.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.ixlerel.dev6308.app609973.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // Merge load: the map the loader placed in the registry under fileName becomes
                // current. It takes over the current file name, its own file is deleted, and the
                // name is flagged as not found so loadIfNotFound will not request it again.
                if (intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.MERGE_AND_DELETE", false)) {

                    boolean merged = false;

                    if (fileName != null && fileName.length() > 0) {
                        // A merge for the file that is already current is skipped, so a file is
                        // never merged into itself.
                        if (!fileName.equals(currentFileName)) {
                            final AudioCacheMap cache = getCache(fileName);
                            // If nothing is registered under fileName, merged stays false and no
                            // LOADED broadcast is sent.
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = cacheListener;
                                    // The loaded map is merged with the current one and then
                                    // replaces it. Registering it under currentFileName, not
                                    // fileName, makes the merged data belong to the file in use.
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is removed.
                                final File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // the merged cache file is removed; the result is not used
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                // Recording the file as not found, together with removing its
                                // registry entry below, keeps later loadIfNotFound calls from
                                // merging the same file twice.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                    }
                    if (merged) {
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it under the current file name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A plain LOADED result is applied only if its file is still current; a result
                    // for a file the user has already left is ignored, and only ends its load.
                    if (fileName.equals(currentFileName)) {
                        // currentFileName already equals fileName, so switchCache reuses whatever
                        // is registered. If the loader registered a different map, the placeholder
                        // map from the earlier switchCache is merged into it and replaced; if it
                        // is the same map, nothing is merged.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev6308.app609973.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev6308.app609973.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
                // A missing file during a merge is flagged so loadIfNotFound skips it from now on.
                // A missing file during a plain load is reported as a generic error if that load
                // is still in progress.
                if (intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.ixlerel.dev6308.app609973.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
                // Errors during a merge load are dropped and leave no not-found flag, so a later
                // loadIfNotFound call will try that file again.
                if (!intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.MERGE_AND_DELETE", false) &&
                        fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. Each result is applied to currentCache when it
     * belongs to the current file or the current map already holds its key; DOWNLOADED results for
     * another file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the currentFileName stamped by download() when the job was
            // queued. Example: queued while on "a", user switches to "b", result carries "a", so
            // isCurrentFile is false and b's map is touched only if it already has the key.
            boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) return;
                if (!isCurrentFile && !currentCache.containsKey(fromUrl)) return;
                final String toPath = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH");
                currentCache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                // download() has usually added the key already; ArraySet ignores duplicates, so a
                // repeated add is harmless.
                addPendingKey(fromUrl);
                broadcastDownloading(fromUrl, toPath);
            }
            if ("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) return;

                boolean doStop = false;

                if (isCurrentFile || currentCache.containsKey(fromUrl)) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH");

                    // Stored is set before the status, so anything reacting to the DOWNLOADED
                    // status change already sees the item as stored.
                    currentCache.setStored(fromUrl, true);
                    currentCache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);

                    // A download for another cache file autoplays when the updater has recorded it.
                    if (isCurrentFile && intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // A download for the current file releases a slot. A download for another file
                    // releases one only if this service still counts its key as pending.
                    doStop = isCurrentFile || isPending(fromUrl);
                    if (pendingKeys != null) {
                        pendingKeys.remove(fromUrl);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }
                    broadcastDownloaded(fromUrl, toPath);
                    if (doStop) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // downloads for another cache file are recorded in that file by the updater
                if (!isCurrentFile) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH");
                    if (cacheFileName != null && cacheFileName.length() > 0 &&
                            fromUrl != null && fromUrl.length() > 0 && toPath != null && toPath.length() > 0) {
                        final Intent serviceIntent = new Intent("com.ixlerel.dev6308.app609973.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT, so the updater's SAVED broadcast can start playback.
                        // The three extras below then overwrite their copied values.
                        if (intent != null) serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.KEY", fromUrl);
                        serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PATH", toPath);
                        // startForegroundService is used because the updater is started from the
                        // background while downloads run.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            } else if ("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) return;
                if (!isCurrentFile && !currentCache.containsKey(fromUrl)) return;
                final long progressBytes = intent.getLongExtra("com.ixlerel.dev6308.app609973.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.ixlerel.dev6308.app609973.extra.TOTAL_BYTES", 0);
                final String toPath = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH");

                // The notification shows only the last path segment. Example: "/x/y/song.mp3"
                // gives "song.mp3"; a path with no '/' or '\' is shown whole, and a null path
                // shows "".
                String fileName = "";
                if (toPath != null) {
                    int slashIndex = toPath.lastIndexOf('/');
                    if (slashIndex < 0) slashIndex = toPath.lastIndexOf('\\');
                    if (slashIndex >= 0) fileName = toPath.substring(slashIndex + 1);
                    else fileName = toPath;
                }

                final Notification notification =
                        getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                // Reposting under the foreground notification's id updates that notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) return;
                if (!isCurrentFile && !currentCache.containsKey(fromUrl)) return;
                // A cancelled download is marked CANCELLED and releases its slot under the same
                // rule as DOWNLOADED.
                currentCache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);

                final boolean isPending = isCurrentFile || isPending(fromUrl);
                if (isPending) {
                    if (pendingKeys != null) {
                        pendingKeys.remove(fromUrl);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) return;
                if (!isCurrentFile && !currentCache.containsKey(fromUrl)) return;
                currentCache.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.ERROR_MESSAGE");
                // When the downloader supplies a message, it is sent in the FILE extra of the
                // AudioCache ERROR broadcast, unlike broadcastErrorMessage, which uses
                // ERROR_MESSAGE. Without a message, an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FILE", errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                final boolean isPending = isCurrentFile || isPending(fromUrl);
                if (isPending) {
                    if (pendingKeys != null) {
                        pendingKeys.remove(fromUrl);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A save that was cancelled or failed leaves lastSaveTime
     * unchanged, so the changes stay pending and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev6308.app609973.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
                // Saver results are matched against savingFileName, so an outcome for an older
                // save is ignored; on every outcome the queued pendingFileName load starts next.
                // The save counts from its start, so changes made while it ran stay pending.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev6308.app609973.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev6308.app609973.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Registers the map under fileName before asking AudioCacheSaver to write that name, so the
     * map can be found in the registry by that name. A request for another file while a save runs
     * replaces savingFileName, and the earlier save's outcome is then ignored.
     */
    private void startSaver(final String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) return;
        if (fileName.equals(savingFileName)) return;
        final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Makes fileName current. A registered map is reused, has its listeners rewired and, when
     * forceCopy is set, is merged with the outgoing map. With nothing registered, an empty map is
     * created, registered and filled by a loader run whose LOADED result switches again.
     */
    private void switchCache(final String fileName, boolean forceCopy) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // The constructor gets deleteListener, but the status listener has to be attached
            // separately, as in onCreate.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheListener;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;
            if (forceCopy && currentCache != null && cache != currentCache) cache.merge(currentCache);
            currentCache = cache;
        }
        // Set last, so the LOADED receiver's check against currentFileName matches the load that
        // was just started.
        currentFileName = fileName;
    }

    /**
     * Saves the current map under the current file name if anything changed since the last
     * successful save began; startSaver ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Tells listeners that a requested download was already on disk, giving the key and the stored
     * path.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both values are millisecond wall-clock times, so a change made in the same millisecond a
     * save starts does not count as newer.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The status is sent by enum name and the key in the FILE extra.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState cacheState) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev6308.app609973.extra.STATUS", cacheState.name());
        broadcastIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The "audio_cache" channel is created in onCreate on Android O and later; earlier versions
     * ignore the channel id.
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
     * Creates the set on first use, because the release paths replace an empty set with null.
     */
    private void addPendingKey(String key) {
        if (pendingKeys == null) {
            pendingKeys = new android.support.v4.util.ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * A request for the file already loading is ignored. The loader is started with startService,
     * and a matching queued pendingFileName is cleared because this call takes it.
     */
    final void startLoader(final String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(loadingFileName)) return;
        final Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(serviceIntent);
        if (fileName.equals(pendingFileName)) pendingFileName = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a LocalBinder holding this service, so bound clients call the AudioCacheApi
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // ConnectivityChecker receives the application context before download() and deleteItem()
        // call its checks.
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O (API 26). This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY map is replaced with a fresh one before listeners are
        // attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here because cacheListener was still null when the field initializer built
        // currentCache.
        currentCache.statusListener = cacheListener;
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.ERROR");
            // A broadcast matches only if all of its categories are in the filter, so adding
            // DEFAULT accepts broadcasts tagged with it as well as untagged ones.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6308.app609973.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new registration starts with no save in progress; the same happens for
                // loadingFileName below.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6308.app609973.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6308.app609973.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev6308.app609973.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result changes state during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFileName has just been cleared, so this final save is not skipped as a duplicate
        // of a save still in progress.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // The registry outlives this service, so its caches drop their listeners too.
        if (caches != null) {
            for (AudioCacheMap cache : caches.values()) {
                cache.statusListener = null;
                cache.deleteListener = null;
            }
        }
        // With no current map, the AudioCacheApi getters return their empty fallbacks and the
        // setters do nothing.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing. START_NOT_STICKY means the system does
        // not restart the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev6308.app609973.AudioCache.action.START")) {
            //do nothing
        } else if (action.equals("com.ixlerel.dev6308.app609973.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
            // A missing or empty name falls back to the current file; if that is empty too,
            // startSaver ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // ONLY_IF_CHANGED skips the save when nothing changed since the last successful save
            // began.
            if (intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.ONLY_IF_CHANGED", false)) {
                if (hasPendingChanges()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlerel.dev6308.app609973.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Uses the same fallback to the current file; startLoader ignores an empty name or a
            // load already in progress.
            startLoader(fileName);
        } else if (action.equals("com.ixlerel.dev6308.app609973.AudioCache.action.SET_ITEM")) {
            //do nothing
        } else if (action.equals("com.ixlerel.dev6308.app609973.AudioCache.action.DOWNLOAD")) {
            final String fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI");
            // Forwards the intent's extras to download(); its boolean result is dropped here.
            download(fromUrl,
                    intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ixlerel.dev6308.app609973.AudioCache.action.DELETE")) {
            final String fromUrl = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI");
            deleteItem(fromUrl);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Always writes currentCache, under whatever name is given, which may differ from
     * currentFileName.
     */
    private void saveCache(final String fileName) {
        startSaver(fileName, currentCache);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, for clients that bind again
        // later.
        return true;
    }

    /**
     * The broadcast helpers below all send through localBroadcastManager with the DEFAULT
     * category, so only receivers in this process see them.
     */
    final void broadcastDownloading(String fromUrl, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6308.app609973.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fromUrl) {
        // Null-safe: a null key or an empty (null) set gives false.
        return pendingKeys != null && fromUrl != null && pendingKeys.contains(fromUrl);
    }

    // AudioCacheApi implementation

    @Override
    public void setCurrentFile(String fileName) {
        // An empty name does nothing. With a current file, its map is registered and saved under
        // the old name before switching without a merge. With no file chosen yet, switching merges
        // the unnamed map's entries into the new file's map.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // Example: on "a", set "b". a's map is saved as "a", then b's registered map is
                // reused, or an empty one is created and a load for "b" starts.
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                    switchCache(fileName, false);
                    return;
                }
                switchCache(fileName, true);
                return;
            }
            // Reached when currentCache is null, as after onDestroy; there is nothing to merge.
            switchCache(fileName, false);
        }
    }

    /**
     * Asks the loader to merge fileName into the current cache, unless that file is current or was
     * flagged not found by an earlier merge attempt. The result arrives in the loader receiver's
     * MERGE_AND_DELETE branch. loadingFileName is not set here, so these requests are not
     * deduplicated.
     */
    @Override
    public void loadIfNotFound(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                isNotFound = sharedPreferences != null && sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
            if (!isNotFound && !fileName.equals(currentFileName)) {
                final Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FILENAME", fileName);
                serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Each getter below falls back to "", an empty CacheItem, or false when currentCache is null;
     * setters do nothing in that case.
     */
    @Override
    public String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public String getFilePath(String key) {
        return currentCache != null ? currentCache.getFilePath(key) : "";
    }

    @Override
    public String getTempPath(String key) {
        return currentCache != null ? currentCache.getTempPath(key) : "";
    }

    @Override
    public CacheItem getItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    @Override
    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheState cacheState) {
        // Size and status are set together, so the status listener fires once for the pair.
        if (currentCache != null) currentCache.setSizeAndStatus(key, size, cacheState);
    }

    @Override
    public void setItemStored(String key, boolean stored) {
        if (currentCache != null) currentCache.setStored(key, stored);
    }

    @Override
    public void setItemSize(String key, int size) {
        if (currentCache != null) currentCache.setSize(key, size);
    }

    @Override
    public void setItemStatus(String fromUrl, CacheItem.CacheState cacheState) {
        if (currentCache != null) currentCache.setStatus(fromUrl, cacheState);
    }

    @Override
    public boolean hasItem(String key) {
        return currentCache != null && currentCache.containsKey(key);
    }

    @Override
    public boolean isStored(String key) {
        return currentCache != null && currentCache.isStored(key);
    }

    @Override
    public boolean downloadItem(String key) {
        // A plain download: existing files are not overwritten, and there is no autoplay.
        return download(key, false, false, null);
    }

    @Override
    public boolean download(final String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A key already in flight counts as success, and no second request is sent.
        if (isPending(fromUrl)) return true;

        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            // A stored item whose file still exists is reported READY and ALREADY_IN_CACHE. If the
            // file is missing, the item is downloaded again.
            if (!overwrite && currentCache.isStored(fromUrl)) {
                final String toPath = currentCache.getFilePath(fromUrl);
                if ((new File(toPath)).exists()) {
                    currentCache.setStatus(fromUrl, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUrl, toPath);
                    return true;
                }
            }
            // With no connectivity, false is returned and no download is queued.
            final boolean canContinue = ConnectivityChecker.isOnline();
            if (canContinue) {
                // The notification is raised and counted before the job is sent. The paired
                // decrement comes from a later DOWNLOADED, CANCELLED or ERROR result.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
                (new File(currentCache.getDirectory())).mkdirs();
                // The path is recorded in the map before the intent is built, so getFilePath
                // returns the new location for TO_PATH.
                final String path = currentCache.generatePath(fromUrl);
                currentCache.setPath(fromUrl, path);

                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUrl);
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH", currentCache.getFilePath(fromUrl));
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", autoplay);
                // Receivers compare this value with currentFileName to tell whether the cache was
                // switched while the download ran.
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the stored-file check above is
                // skipped; the downloader is always sent false.
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.OVERWRITE", false);
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // HTML responses are listed as unacceptable for this download.
                intent.putStringArrayListExtra("com.ixlerel.dev6308.app609973.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Marked pending after the job is sent, so repeated calls for the same key return
                // early until a result releases it.
                addPendingKey(fromUrl);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends a cancel request only for items QUEUED or DOWNLOADING in the current map. The outcome
     * comes back as a FileDownloader CANCELLED broadcast handled by the receiver.
     */
    @Override
    public void cancelDownload(final String fromUrl) {
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(fromUrl);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.ixlerel.dev6308.app609973.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUrl);
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev6308.app609973.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteItem(String fromUrl) {
        // True means the delete was accepted, not that it finished. Storage must be ready and the
        // item stored, or false is returned.
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            final boolean isValid = ConnectivityChecker.isStorageReady();
            if (isValid) {
                final boolean isStored = currentCache.isStored(fromUrl);
                if (isStored) {
                    final String path = currentCache.getFilePath(fromUrl);
                    if (path != null && path.length() > 0) {
                        final File fileToDelete = new File(path);
                        if (fileToDelete.exists()) {
                            final String key = fromUrl;
                            final AudioCacheMap cache = currentCache;
                            // The cache is updated only in the callback after the delete finishes,
                            // on the cache the file was deleted from.
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        cache.setStored(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            currentCache.setStored(fromUrl, false);
                            currentCache.setStatus(fromUrl, CacheItem.CacheState.READY);
                        }
                    }
                    // Also returned when the stored item has no path, in which case nothing is
                    // changed.
                    return true;
                }
            }
        }
        return false;
    }
}
