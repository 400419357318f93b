/*
 * Reads an asset track's tags on a background thread by pointing a MediaMetadataRetriever at the
 * asset's descriptor and passing it to readTags; each constructor chooses one of three result
 * receivers and leaves the other two null.
 */
package com.ixlerel.dev6308.app609973;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

/** Reads an asset track's tags into a TrackInfo; null when they cannot be read. */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    AssetInfoTask(Handler.Callback callback) {
        super(callback, null, null);
    }

    AssetInfoTask(TaskResultHandler handler) {
        super(null, handler, null);
    }

    AssetInfoTask(AsyncTaskCallbackRunnable runnable) {
        super(null, null, runnable);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The start offset and length are needed because an asset descriptor can point into a
            // larger file, such as the packaged app, rather than at a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
