/*
 * Drives AudioCacheService, FileDownloader and AudioCacheMap under Robolectric against a local
 * MediaServer on port 8090, checking status broadcasts, stored files, the saved index and
 * eviction. Each test starts its caches through startCache, which records their controllers so
 * tearDown can destroy them. runServices then executes by hand each service intent the code under
 * test started, because Robolectric only records startService calls. A local broadcast receiver
 * appends every cache status and downloader action to events, and states() and downloaderEvents()
 * split that list apart. Idling the main looper after each step delivers posted results and
 * broadcasts before the assertions read them.
 */
package com.ixlerel.dev6308.app609973;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev6308.app609973.CacheItem.CacheState;
import com.ixlerel.dev6308.app609973.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared prefix of the action and extra names; for example P + "extra.STATUS" is the extra
     * that carries a cache state name.
     */
    private static final String P = "com.ixlerel.dev6308.app609973.";

    private Application app;
    private MediaServer server;
    private File audio;
    private String url;
    /**
     * Holds, in arrival order, a state name for each cache status broadcast and "FileDownloader."
     * plus the last action segment for each downloader broadcast.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * tearDown destroys every controller still in this list, so a test that destroys one itself
     * removes it first to avoid destroying it twice.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();

    // Records the cache's status changes (as state names) and the downloader's broadcasts.
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For example, the action P + "FileDownloader.broadcast.PROGRESS" is recorded as
            // "FileDownloader.PROGRESS", and a status change is recorded as its STATUS extra, such
            // as "QUEUED".
            events.add(action.endsWith("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS")
                    : "FileDownloader." + action.substring(action.lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The urls built below and in the tests name this same port.
        server = MediaServer.start(8090);
        // Sorting fixes which file is picked, because listFiles gives no order; the directory must
        // hold at least one .mp3, .ogg or .wav file, or files[0] fails.
        File[] files = new File("stubs/media").listFiles((dir, name) -> name.endsWith(".mp3") || name.endsWith(".ogg") || name.endsWith(".wav"));
        Arrays.sort(files);
        audio = files[0];
        url = "http://localhost:8090/" + audio.getName();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // An intent that names categories matches only a filter that lists each of them, so
        // broadcasts sent with the default category would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The server is stopped last, which frees port 8090 for the next test's setUp.
        for (ServiceController<AudioCacheService> cache : caches) cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop();
    }

    private void idle() {
        // Runs every task queued on the main looper, which delivers local broadcasts and results
        // posted from worker threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, roughly ten seconds, idling before each check so
     * that results posted by background threads can change the condition.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Runs the services the cache started, in order, as their IntentService worker would. */
    private void runServices() throws Exception {
        // Idling first lets work already posted start its services before the queue is read.
        idle();
        Intent intent;
        // A service handled here may start further services; they join the same queue, so the loop
        // ends only when a pass starts nothing new.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each intent gets a fresh service instance, and onHandleIntent runs synchronously on
            // the test thread.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Object service = Robolectric.buildService((Class<android.app.Service>) type, intent).create().get();
            // getDeclaredMethod finds only methods declared by that exact class, so each started
            // service class must declare onHandleIntent(Intent) itself; setAccessible is needed
            // because the method is protected.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            idle();
        }
    }

    /**
     * The controller is recorded before anything can fail, so tearDown still destroys it;
     * runServices then handles whatever the index switch queued before the cache is returned.
     */
    private AudioCacheService startCache(String indexFile) throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        controller.get().setCurrentFile(indexFile);
        runServices();
        return controller.get();
    }

    /** The cache states reported for the key, repeats left out. */
    private List<String> states() {
        // Downloader entries are skipped, so they do not split a run; e.g. [QUEUED,
        // FileDownloader.DOWNLOADING, DOWNLOADING, DOWNLOADING, DOWNLOADED] gives [QUEUED,
        // DOWNLOADING, DOWNLOADED]. Repeats that are not adjacent are kept.
        List<String> states = new ArrayList<>();
        for (String event : events) {
            if (!event.startsWith("FileDownloader.") && (states.isEmpty() || !states.get(states.size() - 1).equals(event))) {
                states.add(event);
            }
        }
        return states;
    }

    private List<String> downloaderEvents() {
        List<String> result = new ArrayList<>();
        for (String event : events) {
            // 15 is the length of "FileDownloader.", so only the action name remains.
            if (event.startsWith("FileDownloader.")) result.add(event.substring(15));
        }
        return result;
    }

    /**
     * Counts how often the autoplay PendingIntent fired, by its test.PLAY broadcasts recorded on
     * the application.
     */
    private int plays() {
        int plays = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) plays++;
        }
        return plays;
    }

    @Test
    public void downloadIsCachedAndItsIndexSurvivesRestart() throws Exception {
        AudioCacheService cache = startCache("restart.dat");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        // The true result shows the download was accepted; it only runs in the runServices call
        // below.
        assertTrue(cache.download(url, false, true, play));
        runServices();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), downloaderEvents());
        CacheItem item = cache.getItem(url);
        assertTrue(item.available);
        // The stored file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(audio.toPath()), Files.readAllBytes(new File(item.localFile).toPath()));
        assertEquals(1, plays());

        // A new process starts with no registered index, so the saved file is loaded.
        caches.remove(0).destroy();
        // Anything the destroyed cache queued on its way down runs before the restart reads the
        // index.
        runServices();
        AudioCacheService.registerCache("restart.dat", null);
        AudioCacheService restarted = startCache("restart.dat");
        assertEquals(CacheState.DOWNLOADED, restarted.getItem(url).state);
        assertEquals(item.localFile, restarted.getItem(url).localFile);
        assertTrue(restarted.getItem(url).available);
    }

    @Test
    public void downloadForAnotherIndexIsRecordedThereAndAutoplaysOnce() throws Exception {
        AudioCacheService cache = startCache("first.dat");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        // Nothing runs yet: the index switch and setItemSize below happen while the download is
        // still queued.
        cache.download(url, false, true, play);
        cache.setCurrentFile("second.dat");
        cache.setItemSize(url, 0); // the key is in the current index too
        runServices();
        // Exactly one autoplay, even though the key is also in the index that is now current.
        assertEquals(1, plays());

        // Clearing the in-memory registration makes the switch back read first.dat, so the checks
        // below show the result was written there.
        AudioCacheService.registerCache("first.dat", null);
        cache.setCurrentFile("first.dat");
        runServices();
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.getItem(url).available);
        assertTrue(new File(cache.getItem(url).localFile).exists());
    }

    @Test
    public void deleteRemovesTheFileAndReturnsToNone() throws Exception {
        AudioCacheService cache = startCache("delete.dat");
        cache.downloadItem(url);
        runServices();
        final String path = cache.getItem(url).localFile;
        assertTrue(new File(path).exists());

        assertTrue(cache.deleteItem(url));
        // The delete finishes off the test thread, so the test polls until the file is gone and
        // the item is back at READY and unavailable.
        await(() -> !new File(path).exists() && !cache.getItem(url).available && cache.getItem(url).state == CacheState.READY);
        assertFalse(cache.getItem(url).available);

        // A delete that finishes after the service has ended still completes.
        cache.downloadItem(url);
        runServices();
        final String again = cache.getItem(url).localFile;
        assertTrue(cache.deleteItem(url));
        // The service is destroyed while its delete is still in flight.
        caches.remove(0).destroy();
        await(() -> !new File(again).exists());
        // The sleep and idle let a result that arrives after the destroy be delivered while the
        // test is still running.
        Thread.sleep(100);
        idle();
    }

    @Test
    public void downloadThatQueuesNothingLeavesNoNotification() throws Exception {
        AudioCacheService cache = startCache("notification.dat");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        cache.downloadItem(url);
        runServices();
        // Once the download has finished, no notification with this id remains.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        assertTrue(cache.downloadItem(url)); // already stored
        // With no active network, the download of a URL not yet stored below returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadItem("http://localhost:8090/other.ogg"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNext() throws Exception {
        AudioCacheService cache = startCache("saving.dat");
        // Called directly with start id 1; the saver it starts is taken from the started-service
        // queue and run by hand.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Thread.sleep(5);
        // The saver runs synchronously here, and its result is delivered by the idle below, after
        // the change has been made.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        cache.setItemStatus(url, CacheState.QUEUED); // before the saver's result arrives
        Thread.sleep(5);
        idle();

        // A save asked for only if something changed must still start a saver, because the change
        // came after the earlier save began.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        Intent next = shadowOf(app).getNextStartedService();
        // Compares class names, with null standing for no started service, so a missing saver
        // fails the assertion instead of throwing.
        assertEquals(AudioCacheSaver.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** A local server whose /endless file never ends, so a download of it keeps running. */
    static HttpServer endlessServer() throws IOException {
        // Port 0 lets the system pick a free port.
        HttpServer endless = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endless.createContext("/endless", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // A length of 0 sends the body chunked with no Content-Length, so the client never
            // learns a size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes 64 KiB every 5 ms until a write fails because the client has closed the
                // connection, or until the thread is interrupted.
                while (true) {
                    out.write(new byte[65536]);
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
        });
        endless.start();
        return endless;
    }

    @Test
    public void cancelStopsTheDownloadOnceAndLeavesNoFile() throws Exception {
        HttpServer endless = endlessServer();
        try {
            String endlessUrl = "http://localhost:" + endless.getAddress().getPort() + "/endless";
            AudioCacheService cache = startCache("cancel.dat");
            cache.downloadItem(endlessUrl);
            // Started through the controller, so the download runs on the service's own worker
            // thread while the test goes on; runServices would call onHandleIntent on this thread
            // and never return.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            await(() -> cache.getItem(endlessUrl).state == CacheState.DOWNLOADING);
            // The path is read while the download runs, so the test can later check that both the
            // file and its .part file are gone.
            String path = cache.getFilePath(endlessUrl);

            cache.cancelDownload(endlessUrl);
            // The cancel intent the cache started is delivered to the same running downloader as
            // start id 2.
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            downloader.destroy(); // what the system does after stopSelf
            await(() -> cache.getItem(endlessUrl).state == CacheState.CANCELLED);
            // The sleep and idle give any late CANCELLED broadcast time to arrive before the count
            // is checked.
            Thread.sleep(100);
            idle();
            // Exactly one CANCELLED broadcast may be recorded for this one download.
            assertEquals(1, Collections.frequency(downloaderEvents(), "CANCELLED"));
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());

            // A cancel that names no download reaches the worker without a source: an error, not a crash.
            Intent any = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
            Robolectric.buildService(FileDownloader.class, any).create().get().onHandleIntent(any);
            idle();
            assertEquals("ERROR", downloaderEvents().get(downloaderEvents().size() - 1));
        } finally {
            // stop(0) shuts the server without waiting, and it also runs when an assertion fails.
            endless.stop(0);
        }
    }

    @Test
    public void unknownHostAndRefusedTypeEndInErrorWithoutFile() throws Exception {
        AudioCacheService cache = startCache("errors.dat");
        // The .invalid domain is reserved and never resolves; the .html file is served but is
        // expected to be refused.
        for (String bad : new String[] {"http://unknown-host.invalid/a.mp3", "http://localhost:8090/7.html"}) {
            cache.downloadItem(bad);
            runServices();
            assertEquals(CacheState.ERROR, cache.getItem(bad).state);
            assertFalse(new File(cache.getFilePath(bad)).exists());
        }
        // Each attempt broadcasts DOWNLOADING and then ERROR.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), downloaderEvents());
    }

    @Test
    public void leastRecentlyUsedEntryIsEvictedWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity is 2, and the callback records each evicted key with the printed form of its
        // third argument.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, status) -> deleted.add(key + " " + status));
        File a = new File(app.getFilesDir(), "a.mp3");
        File b = new File(app.getFilesDir(), "b.mp3");
        for (File file : new File[] {a, b}) {
            Files.write(file.toPath(), new byte[] {1});
            map.setPath(file.getName(), file.getPath());
            map.setStored(file.getName(), true);
        }
        map.getItem("a.mp3"); // a is now used more recently than b
        // A third key goes over the capacity of 2, so b, the least recently used, is evicted.
        map.setStatus("c.mp3", CacheState.QUEUED);

        // "true" here is b's stored flag as the callback received it.
        assertEquals(Collections.singletonList("b.mp3 true"), deleted);
        assertFalse(b.exists());
        assertFalse(map.containsKey("b.mp3"));
        assertTrue(a.exists() && map.containsKey("a.mp3") && map.containsKey("c.mp3"));
    }
}
