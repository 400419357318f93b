/*
 * Reads a remote file's metadata on InfoTask's background thread. Each constructor fills exactly
 * one of the three callback kinds and passes null for the others. Any failure in setting the
 * source or reading the tags yields null, and the retriever is released in every case.
 */
package com.ixlerel.dev6308.app609973;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.util.HashMap;

/** Reads a remote file's tags into a TrackInfo; null when they cannot be read. */
class RemoteInfoTask extends InfoTask<String> {
    RemoteInfoTask(Handler.Callback callback) {
        super(callback, null, null);
    }

    RemoteInfoTask(TaskResultHandler handler) {
        super(null, handler, null);
    }

    RemoteInfoTask(AsyncTaskCallbackRunnable runnable) {
        super(null, null, runnable);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The header map is empty, so the request carries no extra headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // A failure while releasing is only printed, so it cannot replace the result already
            // returned.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
