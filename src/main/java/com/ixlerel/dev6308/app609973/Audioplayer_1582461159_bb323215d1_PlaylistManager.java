/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to local broadcast receivers. Each request first records a PlaylistStatus, both in
 * a field and in private SharedPreferences, so that other components can poll progress through the
 * static readStatus helpers. A loaded or expanded playlist is kept in a static slot that the next
 * expand or save request reads. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader or builder through shared volatile fields before stopping the
 * service.
 */
package com.ixlerel.dev6308.app609973;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * A service for managing playlist loading, expansion and saving on a distinct
 * background thread.
 *
 * Request a playlist load with an intent containing the file name to be loaded
 * stored under the key EXTRA_FILENAME:
 *
 * Intent intent = new Intent(ACTION_LOAD);
 * intent.putExtra(EXTRA_FILENAME, filename);
 * intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
 *
 * Register for broadcasts sent by this service to find out when, how and why
 * other requested actions have been completed or have failed. All broadcasts
 * are sent with category "android.intent.category.DEFAULT".
 *
 */

public class Audioplayer_1582461159_bb323215d1_PlaylistManager extends IntentService {

    private static final String BASE_ACTION_NAME = "PlaylistManager";

    /**
     * Name of the SharedPreferences file that setStatus writes and readStatus reads, so both must
     * use this same name.
     */
    private static final String PREFERENCES_FILE_NAME =
            "com.ixlerel.dev6308.app609973.Audioplayer_1582461159_bb323215d1." + BASE_ACTION_NAME;

    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    //Intent actions

    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    //Intent extras

    private static final String EXTRA_FILENAME =
            "com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev6308.app609973.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.ixlerel.dev6308.app609973.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev6308.app609973.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev6308.app609973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev6308.app609973.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev6308.app609973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev6308.app609973.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //Intent broadcast actions

    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Mirrors the last status written to preferences. It is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //the playlist most recently loaded or expanded
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, so it is available before any intent reaches onHandleIntent or a send
     * helper.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy, on the
     * main thread, can mark it CANCELLED while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set by a cancel request and checked by the load and expand branches of onHandleIntent.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582461159_bb323215d1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which tests
        // maxAgeMillis > 0.
        long maxAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * Static initialisers call this to build every action and broadcast name, so each name shares
     * the same package-qualified prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev6308.app609973.Audioplayer_1582461159_bb323215d1." + BASE_ACTION_NAME + ".";
    }

    public Audioplayer_1582461159_bb323215d1_PlaylistManager() {
        super("Audioplayer_1582461159_bb323215d1_PlaylistManager");
    }

    /**
     * Gives other classes the playlist most recently loaded or expanded, or null if neither has
     * succeeded since the class was loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Returns the loaded playlist, or null after recording why it failed: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load returns null without a new status, and onHandleIntent
     * detects that case itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before loading, so a slow load does not make the playlist look
            // older than it is.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // A future timestamp also counts as stale. For example, with maxAgeMillis
                // 86,400,000 and a timestamp 90,000,000 ms older than now, age exceeds the limit
                // and the load ends as STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hands the playlist to AudioService before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success ends as SAVED with a
     * PLAYLIST_SAVED broadcast; a null playlist, a null or empty name, or an IOException ends as
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the shared field lets onDestroy see it, and onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * The status is written to preferences synchronously, so a later readStatus in another
     * component sees it. sendError reads the field, so this call must come before sendError.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCES_STATUS_KEY, status);
    }

    /*
     * Reads preferences from persistent storage and returns the currently
     * saved PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCES_STATUS_KEY)) {
                String statusName = preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored name is not a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Polls the stored status rather than the service instance, so it works whether or not the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is cancelled on destroy, but the loader is left to finish when the service is
        // saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 24 × 60 × 60 × 1000 = 86,400,000
                // ms, one day. Intents from createLoadIntent carry 0, which disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null ||"".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        sendError(filename, null);
                } else {
                    final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes precedence over the load result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static slot is updated before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = pl;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status extra carries the reason from loadPlaylist, such as STALE or
                        // NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last successful load or expansion. With
                // none, the request ends as ERROR_EXPANDING with no filename or id.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    final String playlistId = pl.id;
                    // Missing resource ids default to 0, which is passed unchanged to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and the filename not to be empty. A null
                    // filename passes this test, and savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new playlist keeps the current id and title, and the lines below
                            // copy the remaining metadata before the tracks are added.
                            builder = new Playlist.PlaylistBuilder(pl.id, pl.title);
                            if (builder != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                builder.author = pl.author;  // copy other properties
                                builder.description = pl.description;
                                builder.imageUrl = pl.imageUrl;
                                builder.copyright = pl.copyright;
                                builder.ownerClassName = pl.ownerClassName;
                                // The four resource arrays are passed in parallel as files,
                                // titles, descriptions and track types.
                                expanded = builder.addTracks(files, titles, descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during build ends as CANCELLED_EXPANDING even if a
                    // playlist was produced.
                    if (builder == null || !builder.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so a later save request writes the expanded version.
                                currentPlaylist = expanded;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // optionally save the new playlist
                            if (saveAfterExpanding) {
                                // Saves only after EXPANDED has been broadcast, so receivers get
                                // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    } else {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist replaces this status with SAVED or ERROR_SAVING. Meanwhile
                // isSavingOrExpanding reports true.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as each intent arrives, before it is queued. A
        // cancel therefore reaches the running task at once instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stops the service once the flags are set, and onDestroy then cancels any loader
                // or builder still pending or running.
                stopSelf();
            }
        }
        // The base call queues the intent, including the cancel, for onHandleIntent, where the
        // cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the status by its enum name, which readStatus turns back with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every failure broadcast carries the current status name, so receivers can tell the reason.
     * The filename and playlist id are added only when they are not null.
     */
    private void sendError(String filename, String id) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
