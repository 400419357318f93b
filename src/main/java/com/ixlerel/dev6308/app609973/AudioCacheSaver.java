package com.ixlerel.dev6308.app609973;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder and
 * reports SAVED or ERROR. It is started as a foreground service, so it shows a notification on
 * the channel AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, before any intent is handled, so the service goes to the
        // foreground promptly. The channel must already exist.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
        // A name with no registered map reports ERROR and leaves the file untouched.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only FILENAME is sent back; the updater returns all extras.
        Intent local = new Intent("com.ixlerel.dev6308.app609973.AudioCacheSaver.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.ixlerel.dev6308.app609973.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
