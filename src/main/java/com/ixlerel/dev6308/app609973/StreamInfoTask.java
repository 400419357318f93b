/*
 * Fetches and parses a Shoutcast v1 status page on InfoTask's background thread, with one callback
 * kind chosen by the constructor. doInBackground turns the stream URL into a status URL, reads the
 * whole response as text and hands it to parse. An I/O error gives null. A page that parse rejects
 * makes the task return the stream's own uri, so callers can tell "unreachable" apart from "no
 * usable status".
 */
package com.ixlerel.dev6308.app609973;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's Shoutcast v1 status page (/7.html). Result: a StreamInfo, the
 * stream URI when the page cannot be parsed, or null on an I/O error.
 */
class StreamInfoTask extends InfoTask<String> {
    StreamInfoTask(Handler.Callback callback) {
        super(callback, null, null);
    }

    StreamInfoTask(TaskResultHandler handler) {
        super(null, handler, null);
    }

    StreamInfoTask(AsyncTaskCallbackRunnable runnable) {
        super(null, null, runnable);
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        String page;

        try {
            URL stream = new URL(uri);
            // The status URL keeps the stream's protocol, host and port but replaces the path and
            // query. A port of -1 means the scheme's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // v1 servers answer other clients with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 10 seconds, so an unresponsive server ends as an IOException and a
            // null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }

                in.close();
                // The whole body is buffered before parsing and decoded as UTF-8.
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }

        StreamInfo info = parse(page);
        return (info != null) ? info : uri;
    }

    /** Body is "current,status,peak,max,unique,bitrate,song title"; the title may hold commas. */
    private static StreamInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");

        // A page without a body, or with the closing tag before the opening one, is rejected.
        if ((start < 0) || (end < start)) {
            return null;
        }

        // The limit of 7 leaves any further commas inside the title. For example,
        // "5,1,9,100,7,128,Song, Live" gives the title "Song, Live".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        try {
            StreamInfo info = new StreamInfo(fields[6]);
            // Fields map by position, so the second field becomes online. Any non-numeric field
            // rejects the whole page.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
