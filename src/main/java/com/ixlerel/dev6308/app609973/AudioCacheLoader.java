package com.ixlerel.dev6308.app609973;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache index file from the app's files folder, registers the map under the file name and
 * reports LOADED, FILE_NOT_FOUND or ERROR to AudioCacheService. Loads run one after another.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // FILENAME is both the file that is read and the name the map is registered under.
        String fileName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILENAME");
        String result;
        try {
            // registered before LOADED is sent, because the service looks the map up by name
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome word ends the action, so each receiver filters on a single outcome.
        Intent local = new Intent("com.ixlerel.dev6308.app609973.AudioCacheLoader.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.ixlerel.dev6308.app609973.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is passed back unchanged and defaults to false.
        local.putExtra("com.ixlerel.dev6308.app609973.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
