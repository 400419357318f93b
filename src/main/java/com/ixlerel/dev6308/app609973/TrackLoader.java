package com.ixlerel.dev6308.app609973;

import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Message;

/**
 * Loads a track's info for the info dialog through the info tasks: a live stream's Shoutcast
 * status goes to a LoadListener, a file's tags to a DialogListener. The returned task is the one
 * to cancel.
 */
final class TrackLoader {
    /**
     * onStatus type -1: the stream's status page is no Shoutcast page; the text is the stream URI.
     */
    interface LoadListener {
        void onLoaded(StreamInfo result);

        void onStatus(String text, int type);
    }

    static InfoTask loadStatus(String uri, final LoadListener listener) {
        StreamInfoTask task = new StreamInfoTask(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A String result is reported through onStatus before onLoaded, so listeners see
                // the status first.
                if (msg.obj instanceof String) {
                    listener.onStatus((String) msg.obj, -1);
                }

                // onLoaded always follows and never gets null: a String or any other
                // non-StreamInfo result becomes StreamInfo.empty().
                listener.onLoaded((msg.obj instanceof StreamInfo) ? (StreamInfo) msg.obj : StreamInfo.empty());
                return true;
            }
        });
        task.execute(uri);
        return task;
    }

    static InfoTask loadTags(AssetFileDescriptor afd, DialogListener listener) {
        AssetInfoTask task = new AssetInfoTask(tagCallback(listener));
        task.execute(afd);
        return task;
    }

    static InfoTask loadTags(String uri, DialogListener listener) {
        RemoteInfoTask task = new RemoteInfoTask(tagCallback(listener));
        task.execute(uri);
        return task;
    }

    private static Handler.Callback tagCallback(final DialogListener listener) {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Any result that is not a TrackInfo reaches the listener as null, so onTrackInfo
                // must accept null.
                listener.onTrackInfo((msg.obj instanceof TrackInfo) ? (TrackInfo) msg.obj : null);
                return true;
            }
        };
    }
}
