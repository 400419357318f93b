/*
 * Exercises the four screens' playlist managers and the Playlist model under Robolectric. Each
 * manager is an IntentService run by hand: a Screen wrapper builds its LOAD, EXPAND, SAVE and
 * CANCEL intents, calls onHandleIntent on a freshly created service, and reads back the local
 * broadcasts that listen() gathers into the received list. Each Screen's slot accessors reach its
 * manager's static playlist, so a test can place a template before EXPAND and inspect the result
 * after LOAD. Expanding needs MediaServer on port 8090, started before the expansions and stopped
 * in a finally block; the last two tests use Playlist alone.
 */
package com.ixlerel.dev6308.app609973;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev6308.app609973.stubs.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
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
public class PlaylistTest {

    /**
     * Ends with a dot so names append directly: PKG + name is a screen's fully qualified class
     * name, which expand() uses as the template's owner.
     */
    private static final String PKG = "com.ixlerel.dev6308.app609973.";
    /**
     * Extra keys share this prefix without the screen name, unlike actions and broadcasts; EXTRA +
     * "FILENAME" gives "com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The expected expansion for every screen, in order; the first test also expects the types
     * ASSET, FILE, STREAM, FILE, FILE at these same positions.
     */
    private static final List<String> EXPANDED_URIS = Arrays.asList("tone.ogg", "http://localhost:8090/remote.ogg",
            "http://localhost:8090/stream", "http://localhost:8090/episode1.ogg", "http://localhost:8090/episode2.ogg");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from listen() and emptied by broadcasts(), so each run() reports only
     * what arrived since the previous call.
     */
    private final List<Intent> received = new ArrayList<>();

    /** One screen's manager, driven the way its screen drives it. */
    private abstract class Screen {
        final String name;
        final Class<? extends IntentService> manager;

        Screen(String name, Class<? extends IntentService> manager) {
            this.name = name;
            this.manager = manager;
        }

        /**
         * Each manager names its static playlist differently (current, loaded, shared), so every
         * Screen supplies its own setter and getter.
         */
        abstract void setSlot(Playlist p);

        abstract Playlist slot();

        String file() {
            // For example "Audioplayer_1582460902_82f94eeb3a_playlist.json"; the first test finds
            // it through getFileStreamPath after a save.
            return name + "_playlist.json";
        }

        Intent intent(String action) {
            // The action carries the screen name, for example PKG + name +
            // ".PlaylistManager.action.LOAD", and the explicit class lets Robolectric build the
            // right manager; every intent names the playlist file.
            Intent i = new Intent(PKG + name + ".PlaylistManager.action." + action, null, context, manager);
            return i.putExtra(EXTRA + "FILENAME", file());
        }

        Intent load(long maxAge) {
            // Max age in milliseconds: the tests pass one day (86400000), 1 to force STALE, and 0,
            // which accepts a saved playlist of any age.
            return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        /** As expandPlaylist does: an empty named template in the slot, then EXPAND with SAVE_AFTER_EXPANDING. */
        Intent expand() {
            Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(context);
            b.name = name + "/playlist";
            b.source = Playlist.PlaylistSource.AUTOMATIC;
            b.ownerClassName = PKG + name;
            // The template has no tracks; EXPAND fills in what the slot holds, and the tests then
            // read the expanded playlist back from the same slot.
            setSlot(b.build());
            Intent i = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // Lowercasing and then removing "track_" turns "TRACK_TYPES" into "types" and
                // leaves "files" as it is, so the arrays are "<name>_track_files", "_titles",
                // "_descriptions" and "_types"; getIdentifier gives 0 for an array that does not
                // exist.
                String array = name + "_track_" + kind.toLowerCase().replace("track_", "");
                i.putExtra(EXTRA + kind + "_RES_ID", context.getResources().getIdentifier(array, "array", context.getPackageName()));
            }
            return i;
        }

