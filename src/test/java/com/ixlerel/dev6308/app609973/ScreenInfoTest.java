/*
 * Runs once per audio screen class from ScreenJobsTest's parameter list, opening that screen
 * through ScreenHarness before each test and stopping it after. Each test picks a row's context
 * menu entry of group 6 through ScreenCacheTest.select. It then waits until a dialog holding a
 * title_text view shows and reads that dialog's text views, where a hidden view reads as null. The
 * tests cover a live stream whose status lines come from the harness's media server, a bundled
 * asset, a screen recreated while its load is held back, a status page that is not Shoutcast, and
 * cancelling the progress dialog while the status request hangs.
 */
package com.ixlerel.dev6308.app609973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixlerel.dev6308.app609973.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/** The track info dialog of each audio screen, opened from a row's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenInfoTest {
    /**
     * Row positions in the screen's playlist: row 0 is the bundled asset and row 2 the live
     * stream.
     */
    private static final int ASSET = 0;
    private static final int STREAM = 2;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenJobsTest.screens();
    }

    private final String screenClassName;
    private ScreenHarness<?> harness;

    public ScreenInfoTest(String screenClassName) {
        this.screenClassName = screenClassName;
    }

    @Before
    public void setUp() throws Exception {
        harness = ScreenHarness.open(screenClassName);
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    /**
     * Only the track info dialog has a title_text view, so a progress dialog or any other latest
     * dialog does not count as showing.
     */
    private static boolean isInfoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** Opens the row's track info and returns the info dialog once it shows. */
    private Dialog trackInfo(int row) throws Exception {
        // Group 6 is the row's track info entry; await then polls until the info dialog has
        // replaced any progress dialog.
        ScreenCacheTest.select(harness, row, 6);
        ScreenCacheTest.await(harness, ScreenInfoTest::isInfoShowing);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as null, so tests can assert that a section such as the Shoutcast
        // lines is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheSongAndTheServersListenerLines() throws Exception {
        // The connection is held open, with one byte read before the dialog opens, so the status
        // page counts it as the single listener the lines below expect.
        InputStream listener = new URL("http://localhost:8090/stream").openStream();
        try {
            listener.read();
            Dialog dialog = trackInfo(STREAM);
            String title = text(dialog, R.id.title_text);
            assertTrue(title, title.startsWith("Live Stream") && title.endsWith(MediaServer.STREAM_TITLE));
            // The Shoutcast view holds one status line per entry, joined with the platform line
            // separator, so splitting on it gives the list to compare.
            assertEquals(Arrays.asList("Stream is online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                    "Max listeners: 32", "Bitrate: 128 kbps"),
                    Arrays.asList(text(dialog, R.id.shoutcast_text).split(System.getProperty("line.separator"))));
        } finally {
            listener.close();
        }
    }

    @Test
    public void assetShowsItsTitleAndDescription() throws Exception {
        Dialog dialog = trackInfo(ASSET);
        assertEquals("Bundled Tone", text(dialog, R.id.title_text));
        assertEquals("A short tone bundled with the app.", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetInfoShowsAfterTheScreenIsRecreatedWhileItLoads() throws Exception {
        // Queued AsyncTasks wait in this executor until runAll, so the load started by select is
        // still pending when the screen is recreated.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ScreenCacheTest.select(harness, ASSET, 6);
        // e.g. the device turns; the screen's playlist is loaded again
        harness.controller.recreate();
        // Android restores the open dialog here; Robolectric's activity shadow keeps no managed dialogs.
        harness.screen().showDialog(3);
        // Robolectric's default executor is put back before the held tasks are released, so tasks
        // started after this point are not held.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tasks.runAll();
        ScreenCacheTest.await(harness, ScreenInfoTest::isInfoShowing);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must belong to the recreated activity, not to the one that recreate
        // destroyed.
        assertEquals(harness.screen(), dialog.getOwnerActivity());
        assertEquals("Bundled Tone", text(dialog, R.id.title_text));
    }

    @Test
    public void statusPageThatIsNotShoutcastGivesNoLinesAndIsNotFetchedAgain() throws Exception {
        // Plain HTML replaces the Shoutcast status, so the dialog shows only the stream title and
        // hides the Shoutcast view.
        harness.server.statusPage = "<html><body>It works!</body></html>";
        Dialog dialog = trackInfo(STREAM);
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        harness.screen().removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        // The server now answers Shoutcast status, but the stream is not asked again.
        harness.server.statusPage = null;
        // The expected null here shows that the screen keeps the first, empty answer for this
        // stream.
        dialog = trackInfo(STREAM);
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // A status page that answers only when let go keeps the task running.
        harness.server.stop();
        final CountDownLatch answer = new CountDownLatch(1);
        // A backlog of 0 lets the platform pick its default.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        slow.createContext("/7.html", exchange -> {
            try {
                // Blocks the server's handler thread until the test counts the latch down; an
                // interrupt falls through and answers at once.
                answer.await();
            } catch (InterruptedException e) {
                // answer now
            }
            byte[] page = "<html><body>1,1,1,32,1,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        slow.start();
        try {
            ScreenCacheTest.select(harness, STREAM, 6);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // The cancel must reach the task; idling the main looper delivers it before the server
            // is let go.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // The server answers now, so the request completes; settling ten times gives any late
            // result a chance to reach the screen, and neither dialog may then be showing.
            answer.countDown();
            for (int i = 0; i < 10; i++) {
                harness.settle();
            }
            assertFalse(progress.isShowing());
            assertFalse(isInfoShowing());
        } finally {
            // A delay of 0 stops the server at once and frees the port.
            slow.stop(0);
        }
    }
}
