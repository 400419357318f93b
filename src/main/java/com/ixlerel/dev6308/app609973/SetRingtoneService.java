package com.ixlerel.dev6308.app609973;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset from the
 * playlist folder, or a remote file) into the public folder for that sound type, registers the
 * copy with the media store and sets its uri through RingtoneManager. Sends RINGTONE_SET or
 * ERROR through LocalBroadcastManager. The screens check storage, permissions and live streams
 * before starting it.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and changes only after a uri is set, so an IOException or a
        // null insert both report ERROR.
        String action = "com.ixlerel.dev6308.app609973.SetRingtoneService.ERROR";

        try {
            File file = copyTrack(item, folder, type);
            String path = file.getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Falls back to a generic audio type when the file extension is not recognised.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of these flags is true for the three known types; any other type sets
            // none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The content uri is chosen from the path, so the row goes to the volume that holds
            // the copy.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);

            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            // reported as ERROR below
        }

        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT too, since every category on the intent
        // has to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // The ringtone folder is used unless the type is notification or alarm.
        String dirName = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dirName = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dirName = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The result of mkdirs is not checked; a missing folder shows up as an IOException when
        // the file is opened.
        dir.mkdirs();
        // The copy is named by the uri's last segment, so setting the same track again overwrites
        // the earlier copy.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        // Assets sit in the playlist's folder when it has one, as in the screens' track info.
        String assetName = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
        InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.uri).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when the copy throws, output first.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
