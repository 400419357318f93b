package com.ixlerel.dev6308.app609973;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache index file which is no longer current: the entry
 * KEY gets PATH, is marked stored and DOWNLOADED, and the file AUDIO_CACHE_FILENAME is saved.
 * SAVED carries the request's extras back, so the service can start the autoplay.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes from AUDIO_CACHE_FILENAME, not from FILENAME as in the loader and
        // saver.
        String fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.KEY");
        String result = "SAVED";
        try {
            // The registered map if the service still holds it, else the file, else a new map.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, so the download is still recorded. Other
                    // read errors report ERROR.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Each setter notifies the map's statusListener if it has one, so a registered map
            // reports three changes.
            cache.setPath(key, intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.PATH"));
            cache.setStored(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The map is saved even when it is registered, so the file matches it.
            cache.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent local = new Intent("com.ixlerel.dev6308.app609973.AudioCacheUpdater.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so both SAVED and ERROR carry KEY, PATH and whatever else
        // the sender added.
        local.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
