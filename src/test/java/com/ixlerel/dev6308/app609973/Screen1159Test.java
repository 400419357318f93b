package com.ixlerel.dev6308.app609973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlerel.dev6308.app609973.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The 1159 screen opened as the launcher opens it, with the media server running. */
@RunWith(RobolectricTestRunner.class)
public class Screen1159Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHarness<Audioplayer_1582461159_bb323215d1> harness;
    private Audioplayer_1582461159_bb323215d1 screen;
    private AudioService audioService;

    @Before
    public void openScreen() throws Exception {
        harness = new ScreenHarness<>(Audioplayer_1582461159_bb323215d1.class);
        screen = harness.screen();
        audioService = harness.audio.get();
    }

    @After
    public void closeScreen() throws Exception {
        harness.close();
        harness.audio.destroy();
        harness.cache.destroy();
        harness.stop();
    }

    private PlaylistAdapter rows() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks "track info" in a row's menu and waits for the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        InfoTask task = screen.trackInfoTask;
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsItsExpandedPlaylist() throws Exception {
        // The asset, the remote file, the live stream, then the feed's two episodes.
        assertEquals(5, rows().getItemCount());
        assertEquals("Bundled Tone", rows().getItem(0).title);
        assertEquals("http://localhost:8090/stream", rows().getItem(2).uri);
        assertEquals("http://localhost:8090/episode2.ogg", rows().getItem(4).uri);
    }

    @Test
    public void playButtonPlaysAndShowsTheTrack() throws Exception {
        screen.findViewById(R.id.play).performClick();
        harness.settle();

        assertEquals(AudioService.PlayState.Playing, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(audioService.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void rowTapPlaysAndTheControlsAct() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(1).performClick();
        harness.settle();
        assertEquals(AudioService.PlayState.Playing, audioService.getState());
        assertEquals("Remote Tone", audioService.getCurrentItem().title);
        assertEquals(TimeFormatter.format(ScreenHarness.DURATION), text(screen.getWindow().getDecorView(), R.id.time_total));

        screen.findViewById(R.id.pause).performClick();
        harness.settle();
        assertEquals(AudioService.PlayState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audioService.getCurrentPosition());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.next).performClick();
        harness.settle();
        assertEquals("Live Stream", audioService.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        harness.settle();
        assertEquals("Remote Tone", audioService.getCurrentItem().title);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        harness.settle();
        assertEquals(AudioService.PlayState.Stopped, audioService.getState());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndSurviveARestart() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // The restart loads the saved playlist.
        harness.close();
        screen = harness.open();
        assertEquals(5, rows().getItemCount());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Bundled Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.play).performClick();
        harness.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + audioService.getNowPlayingText(), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAPlaylistPrevAndNextSayThereIsNone() throws Exception {
        // A second screen whose playlist manager has not answered yet.
        screen = Robolectric.buildActivity(Audioplayer_1582461159_bb323215d1.class).setup().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.ixlerel.dev6308.app609973.Audioplayer_1582461159_bb323215d1.PlaylistManager.action.EXPAND", expand.getAction());
        harness.settle();
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1582461159_bb323215d1_PlaylistManager.readStatus(screen));
        assertEquals(5, rows().getItemCount());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneFromAFileTrackAndNotFromTheLiveStream() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RoboMenuItem ringtone = new RoboMenuItem(2);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_ITEM");
        assertEquals("http://localhost:8090/remote.ogg", item.uri);
        assertEquals(1, set.getIntExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void liveStreamInfoShowsTheServersStatus() throws Exception {
        Dialog dialog = trackInfo(2);

        View view = dialog.findViewById(R.id.scrollview);
        assertTrue(text(view, R.id.title_text).endsWith(MediaServer.STREAM_TITLE));
        assertTrue(text(view, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, MediaServer.BITRATE)));
    }

    @Test
    public void streamWhosePageIsNoStatusPageIsNotAskedAgain() throws Exception {
        final int[] requests = {0};
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.createContext("/", exchange -> {
            requests[0]++;
            byte[] body = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            rows().getItem(2).uri = "http://localhost:" + page.getAddress().getPort() + "/live";
            Dialog dialog = trackInfo(2);
            assertEquals("Live Stream", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

            dialog.dismiss();
            RoboMenuItem info = new RoboMenuItem(2);
            info.setGroupId(6);
            screen.onContextItemSelected(info);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, requests[0]);
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheInfoTask() throws Exception {
        // The task waits in this queue, so the cancel comes first.
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        InfoTask task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        queued.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void assetInfoShowsTheTonesTags() throws Exception {
        // The retriever is a shadow here: it gives the tone's Vorbis tags for the asset's
        // descriptor as Android reports them (its DATE tag under KEY_DATE).
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.ogg");
        ShadowMediaMetadataRetriever.addMetadata("tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata("tone.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata("tone.ogg", MediaMetadataRetriever.METADATA_KEY_DATE, "2020");

        Dialog dialog = trackInfo(0);

        View view = dialog.findViewById(R.id.scrollview);
        assertEquals("Bundled Tone", text(view, R.id.title_text));
        assertEquals("Tone Generator", text(view, R.id.artist_text));
        assertEquals("Test Tones", text(view, R.id.album_text));
        assertEquals("2020", text(view, R.id.year_text));
    }
}
