/*
 * Runs the offline cache jobs on each audio screen, once for each screen class name from
 * ScreenJobsTest.screens(). setUp empties the in-memory cache index, opens the screen through
 * ScreenHarness, and records each MediaPlayer data source and each change in the remote episode's
 * cache status. Tests act as a user does: entry builds the context menu a long press builds and
 * select picks from it; settle or await then runs the services the screen started. Each test
 * checks the cache service's item, the file on disk and the state text the row shows.
 */
package com.ixlerel.dev6308.app609973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/** The offline cache jobs of each audio screen, run from the rows' context menus as a user runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest {
    /**
     * Row 1 of every screen; the status recorder keeps only this URI's changes.
     */
    private static final String REMOTE = "http://localhost:8090/remote.ogg";
    /**
     * The name passed to registerCache and getCache for the index file.
     */
    private static final String INDEX = "audio_cache.dat";

    /**
     * Names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenJobsTest.screens();
    }

    private final String screenClassName;
    private ScreenHarness<?> harness;
    /**
     * This URI's statuses in arrival order, with repeats in a row dropped.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Every data source handed to the media player, so the last one is what played most recently.
     */
    private final List<DataSource> sources = new ArrayList<>();

    public ScreenCacheTest(String screenClassName) {
        this.screenClassName = screenClassName;
    }

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerCache(INDEX, null); // a fresh process has no index in memory
        harness = ScreenHarness.open(screenClassName);
        // Set after open(), replacing the provider the harness installed: same duration, but each
        // source is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(ScreenHarness.DURATION, 0);
        });
        IntentFilter filter = new IntentFilter("com.ixlerel.dev6308.app609973.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(recorder, filter);
    }

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.STATUS");
            if (REMOTE.equals(intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FILE"))
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
    };

    @After
    public void tearDown() throws Exception {
        // Unregisters before stopping, so the services' last broadcasts are not recorded.
        LocalBroadcastManager.getInstance(harness.app).unregisterReceiver(recorder);
        harness.stop();
        // Clears the index again, so the next test starts with nothing in memory.
        AudioCacheService.registerCache(INDEX, null);
    }

    /** The row's context menu entry of the group, as a long press builds it; null when not offered. */
    static MenuItem entry(ScreenHarness<?> harness, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(harness.app);
        // Builds the menu from the row's own view, as a long press does; the row must be laid out,
        // which list() makes sure of.
        harness.list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The entry's item id is the row position, which is how the screen tells which row
                // was picked.
                assertEquals(row, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        // No entry of that group: the row does not offer the job.
        return null;
    }

    static void select(ScreenHarness<?> harness, int row, int group) {
        MenuItem item = entry(harness, row, group);
        assertNotNull("row " + row + " offers group " + group, item);
        harness.screen().onContextItemSelected(item);
        // Runs only the main looper; services the pick started wait for settle or await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for what background threads do. */
    static void await(ScreenHarness<?> harness, Callable<Boolean> condition) throws Exception {
        // Each settle lasts at least five 20 ms polls, so 500 rounds give background threads at
        // least 50 seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            harness.settle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    /** The row's state text as the screen shows it now, without reopening the screen. */
    private String rowState(int row) {
        // Reads the bound view holder without reopening the screen, so it shows whether the screen
        // updated the row itself.
        return ((TextView) harness.list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_state)).getText().toString();
    }

    private CacheItem item() {
        // Read from the bound cache service, whose index the screen's jobs update.
        return harness.cache.get().getItem(REMOTE);
    }

    private void download() throws Exception {
        // Group 12 is the pick the first test makes; settle runs the whole download before the
        // checks.
        select(harness, 1, 12);
        harness.settle();
        assertTrue(new File(item().localFile).isFile());
        assertEquals("Downloaded", rowState(1));
    }

    @Test
    public void downloadCachesTheFileAndALaterPlayUsesIt() throws Exception {
        select(harness, 1, 12);
        // Right after the pick, before any service has run, the row already shows Downloading.
        assertEquals("Downloading", rowState(1));
        assertNotNull(shadowOf(harness.cache.get()).getLastForegroundNotification());
        harness.settle();

        // Each status appears once and in this order: queued, then downloading, then done.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertEquals("Downloaded", rowState(1));
        // The foreground notification posted for the download is withdrawn once it has finished.
        assertTrue(shadowOf(harness.cache.get()).isForegroundStopped());

        harness.list().findViewHolderForAdapterPosition(1).itemView.performClick();
        harness.settle();
        // The later play uses the cached local file, not the remote URL.
        assertEquals(DataSource.toDataSource(item().localFile), sources.get(sources.size() - 1));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() throws Exception {
        select(harness, 1, 11);
        // Group 11 starts nothing playing until the download is done.
        assertTrue(sources.isEmpty());
        harness.settle();
        // The current item keeps its remote URI while the data source is the local file.
        assertEquals(REMOTE, harness.audio.get().getCurrentItem().uri);
        assertEquals(DataSource.toDataSource(item().localFile), sources.get(sources.size() - 1));
    }

    @Test
    public void assetsAndLiveStreamsOfferNoDownload() throws Exception {
        for (int row : new int[] {0, 2}) {
            // Row 0 is the asset and row 2 the live stream; neither row offers group 11 or 12.
            assertNull(entry(harness, row, 11));
            assertNull(entry(harness, row, 12));
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // A file that never ends gives a download that keeps running.
        HttpServer endless = AudioCacheTest.endlessServer();
        final String url = "http://localhost:" + endless.getAddress().getPort() + "/endless";
        ((PlaylistAdapter) harness.list().getAdapter()).getItem(1).uri = url;
        select(harness, 1, 12);
        // The downloader is built here from the intent the pick started, so the test keeps its
        // controller for the cancel and the destroy.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(harness.app).getNextStartedService()).create().startCommand(0, 1);
        await(harness, () -> harness.cache.get().getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        assertEquals("Downloading", rowState(1));
        // Taken while downloading, to check afterwards that no file is left at this path.
        String path = harness.cache.get().getFilePath(url);

        select(harness, 1, 13);
        // Hands the cancel the screen started to the same downloader as its second start.
        downloader.withIntent(shadowOf(harness.app).getNextStartedService()).startCommand(0, 2);
        downloader.destroy(); // what the system does after stopSelf
        await(harness, () -> harness.cache.get().getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(path).exists());
        // Neither the finished file nor the partial ".part" file may remain.
        assertFalse(new File(path + ".part").exists());
        assertEquals("", rowState(1));
        // After the cancel the row offers the download again.
        assertNotNull(entry(harness, 1, 12));
        endless.stop(0);
    }

    @Test
    public void deleteRemovesTheFileAndTheRowIsNoLongerDownloaded() throws Exception {
        download();
        final File file = new File(item().localFile);
        select(harness, 1, 19);
        // The deletion runs in the background, so the test waits for the file to disappear.
        await(harness, () -> !file.exists());
        assertEquals("", rowState(1));
        assertFalse(item().available);
        // Group 12 is offered again once the row is no longer downloaded.
        assertNotNull(entry(harness, 1, 12));
    }

    @Test
    public void cacheIndexSurvivesARestartOfScreenAndService() throws Exception {
        download();
        String path = item().localFile;
        // The screen goes first, then its cache service, as when the process ends.
        harness.close();
        harness.cache.destroy();
        harness.settle();

        // A new process: no index in memory, a new cache service for the screen to bind.
        AudioCacheService.registerCache(INDEX, null);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent bind = new Intent(harness.app, AudioCacheService.class);
        // Points the screen's bind intent at the new service; otherwise it would reach the
        // destroyed one.
        shadowOf(harness.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(harness.app, AudioCacheService.class), cache.get().onBind(bind));
        harness.open();

        // The new service read the index back from storage and found the same path.
        assertEquals(path, cache.get().getItem(REMOTE).localFile);
        assertEquals("Downloaded", rowState(1));
        // The restored row offers group 19, the entry the delete test picks.
        assertNotNull(entry(harness, 1, 19));
        harness.close();
        cache.destroy();
    }

    @Test
    public void syncPassOnReturningToTheScreenBringsTheStatesInLine() throws Exception {
        String stream = "http://localhost:8090/stream";
        String episode1 = "http://localhost:8090/episode1.ogg";
        String episode2 = "http://localhost:8090/episode2.ogg";
        // Seeds the shared index before the screen comes back, so the sync pass below finds these
        // states.
        AudioCacheMap cache = AudioCacheService.getCache(INDEX);
        // Only episode1 gets a file; episode2 is marked DOWNLOADED without one.
        File file = new File(cache.getDirectory(), "episode1.ogg");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        cache.setStatus(stream, CacheItem.CacheState.PLAYING);
        cache.setPath(episode1, file.getPath());
        cache.setStatus(episode1, CacheItem.CacheState.DOWNLOADED);
        cache.setStatus(episode2, CacheItem.CacheState.DOWNLOADED);
        // Wi-Fi, where every screen starts queued downloads.
        ConnectivityManager manager = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The user leaves the screen and comes back: the cache connects again and the pass runs.
        harness.controller.pause().stop().restart().resume();
        // The QUEUED remote file is downloaded on Wi-Fi.
        await(harness, () -> cache.getItem(REMOTE).available);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(stream).state); // nothing plays it
        assertTrue(cache.getItem(episode1).available); // a finished download with its file is kept
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(episode2).state); // its file is gone
    }
}
