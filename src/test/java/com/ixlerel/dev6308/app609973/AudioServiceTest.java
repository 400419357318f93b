/*
 * Exercises AudioService under Robolectric with ShadowMediaPlayer. Every data source the player
 * opens is recorded in sources and reports a 5000 ms length, so the end of a track can be
 * simulated by advancing the main looper's clock. setUp binds the service the way screens do and
 * listens for its state, position, now-playing text and error broadcasts. Commands go in as start
 * intents through send(), which idles the looper so the broadcasts they cause are in place before
 * asserting. handOver gives the service a three-track playlist and start position 0, and states()
 * reads and then clears the recorded broadcasts, so each check sees only what followed the
 * previous one.
 */
package com.ixlerel.dev6308.app609973;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The length every media source reports; finishTrack advances the clock by exactly this much
     * to reach a track's end.
     */
    private static final int DURATION = 5000;
    private static final String EXTRA = "com.ixlerel.dev6308.app609973.extra.";
    private static final String BROADCAST = "com.ixlerel.dev6308.app609973.broadcast.";
    /**
     * The same id is given to the deferred play intent, which must match the playlist saved to
     * file.
     */
    private static final String ID = "Audioplayer_1582460902_82f94eeb3a/playlist_0";
    // the first three tracks of the screen's arrays: an asset, a remote file and a live stream
    private static final String[] FILES = {"tone.ogg", "http://localhost:8090/remote.ogg", "http://localhost:8090/stream"};

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every DataSource handed to the shadow player, newest last, so a test can check which path or
     * URL was opened.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The second MediaInfo argument is a preparation delay of 0, so preparing completes as
        // soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // onBind returns a ServiceBinder whose serviceRef holds the service, and the tests call
        // the service directly through it.
        controller = Robolectric.buildService(AudioService.class).create();
        // bound as the screens bind it
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The cache is registered through a static call, so a map one test registers is cleared
        // here and not seen by the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller.destroy();
    }

    private static Playlist playlist() {
        // addTracks takes four parallel arrays, one entry per track: file, title, a blank field
        // and type.
        Playlist p = new Playlist.PlaylistBuilder(ID, "Tracks").addTracks(FILES,
                new String[]{"Bundled Tone", "Remote Tone", "Live Stream"}, new String[]{"", "", ""},
                new String[]{"asset", "file", "stream"}).build();
        // The foreground notification's content intent opens this class, as
        // playButtonPlaysCurrentOrFirstTrackInForeground checks.
        p.ownerClassName = "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a";
        return p;
    }

    private Playlist handOver() {
        Playlist p = playlist();
        service.setPlaylist(p);
        service.startPosition = 0;
        return p;
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void play(int trackIndex) {
        // Sends the service's own play action, with the index of the track to play.
        send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex));
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Idling delivers the broadcasts the command caused before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        // The whole broadcast list is cleared, not just the state broadcasts, so lastExtra
        // afterwards sees only later broadcasts.
        broadcasts.clear();
        return states;
    }

    /**
     * Returns the extra of the last matching broadcast as a string, "null" if that broadcast lacks
     * the extra, or null if no such broadcast arrived.
     */
    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                value = String.valueOf(intent.getExtras().get(EXTRA + extra));
            }
        }
        return value;
    }

    private void finishTrack() {
        // Advancing by one track length lets the shadow player reach the end, so the completion
        // handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void playButtonPlaysCurrentOrFirstTrackInForeground() {
        Playlist p = handOver();
        // the play button sends the playlist's current index, -1 before any selection
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", p.getCurrentIndex());
        // Player type 0 matches what the deferred-play test sends.
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(play);

        assertEquals("Bundled Tone", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Bundled Tone", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertTrue(service.isTrackLoaded() && service.isPlaying());
        assertFalse(service.isStreaming());
        // An index of -1 was sent, and the service resolved it to the first track.
        assertEquals(0, p.getCurrentIndex());
        assertEquals(AudioService.PlayState.Playing, p.playerState);

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // Tapping the notification must reopen the owner screen and mark that it came from the
        // notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(p.ownerClassName, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void commandsActAndBroadcast() {
        Playlist p = handOver();
        play(0);
        states();

        send(service.getPauseAction());
        assertEquals(Arrays.asList("Paused"), states());
        assertTrue(service.isPaused());

        service.seekTo(1200);
        // The idle delivers the POSITION_CHANGED broadcast that the seek causes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1200", lastExtra("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(1200, service.getCurrentPosition());

        // PLAY on the paused track resumes it without preparing again
        play(0);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(1200, service.getCurrentPosition());

        send(service.getNextAction());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Remote Tone", service.getNowPlayingText());
        assertEquals(1, p.getCurrentIndex());
        // No cache is registered, so the remote track is streamed from its URL, which becomes the
        // last data source.
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(FILES[1]), sources.get(sources.size() - 1));

        send(service.getPreviousAction());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, p.getCurrentIndex());

        send(service.getStopAction());
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        // -1 is reported once no track is loaded.
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void finishedTrackMovesOnByRepeatMode() {
        Playlist p = handOver();
        // Starting at index 1, the first end moves to 2; with repeat off, the end of track 2, the
        // last one, stops playback.
        play(1);
        finishTrack();
        assertEquals(2, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        // OFF stops at the end of the list
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        finishTrack();
        assertEquals(0, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states();
        finishTrack();
        // With ONE_TRACK, track 0 is prepared and played again, and the index stays 0.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledRunWithRepeatOffPlaysEachTrackOnce() {
        Playlist p = handOver();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        play(1);
        Set<Integer> played = new HashSet<>();
        // The loop stops when playback stops or when an index repeats, so three distinct indexes
        // together with a stopped service mean each track played once.
        while (service.isPlaying() && played.add(p.getCurrentIndex())) {
            finishTrack();
        }
        assertEquals(3, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void playsStoredFileFromCacheAndReportsSourceErrors() throws Exception {
        // Capacity 10 and no eviction callback; registering the map under the name the service
        // uses makes the stored path win over the URL.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(FILES[1], "/data/audio_cache/remote.ogg");
        cache.setStored(FILES[1], true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        handOver();
        play(1);
        assertEquals(DataSource.toDataSource("/data/audio_cache/remote.ogg"), sources.get(0));
        assertFalse(service.isStreaming());

        // The shadow player throws this exception when the stream source is set, and its message
        // must come back in the ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[2]), new IOException("Connection refused"));
        states();
        play(2);
        assertEquals("Connection refused", lastExtra("ERROR", "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    }

    @Test
    public void deferredPlayLoadsItsPlaylistFirst() throws Exception {
        // The playlist is saved first, so the load intent below has a file to read.
        new Playlist.PlaylistLoader(playlist()).save(app, "Audioplayer_1582460902_82f94eeb3a_playlist.json");
        // as the screen builds it for the cache's autoplay
        Intent play = new Intent("com.ixlerel.dev6308.app609973.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", ID);
        play.putExtra(EXTRA + "TITLE", "Remote Tone");
        Intent load = Audioplayer_1582460902_82f94eeb3a_PlaylistManager.createLoadIntent(app, "Audioplayer_1582460902_82f94eeb3a_playlist.json");
        // A PendingIntent that the service fires to load the playlist, because it has no playlist
        // of its own yet.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(), load, 0));
        send(play);

        // Nothing is prepared before the playlist arrives; only the now-playing text is taken from
        // the TITLE extra.
        assertTrue(states().isEmpty());
        assertNull(service.getPlaylist());
        assertEquals("Remote Tone", service.getNowPlayingText());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // Runs the playlist manager's intent synchronously; the idle then delivers the loaded
        // playlist, and playback starts at track index 1.
        Robolectric.buildIntentService(Audioplayer_1582460902_82f94eeb3a_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