        /** Runs one intent through a fresh manager; returns the broadcast actions' last parts and STATUS extras. */
        List<String> run(Intent intent) {
            // create() runs onCreate but not onStartCommand, so nothing queues the intent; it is
            // handed to onHandleIntent below on the test thread, and the call returns only after
            // the job has finished.
            IntentService service = Robolectric.buildIntentService(manager, intent).create().get();
            try {
                manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                // Turns reflection failures, including an exception thrown inside the manager,
                // into a test failure.
                throw new AssertionError(e);
            }
            return broadcasts();
        }
    }

    /**
     * Order matters: other tests pick screens[0] and screens[2] by index.
     */
    private final Screen[] screens = {
        new Screen("Audioplayer_1582460902_82f94eeb3a", Audioplayer_1582460902_82f94eeb3a_PlaylistManager.class) {
            void setSlot(Playlist p) { Audioplayer_1582460902_82f94eeb3a_PlaylistManager.setCurrentPlaylist(p); }
            Playlist slot() { return Audioplayer_1582460902_82f94eeb3a_PlaylistManager.getCurrentPlaylist(); }
        },
        new Screen("Audioplayer_1582461159_bb323215d1", Audioplayer_1582461159_bb323215d1_PlaylistManager.class) {
            void setSlot(Playlist p) { Audioplayer_1582461159_bb323215d1_PlaylistManager.setCurrentPlaylist(p); }
            Playlist slot() { return Audioplayer_1582461159_bb323215d1_PlaylistManager.getCurrentPlaylist(); }
        },
        new Screen("Audioplayer_1582461170_7b7a5b76e5", Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.class) {
            void setSlot(Playlist p) { Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.setLoadedPlaylist(p); }
            Playlist slot() { return Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.getLoadedPlaylist(); }
        },
        new Screen("Audioplayer_1582461180_da24dd549a", Audioplayer_1582461180_da24dd549a_PlaylistManager.class) {
            void setSlot(Playlist p) { Audioplayer_1582461180_da24dd549a_PlaylistManager.setSharedPlaylist(p); }
            Playlist slot() { return Audioplayer_1582461180_da24dd549a_PlaylistManager.getSharedPlaylist(); }
        },
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only when every category on the intent is in the filter, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Screen s : screens) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // Five broadcast kinds for each of the four screens: twenty actions on one
                // receiver.
                filter.addAction(PKG + s.name + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private List<String> broadcasts() {
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so nothing
        // reaches received until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (Intent i : received) {
            String action = i.getAction();
            String status = i.getStringExtra(EXTRA + "STATUS");
            // The action "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS
            // "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; with no STATUS, only the last
            // part remains.
            out.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        // Clearing here makes the next call start empty.
        received.clear();
        return out;
    }

    private static List<String> uris(Playlist p) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            out.add(p.getItem(i).uri);
        }
        return out;
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndReloads() throws Exception {
        for (Screen s : screens) {
            // Before any save there is no file, so the one-day load reports NOT_FOUND.
            assertEquals(s.name, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), s.run(s.load(86400000L)));
            // Without the media server the feed cannot be fetched: an error, not an empty list.
            assertEquals(s.name, Arrays.asList("ERROR ERROR_EXPANDING"), s.run(s.expand()));
        }
        // From here on the feeds can be fetched; the finally block stops the server even when an
        // assertion fails.
        MediaServer server = MediaServer.start(8090);
        try {
            for (Screen s : screens) {
                // With SAVE_AFTER_EXPANDING the manager broadcasts EXPANDED and then SAVED, in
                // that order.
                assertEquals(s.name, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), s.run(s.expand()));
                Playlist expanded = s.slot();
                assertEquals(s.name, EXPANDED_URIS, uris(expanded));
                assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, AudioItem.TrackType.FILE, AudioItem.TrackType.STREAM,
                        AudioItem.TrackType.FILE, AudioItem.TrackType.FILE),
                        Arrays.asList(expanded.getItem(0).type, expanded.getItem(1).type, expanded.getItem(2).type,
                                expanded.getItem(3).type, expanded.getItem(4).type));
                assertEquals("Episode Two", expanded.getItem(4).title);
                assertEquals("The second test tone.", expanded.getItem(4).description);
                assertTrue(context.getFileStreamPath(s.file()).exists());

                // The file was saved a moment ago, well within the one-day max age.
                assertEquals(s.name, Arrays.asList("PLAYLIST_LOADED"), s.run(s.load(86400000L)));
                Playlist loaded = s.slot();
                // A load builds a new object, yet both isSameAs overloads must accept it as equal
                // to the expanded playlist.
                assertTrue(loaded != expanded && loaded.isSameAs(expanded) && loaded.isSameAs((Object) expanded));
                // The titles survive the round trip through the file: position 3 holds the first
                // episode.
                assertEquals("Episode One", loaded.getItem(3).title);

                assertEquals(Arrays.asList("PLAYLIST_SAVED"), s.run(s.intent("SAVE")));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void maxAgeDecidesStaleAndCorruptFilesAreNotLoaded() throws Exception {
        // Staleness is checked on one screen only; the corrupt-file check below covers all four.
        Screen s = screens[0];
        s.setSlot(new Playlist.PlaylistBuilder("id", "title")
                .addTracks(new String[] {"tone.ogg"}, new String[] {"t"}, new String[] {"d"}, new String[] {"asset"}).build());
        // Saves the slot's one-track playlist, giving the load below a fresh file.
        s.run(s.intent("SAVE"));
        // Waits 5 ms so the saved playlist is older than the 1 ms max age of the next load.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), s.run(s.load(1L)));
        // A max age of 0, as in createLoadIntent, takes a saved playlist of any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                s.run(Audioplayer_1582460902_82f94eeb3a_PlaylistManager.createLoadIntent(context, s.file())));

        // A file that does not parse fails the load; the screens re-expand on PLAYLIST_NOT_LOADED.
        for (Screen screen : screens) {
            // Overwrites each screen's file with JSON cut off after the items array opens.
            try (OutputStream out = context.openFileOutput(screen.file(), Context.MODE_PRIVATE)) {
                out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
            }
            // A max age of 0 rules out STALE, so only the parse failure can refuse the load.
            assertEquals(screen.name, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), screen.run(screen.load(0L)));
        }
    }

    @Test
    public void cancelStopsAnExpansionMidwayAndLaterJobs() throws Exception {
        MediaServer server = MediaServer.start(8090);
        try {
            // The live stream never ends, so only a cancel stops reading it as a feed.
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
            // The "unset" marker tells a build() that returned null apart from a worker that never
            // finished.
            final Object[] result = {"unset"};
            Thread worker = new Thread() {
                @Override
                public void run() {
                    result[0] = builder.addTracks(new String[] {"http://localhost:8090/stream"}, new String[] {"t"},
                            new String[] {"d"}, new String[] {"podcast"}).build();
                }
            };
            worker.start();
            // Gives the builder time to start reading the endless stream before the cancel.
            Thread.sleep(500);
            assertTrue(builder.isRunning());
            // Cancels from the test thread while build() blocks on the worker thread.
            builder.cancel();
            // The join is bounded, so a build that ignores the cancel fails on isAlive instead of
            // hanging the test.
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertNull(result[0]);
            assertTrue(builder.isCancelled());
        } finally {
            server.stop();
        }

        Screen s = screens[2];
        IntentService service = Robolectric.buildIntentService(s.manager).create().get();
        // CANCEL arrives through onStartCommand, as the system delivers it, before the LOAD
        // reaches onHandleIntent; the LOAD is then reported as cancelled instead of loaded.
        service.onStartCommand(s.intent("CANCEL"), 0, 1);
        Intent load = s.load(0L);
        s.manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, load);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());

        // A cancel that comes before an expansion builds anything is reported once.
        for (Screen screen : screens) {
            service = Robolectric.buildIntentService(screen.manager).create().get();
            service.onStartCommand(screen.intent("CANCEL"), 0, 1);
            // expand() puts a new template in the slot before the job runs; the cancel must stop
            // it with a single CANCELLED_EXPANDING broadcast.
            Intent expand = screen.expand();
            screen.manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, expand);
            assertEquals(screen.name, Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
        }
    }

    @Test
    public void expansionHandsTheExpandedPlaylistToAWaitingPlay() throws Exception {
        // Every data source reports a 5000 ms duration, so AudioService can prepare tracks without
        // real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaServer server = MediaServer.start(8090);
        try {
            for (Screen s : screens) {
                // A PLAY after a download names a playlist that the service does not hold yet.
                ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
                // The playlist id equals the template name expand() sets (name + "/playlist"),
                // which is what pairs the waiting PLAY with the later expansion; the load intent
                // uses max age 0.
                Intent play = new Intent(PKG + "audio.action.PLAY", null, context, AudioService.class)
                        .putExtra(PKG + "extra.TRACK_INDEX", 1).putExtra(PKG + "extra.PLAYLIST_ID", s.name + "/playlist")
                        .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, s.load(0L), 0));
                // PLAY goes first, while no such playlist exists yet.
                audio.withIntent(play).startCommand(0, 1);
                s.run(s.expand());
                Playlist playing = audio.get().getPlaylist();
                // A missing playlist compares as null, so it fails as a mismatch instead of an
                // exception.
                assertEquals(s.name, EXPANDED_URIS, playing == null ? null : uris(playing));
                // The PLAY's track index 1 still applies once the playlist arrives.
                assertEquals(1, playing.getCurrentIndex());
                // Destroys the service so the next screen's round starts with a new one.
                audio.destroy();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void shuffleChangesPlayOrderOnlyAndWraps() {
        // The names double as titles and descriptions.
        String[] files = {"a", "b", "c", "d", "e"};
        Playlist p = new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files,
                new String[] {"asset", "file", "file", "file", "stream"}).build();
        p.setCurrentIndex(4);
        // From the last index (4), next wraps to 0 and previous wraps back to 4.
        p.next(Playlist.LoadReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(4, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> visited = new HashSet<>();
        // Five nexts over five tracks must visit every index once and end on 4, the index the
        // shuffle started from.
        for (int i = 0; i < files.length; i++) {
            p.next(Playlist.LoadReason.MANUAL);
            visited.add(p.getCurrentIndex());
        }
        assertEquals(5, visited.size());
        assertEquals(4, p.getCurrentIndex());
        // Shuffling changes only the play order; the item at position 2 is still "c".
        assertEquals("c", p.getItem(2).uri);
    }

    @Test
    public void sameSourceIsTheIdAndIdenticalNeedsTheSameTracks() {
        String[] one = {"a"};
        String[] two = {"a", "b"};
        String[] types = {"file", "file"};
        Playlist p = new Playlist.PlaylistBuilder("id", "t").addTracks(one, one, one, types).build();
        Playlist longer = new Playlist.PlaylistBuilder("id", "t").addTracks(two, two, two, types).build();
        Playlist other = new Playlist.PlaylistBuilder("other", "t").addTracks(one, one, one, types).build();
        // The Playlist overload compares ids only: both are "id", although the track counts
        // differ.
        assertTrue(p.isSameAs(longer));
        // The Object overload also needs the same tracks, so one track against two is not the
        // same.
        assertFalse(p.isSameAs((Object) longer));
        // A different id fails both overloads, and a null playlist is not the same.
        assertFalse(p.isSameAs(other) || p.isSameAs((Object) other) || p.isSameAs((Playlist) null));
        assertFalse(p.getItem(0).isSameAs(AudioItem.empty()));
        // Items compare by their tracks: "a" in two playlists with different ids counts as the
        // same.
        assertTrue(AudioItem.areSame(p.getItem(0), other.getItem(0)));
    }
}
