/*
 * Streams an HTTP response to disk after rejecting error codes and refused content types, all
 * before any file is opened. The listener is called in a fixed order: setTotalBytes, then
 * getChunkSize, then reportProgress after each chunk and once at the end. A true from
 * reportProgress stops the copy and prevents the rename.
 */
package com.ixlerel.dev6308.app609973;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url over HTTP into a file. The data goes to a ".part" file beside the destination,
 * which is renamed only when the transfer is complete, so an error or an abort leaves no partial
 * file behind.
 */
final class Downloader {

    interface DownloadListener {
        void setTotalBytes(long totalBytes);

        /** Called every getChunkSize() bytes and once at the end; true aborts the download. */
        boolean reportProgress(long progressBytes);

        int getChunkSize();
    }

    private Downloader() {
    }

    static void download(String fromUri, File destination, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File part = new File(destination.getPath() + ".part");
        OutputStream out = null;
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Only codes from 400 up are rejected here; lower codes go on to the content type
            // check.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                for (String refused : unacceptableMimeTypes) {
                    // Matching is a case-insensitive prefix, so a refused "text/html" also refuses
                    // "text/html; charset=UTF-8".
                    if (type.toLowerCase(Locale.US).startsWith(refused.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            int chunkSize = listener.getChunkSize();

            InputStream in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16384];
            long bytes = 0;
            // With a chunk size of 100000 and 16384-byte reads, the first report comes at 114688
            // bytes, after seven reads. The next report is then due at 214688, not 200000.
            long nextReport = chunkSize;
            boolean aborted = false;
            int n;
            while (!aborted && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes >= nextReport) {
                    nextReport = bytes + chunkSize;
                    aborted = listener.reportProgress(bytes);
                }
            }
            out.close();
            out = null;
            // The final report runs only if no earlier one aborted. A true from it also skips the
            // rename, so an aborted download never reaches destination.
            if (!aborted && !listener.reportProgress(bytes) && !part.renameTo(destination)) {
                throw new IOException("Unable to write " + destination);
            }
        } finally {
            // out is nulled after the normal close, so it is closed here only when an exception
            // interrupted the copy.
            if (out != null) out.close();
            // After a successful rename nothing exists under the .part name, so this delete only
            // removes what an error or abort left.
            part.delete();
            connection.disconnect();
        }
    }
}
