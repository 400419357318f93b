package com.ixlerel.dev6308.app609973;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

/**
 * Base of the track-info tasks. The result is handed in onPostExecute to whichever callback the
 * screen gave, so nothing is delivered after cancel(true).
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {
    private final Handler.Callback callback;
    private final TaskResultHandler resultHandler;
    private final AsyncTaskCallbackRunnable runnable;

    InfoTask(Handler.Callback callback, TaskResultHandler resultHandler, AsyncTaskCallbackRunnable runnable) {
        this.callback = callback;
        this.resultHandler = resultHandler;
        this.runnable = runnable;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A Handler callback takes precedence and gets the raw result, including a String. The
        // other two are then not used.
        if (callback != null) {
            Message msg = Message.obtain();
            msg.obj = result;
            callback.handleMessage(msg);
            return;
        }

        // Only the Handler callback takes a bad status page's URI; the others get the empty info.
        if (result instanceof String) {
            result = StreamInfo.empty();
        }

        // resultHandler gets null for any result that is not a StreamInfo.
        if (resultHandler != null) {
            resultHandler.onTaskResult((result instanceof StreamInfo) ? (StreamInfo) result : null);
        } else {
            // Reached only when neither callback nor resultHandler is set, so runnable must then
            // be non-null. It gets the result as is.
            runnable.setResult(result);
            runnable.run();
        }
    }

    /** Reads the tags of the retriever's data source; missing tags are "". */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Ogg/Vorbis files tag the year as DATE, which the retriever reports under KEY_DATE.
        if (info.year.length() == 0) {
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for an absent key, which becomes "".
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
