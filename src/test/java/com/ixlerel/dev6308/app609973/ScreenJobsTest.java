/*
 * Runs each test once for every screen class in ScreenHarness.SCREENS and drives the screen the
 * way a user does: button clicks, row taps, options menu items and row context menu entries picked
 * by group. After each action the harness settles so the screen and its AudioService have handled
 * the change. Assertions then read the screen's views, the latest toast, the service's state, or
 * the intents and notifications the app started. A test whose method name begins with
 * withoutServer opens its screen with the media server down, and tearDown stops the harness after
 * every test.
 */
package com.ixlerel.dev6308.app609973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** The jobs of each audio screen, run as a user runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * One parameter array per screen class name; the name pattern labels each run with that class
     * name, and ScreenInfoTest reuses this list.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        Object[][] list = new Object[ScreenHarness.SCREENS.length][];
        for (int i = 0; i < list.length; i++) {
            list[i] = new Object[]{ScreenHarness.SCREENS[i]};
        }
        return Arrays.asList(list);
    }

    private final String screenClassName;
    private ScreenHarness<?> harness;
    @Rule
    public TestName test = new TestName();

    public ScreenJobsTest(String screenClassName) {
        this.screenClassName = screenClassName;
    }

    /** Tests named withoutServer... open the screen with the media server down. */
    @Before
    public void setUp() throws Exception {
        // The second argument is false only for methods named withoutServer..., such as
        // withoutServerThereIsNoPlaylist.
        harness = ScreenHarness.open(screenClassName, !test.getMethodName().startsWith("withoutServer"));
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    private String text(int id) {
        return ((TextView) harness.screen().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheExpandedPlaylistAndPlaysIt() throws Exception {
        RecyclerView list = harness.list();
        // The five rows come from the playlist expanded from the media server.
        assertEquals(5, list.getAdapter().getItemCount());

        harness.click(R.id.play);
        harness.play(2000);
        assertEquals("Bundled Tone", text(R.id.track_title));
        // The seek bar's maximum and the total time shown both come from the track's duration.
        assertEquals(ScreenHarness.DURATION, ((SeekBar) harness.screen().findViewById(R.id.seekbar)).getMax());
        assertTrue(((SeekBar) harness.screen().findViewById(R.id.seekbar)).getProgress() > 0);
        assertEquals(TimeFormatter.format(ScreenHarness.DURATION), text(R.id.time_total));
    }

    @Test
    public void tappingThePlaybackNotificationOpensTheScreen() throws Exception {
        // First the expanded playlist, then, in a new process, the one loaded from the saved file.
        for (int run = 0; run < 2; run++) {
            if (run == 1) {
                harness.stop();
                harness = ScreenHarness.open(screenClassName);
            }
            tapRow(0);
            // Sends the pending intent of the foreground notification the service posted for the
            // tapped row, as a tap on that notification would.
            shadowOf(harness.audio.get()).getLastForegroundNotification().contentIntent.send();
            // The started activity must be this same screen class and carry the fromNotification
            // extra set to true.
            Intent opened = shadowOf(harness.app).getNextStartedActivity();
            assertEquals(screenClassName, opened.getComponent().getClassName());
            assertTrue(opened.getBooleanExtra("fromNotification", false));
        }
    }

    private Activity screen() {
        return harness.screen();
    }

    private void tapRow(int position) throws Exception {
        // A real tap on the row's view; the adapter reports its position, and the screen plays
        // that row.
        harness.list().getChildAt(position).performClick();
        harness.settle();
    }

    /** Long-presses the row and picks its context menu entry of the given group. */
    private void rowMenu(int group, int position) throws Exception {
        ScreenCacheTest.select(harness, position, group);
        harness.settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen()).clickMenuItem(id);
        harness.settle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id, Object... args) {
        return screen().getString(id, args);
    }

    @Test
    public void rowTapPlaysThatRow() throws Exception {
        tapRow(1);
        harness.play(2000);
        assertEquals("Remote Tone", text(R.id.track_title));
        assertEquals(TimeFormatter.format(ScreenHarness.DURATION), text(R.id.time_total));
        assertTrue(((SeekBar) screen().findViewById(R.id.seekbar)).getProgress() > 0);
        // Progress past zero and a current time other than 0:00 show that the track is playing,
        // not just selected.
        assertTrue(!"0:00".equals(text(R.id.time_current)));
    }

    @Test
    public void pausePrevNextStop() throws Exception {
        harness.click(R.id.play);
        harness.play(1000);
        harness.click(R.id.pause);
        // After pause, the play button becomes visible again.
        assertEquals(AudioService.PlayState.Paused, harness.audio.get().getState());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());

        // Reopened, the screen goes on from the track the service holds.
        harness.close();
        harness.open();
        harness.click(R.id.next);
        harness.play(1000);
        assertEquals("Remote Tone", text(R.id.track_title));
        harness.click(R.id.prev);
        harness.play(1000);
        assertEquals("Bundled Tone", text(R.id.track_title));
        assertEquals(AudioService.PlayState.Playing, harness.audio.get().getState());

        menu(R.id.stop);
        assertEquals(AudioService.PlayState.Stopped, harness.audio.get().getState());
        // Stopping clears the track title to an empty string.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() throws Exception {
        // Shuffle toggles on and off, and repeat cycles from off to one track, to all tracks and
        // back to off, with a toast for each click.
        harness.click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), toast());
        harness.click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), toast());
        harness.click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audio.get().getRepeatMode());
        harness.click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_all_songs), toast());
        harness.click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), toast());

        // The menu sets the same modes; the next button press continues from them after a restart.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audio.get().getRepeatMode());
        harness.close();
        harness.open();
        Menu options = shadowOf(screen()).getOptionsMenu();
        // Calling onPrepareOptionsMenu by hand updates the checked states, as the system would
        // before showing the menu.
        screen().onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        // From shuffle on and repeat single, one click each gives shuffle off and repeat all,
        // which shows that the modes survived the restart.
        harness.click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), toast());
        harness.click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_all_songs), toast());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        tapRow(1);
        // Sharing from the options menu uses the current track, row 1, and may add more after the
        // listening text, so only the start is compared.
        menu(R.id.share);
        Intent sent = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(string(R.string.listening_to, "Remote Tone")));

        // Group 4 is the row's share entry; for row 0 the text is exactly the listening line.
        rowMenu(4, 0);
        sent = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(string(R.string.listening_to, "Bundled Tone"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutServerThereIsNoPlaylist() throws Exception {
        // With no server there is no playlist, so the list has no rows and each job that needs one
        // toasts error_no_playlist.
        assertEquals(0, harness.list().getChildCount());
        harness.click(R.id.next);
        assertEquals(string(R.string.error_no_playlist), toast());
        // Clears the latest toast so the next assertion sees only the toast of its own action.
        ShadowToast.reset();
        harness.click(R.id.prev);
        assertEquals(string(R.string.error_no_playlist), toast());
        // Without a playlist there are no rows to long-press: the row's share entry is picked as
        // the system would hand it over.
        ShadowToast.reset();
        // The item id is the row position, 0 here, just as each row menu entry in ScreensTest
        // carries its row's position as its id.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen().onContextItemSelected(share);
        assertEquals(string(R.string.error_no_playlist), toast());
    }

    @Test
    public void setAsRingtone() throws Exception {
        // The fake media store, the write permission and mounted storage let the ringtone job copy
        // the file and register it.
        Robolectric.setupContentProvider(ScreensTest.MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row groups 1, 2 and 3: ringtone, notification and alarm sound.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            rowMenu(group, 1);
            // Each group must set the default sound of its type to a media store URI; types[group
            // - 1] maps groups 1 to 3 onto the array.
            String sound = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(harness.app, types[group - 1]));
            assertTrue(sound, sound.startsWith("content://media/"));
        }
        // No toast means none of the three jobs reported an error.
        assertEquals(null, toast());

        // Row 2 is the live stream, which cannot be set as a ringtone, so the job toasts instead.
        rowMenu(1, 2);
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.ringtone)), toast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndGoToCurrentTrackFindsNone() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), toast());

        // The click is not settled yet, so the started service can be peeked before it runs; its
        // action must end with the playlist manager's expand action.
        shadowOf(screen()).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(harness.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        harness.settle();
        // After the service runs, the list holds the same five rows again.
        assertEquals(5, harness.list().getAdapter().getItemCount());
    }
}
