/*
 * Tests parts of the app outside a running screen: SetRingtoneService against a fake media store,
 * and PlaylistAdapter's row context menus and row views over a three-track playlist built in code.
 * MediaProvider acts as the device's media store and keeps the last inserted values in a static
 * field; ScreenJobsTest installs it too for its ringtone test. The adapter tests register an
 * AudioCacheMap under the name audio_cache.dat and change the player and cache state between
 * checks. At the end they register null under that name.
 */
package com.ixlerel.dev6308.app609973;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The device's media store: keeps what is inserted and answers its MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so it holds the last insert across provider instances and tests; getType and the
         * tests read it.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert gets id 7, which the ringtone test expects at the end of the ringtone
            // setting.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type of the last insert whatever URI is asked, or null before
            // any insert.
            return inserted != null ? inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Queries find nothing, and updates and deletes change no rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at end of stream, or 0, then closes the stream, so the caller
        // must not use it afterwards.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultRingtone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        final List<String> broadcasts = new ArrayList<>();
        // Listens for both the success and the error action so the test can check that only
        // success was sent.
        IntentFilter filter = new IntentFilter("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixlerel.dev6308.app609973.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("tone.ogg", "Bundled Tone", "", AudioItem.TrackType.ASSET));
        // 1 is RingtoneManager.TYPE_RINGTONE, the type checked below through
        // Settings.System.RINGTONE.
        intent.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_TYPE", 1);
        // handleIntent runs the service's work synchronously on the test thread, so its effects
        // are visible on the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();

        // The asset must be copied byte for byte into the public ringtones folder under its own
        // file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone.ogg");
        assertArrayEquals(readAll(context.getAssets().open("tone.ogg")), readAll(new FileInputStream(copy)));
        assertEquals(copy.getAbsolutePath(), MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaProvider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        String ringtone = Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE);
        // The setting holds the media store URI that insert returned, so it ends with the id 7.
        assertTrue(ringtone, ringtone.startsWith("content://media/") && ringtone.endsWith("/7"));
        assertEquals(Arrays.asList("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    private static Playlist playlist() {
        // Three tracks, where each array gives one field per track in order: path, title,
        // description and type. Rows 0 to 2 are an asset, a remote file and a live stream.
        return new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(new String[] {"tone.ogg", "http://localhost:8090/remote.ogg", "http://localhost:8090/stream"},
                        new String[] {"Tone", "Remote", "Live"},
                        new String[] {"bundled", "downloaded", "endless"},
                        new String[] {"asset", "file", "stream"})
                .build();
    }

    private static int[] groups(PlaylistAdapter adapter, int position) {
        // Builds the real context menu that the adapter fills for one row, without a view or a
        // long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(RuntimeEnvironment.getApplication());
        adapter.addRowActions(menu, position);
        int[] groups = new int[menu.size()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = menu.getItem(i).getGroupId();
            // Each entry's item id carries the row position, so whoever handles the entry can tell
            // which row it came from.
            assertEquals(position, menu.getItem(i).getItemId());
        }
        // Sorted so the comparison does not depend on the order in which the adapter adds entries.
        Arrays.sort(groups);
        return groups;
    }

    @Test
    public void rowMenuOffersWhatTheRowStateAllows() {
        Playlist playlist = playlist();
        // The listeners are null because only menus are built from this adapter.
        PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), null, null, playlist, 0);
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // Registered under the cache file name, this map supplies the download state the adapter
        // reads for the remote row.
        AudioCacheService.registerCache("audio_cache.dat", cache);

        // Stopped: play; a remote file can also be downloaded, an asset or a live stream cannot.
        assertArrayEquals(new int[] {14}, groups(adapter, 0));
        assertArrayEquals(new int[] {11, 12, 14}, groups(adapter, 1));
        assertArrayEquals(new int[] {14}, groups(adapter, 2));

        // The current row while playing and downloading: pause, stop, restart, cancel.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayState.Playing;
        cache.setStatus("http://localhost:8090/remote.ogg", CacheItem.CacheState.DOWNLOADING);
        assertArrayEquals(new int[] {13, 16, 17, 18}, groups(adapter, 1));

        // Paused and downloaded: resume, stop, restart, delete.
        playlist.playerState = AudioService.PlayState.Paused;
        cache.setStatus("http://localhost:8090/remote.ogg", CacheItem.CacheState.DOWNLOADED);
        assertArrayEquals(new int[] {15, 17, 18, 19}, groups(adapter, 1));
        // Unregisters the map so later tests do not see its states.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void rowShowsTheTrackAndItsStateAndTapReportsThePosition() {
        Playlist playlist = playlist();
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayState.Playing;
        final List<Integer> clicks = new ArrayList<>();
        // The listener records each position the adapter reports on a row tap.
        PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(),
                new PlaylistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        clicks.add(position);
                    }
                }, null, playlist, R.layout.audio_list_row_audioplayer_1582460902_82f94eeb3a);
        android.support.v7.widget.RecyclerView list = new android.support.v7.widget.RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // Measuring and laying out the list makes it create and bind its rows, so getChildAt
        // returns them.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);

        View row = list.getChildAt(1);
        assertEquals("Remote", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("downloaded", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals("Playing", ((TextView) row.findViewById(R.id.row_state)).getText().toString());
        // Only the current row shows a state; row 0 hides its state view entirely.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        row.performClick();
        assertEquals(Arrays.asList(1), clicks);
    }
}
