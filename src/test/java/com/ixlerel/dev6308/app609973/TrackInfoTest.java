/*
 * Tests, under Robolectric, how StreamInfoTask turns a comma-separated status page into a
 * StreamInfo. They also cover what it hands back when the page does not parse (the URI), when the
 * request fails (null) and when another callback style gets a bad page (the shared empty info).
 * AssetInfoTask and RemoteInfoTask are checked for reading tags through the shadowed
 * MediaMetadataRetriever. Every task goes through run(), which executes it, waits for the
 * background work, then drains the main looper so the posted callback fires. The page tests share
 * the pageServer and page fields, and tearDown stops the server.
 */
package com.ixlerel.dev6308.app609973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.ixlerel.dev6308.app609973.stubs.MediaServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Set by servePage; ioErrorGivesNull stops it early and nulls it so tearDown does not stop it
     * twice.
     */
    private HttpServer pageServer;
    /**
     * Read anew on every request, so a test can swap the body between runs and one server then
     * answers the new page.
     */
    private String page;

    @After
    public void tearDown() {
        if (pageServer != null) pageServer.stop(0);
    }

    /** Runs the task to its callback and returns what the Handler callback got. */
    private static Object run(InfoTaskFactory factory, Object[] params) throws Exception {
        // Starts as a non-null marker so a missing callback is told apart from a callback that
        // delivered null, which ioErrorGivesNull expects.
        final Object[] got = { "no callback" };
        InfoTask task = factory.create(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A one-element array because the anonymous class can only capture effectively
                // final locals.
                got[0] = msg.obj;
                return true;
            }
        });
        task.execute(params);
        // Waits for the background work; the result is only delivered once the main looper runs,
        // which the next step does.
        task.get();
        // Robolectric's main looper holds posted messages until idled; without this handleMessage
        // never runs and run returns the marker.
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    /**
     * Lets run() build any task type around the callback it makes itself.
     */
    private interface InfoTaskFactory {
        InfoTask create(Handler.Callback callback);
    }

    private static final InfoTaskFactory STREAM = new InfoTaskFactory() {
        @Override
        public InfoTask create(Handler.Callback callback) {
            return new StreamInfoTask(callback);
        }
    };

    /** Serves `page` as /7.html on a free localhost port; returns a stream URI on that server. */
    private String servePage(String body) throws Exception {
        page = body;
        // Port 0 asks the system for a free port; the real one is read back from getAddress().
        pageServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pageServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] data = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
                exchange.close();
            }
        });
        pageServer.start();
        // The context on "/" answers every path, so whatever path the task requests from this host
        // gets the page.
        return "http://localhost:" + pageServer.getAddress().getPort() + "/live";
    }

    @Test
    public void streamInfoComesFromTheMediaServersConnections() throws Exception {
        // A port of its own, so other test runs on 8090 do not clash.
        MediaServer server = MediaServer.start(8093);
        InputStream listener = null;
        try {
            // Opening /stream makes MediaServer count one listener, one unique and a peak of 1.
            listener = new URL("http://localhost:8093/stream").openStream();
            // The connection stays a listener while it still gets audio.
            int current = (listener.read() != -1) ? 1 : 0;

            StreamInfo info = (StreamInfo) run(STREAM, new String[] { "http://localhost:8093/stream" });

            assertEquals(current, info.currentListeners);
            // MediaServer writes the second field as a fixed 1 and the fourth, the maximum, as a
            // fixed 32.
            assertEquals(1, info.online);
            assertEquals(1, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(MediaServer.BITRATE, info.bitrate);
            assertEquals(MediaServer.STREAM_TITLE, info.getSongTitle());
        } finally {
            if (listener != null) listener.close();
            server.stop();
        }
    }

    @Test
    public void statusPageFieldsInOrderAndTitleKeepsItsCommas() throws Exception {
        // Fields are taken in order: 5 current, 0 online, 9 peak, 32 max, 17 unique, 64 bitrate;
        // everything after the sixth comma, commas included, is the title.
        String uri = servePage("<html><head></head><body>5,0,9,32,17,64,Artist, Song, Live</body></html>");

        StreamInfo info = (StreamInfo) run(STREAM, new String[] { uri });

        assertEquals(5, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(17, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Artist, Song, Live", info.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusPageComesBackAsTheUri() throws Exception {
        // A page with no body, a body that is not the field list, and a body with "x" where the
        // peak number goes each come back as the URI string.
        String uri = servePage("<html>no body here</html>");
        assertEquals(uri, run(STREAM, new String[] { uri }));

        page = "<html><body>Not found</body></html>";
        assertEquals(uri, run(STREAM, new String[] { uri }));

        page = "<html><body>1,1,x,32,1,128,Song</body></html>";
        assertEquals(uri, run(STREAM, new String[] { uri }));
    }

    @Test
    public void badPageGivesEmptyInfoToTheOtherCallbackStyles() throws Exception {
        String uri = servePage("<html><body>Not found</body></html>");

        final Object[] got = new Object[2];
        // Same task type, but with a TaskResultHandler, which receives a StreamInfo rather than a
        // Message.
        StreamInfoTask handlerTask = new StreamInfoTask(new TaskResultHandler() {
            @Override
            public void onTaskResult(StreamInfo result) {
                got[0] = result;
            }
        });
        final AsyncTaskCallbackRunnable runnable = new AsyncTaskCallbackRunnable() {
            @Override
            public void run() {
                got[1] = getResult();
            }
        };
        StreamInfoTask runnableTask = new StreamInfoTask(runnable);
        handlerTask.execute(uri).get();
        runnableTask.execute(uri).get();
        shadowOf(Looper.getMainLooper()).idle();

        // assertSame: the bad page yields the one shared empty instance, not a fresh empty object.
        assertSame(StreamInfo.empty(), got[0]);
        assertSame(StreamInfo.empty(), got[1]);
    }

    @Test
    public void ioErrorGivesNull() throws Exception {
        String uri = servePage("");
        // The server is stopped before the run, so the request fails and the task delivers null.
        pageServer.stop(0);
        pageServer = null;

        assertNull(run(STREAM, new String[] { uri }));
    }

    @Test
    public void tagsOfAssetAndRemoteFiles() throws Exception {
        File file = File.createTempFile("tone", ".mp3");
        file.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        final AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 100);
        // The shadow finds metadata by this data source, so its descriptor, offset 0 and length
        // 100 must match what AssetInfoTask passes.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        TrackInfo tags = (TrackInfo) run(new InfoTaskFactory() {
            @Override
            public InfoTask create(Handler.Callback callback) {
                return new AssetInfoTask(callback);
            }
        }, new AssetFileDescriptor[] { afd });

        assertEquals("Tone Maker", tags.artist);
        assertEquals("Tones", tags.album);
        assertEquals("2020", tags.year);

        // Nothing listens on this URL; the shadow answers from the metadata registered under the
        // URL with empty headers.
        String url = "http://localhost:8090/episode1.mp3";
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");

        tags = (TrackInfo) run(new InfoTaskFactory() {
            @Override
            public InfoTask create(Handler.Callback callback) {
                return new RemoteInfoTask(callback);
            }
        }, new String[] { url });

        // Missing tags come back as "".
        assertEquals("", tags.artist);
        assertEquals("Episodes", tags.album);
        assertEquals("", tags.year);
    }
}
