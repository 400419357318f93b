/*
 * Runs playlist load, expand and save requests one at a time on a background IntentService worker
 * and reports each result as a local broadcast. Load reads a playlist file through
 * Playlist.PlaylistLoader and can reject it by age. Expand rebuilds the process-wide shared
 * playlist with extra tracks taken from string-array resources. Save writes the shared or freshly
 * expanded playlist back to a file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so static helpers such as isLoading can query progress from outside
 * the service, while cancel requests are caught in onStartCommand and flag the running loader or
 * builder.
 */
package com.ixlerel.dev6308.app609973;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582461180_da24dd549a_PlaylistManager extends IntentService {
  /**
   * ACTION_BASE prefixes every action and broadcast name below, which is what getActionPrefix
   * exposes; extras use the separate EXTRA_BASE prefix.
   */
  private static final String ACTION_BASE = "com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.";

  private static final String EXTRA_BASE = "com.ixlerel.dev6308.app609973.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

  private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

  private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

  private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

  private static final String BROADCAST_PLAYLIST_LOADED =
    ACTION_BASE + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED =
    ACTION_BASE + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
    ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

  private static final String EXTRA_PARAM_STATUS = EXTRA_BASE + "extra.STATUS";

  private static final String EXTRA_PARAM_PLAYLIST_ID =
    EXTRA_BASE + "extra.PLAYLIST_ID";

  private static final String EXTRA_PARAM_FILENAME =
    EXTRA_BASE + "extra.FILENAME";

  private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
    EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
    EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_PARAM_FILES_RES_ID =
    EXTRA_BASE + "extra.FILES_RES_ID";

  private static final String EXTRA_PARAM_TITLES_RES_ID =
    EXTRA_BASE + "extra.TITLES_RES_ID";

  private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
    EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
    EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

  /**
   * Static, so it outlives a single service instance and is visible process-wide; load and expand
   * replace it, and save reads it.
   */
  private static Playlist sharedPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread; the main-thread side flags these objects to stop the work in progress.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistBuilder expander;

  private LocalBroadcastManager broadcastManager;

  private volatile PlaylistStatus status =
    PlaylistStatus.UNKNOWN;

  /**
   * Set only by a CANCEL intent and checked between the steps of load and expand.
   */
  private volatile boolean cancelled;

  /**
   * The preference file name is ACTION_BASE without its final '.' character.
   */
  private static final String PREF_FILE_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);

  public Audioplayer_1582461180_da24dd549a_PlaylistManager() {
    super("Audioplayer_1582461180_da24dd549a_PlaylistManager");
  }

  /**
   * Sets the max age to 0, which turns off the staleness check in loadPlaylist; a load intent
   * without this extra falls back to one day instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582461180_da24dd549a_PlaylistManager.class);
    intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when it loaded and is fresh enough; otherwise returns null after
   * setting a status that onHandleIntent forwards in its not-loaded broadcast. A missing file
   * gives NOT_FOUND and other read errors give ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    PlaylistStatus newStatus;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before load, so the time spent loading does not count toward the
        // playlist's age.
        long currMillisecs = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled open leaves the playlist null and the status unchanged, still LOADING; a
        // file that does not parse is ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long playlistAge = currMillisecs - loader.timestamp;
          // With maxAgeMillis 86,400,000 (one day), a file stamped 90,000,000 ms ago is STALE, as
          // is one whose timestamp lies in the future and so has a negative age; a maxAgeMillis of
          // 0 or below skips the check.
          if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent has checked for
          // cancellation or broadcast it.
          AudioService.onPlaylistLoaded(playlist);
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      } catch(FileNotFoundException e) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch(IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(newStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status =
      PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
      contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      String strStatus =
        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status =
        PlaylistStatus.valueOf(strStatus);
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_BASE;
  }

  static void setSharedPlaylist(Playlist playlist) {
    Audioplayer_1582461180_da24dd549a_PlaylistManager.sharedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException while writing all end in
   * ERROR_SAVING and an error broadcast; success ends in SAVED and a saved broadcast carrying the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    PlaylistStatus newStatus;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader is replaced by one wrapping the playlist to save; onDestroy leaves it running
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        newStatus = PlaylistStatus.SAVED;
        setStatus(newStatus);
        broadcastSaved(filename);
        return;
      } catch(IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field, which broadcasts read, and persists the value so readStatus callers in
   * other components see it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus("STATUS", status);
  }

  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences =
      getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the value is stored before setStatus returns and a
        // following readStatus sees it.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure or cancellation occurred;
   * the filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading here, and also as saving in isSaving, so a caller checking
    // either one sees an expand in progress.
    return PlaylistStatus.LOADING == status ||
           PlaylistStatus.EXPANDING == status;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return PlaylistStatus.SAVING == status ||
           PlaylistStatus.EXPANDING == status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained once here; every broadcast sent from onHandleIntent uses it, and onCreate runs
    // before any intent is delivered.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running loader is flagged cancelled unless the status is SAVING, so a save in
    // progress is not cut off; a pending or running expander is cancelled regardless.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename;
    String action;
    if (intent != null) {
      action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so status readers see LOADING even for
        // a request that then fails at once.
        setStatus(PlaylistStatus.LOADING);

        filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel that arrived during loading wins over a successful load: sharedPlaylist is
          // not replaced and the result is reported as CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            // broadcast availability of the loaded playlist
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // sharedPlaylist is set before sending, so a receiver calling getSharedPlaylist gets
              // this playlist.
              sharedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
          } else {
            // broadcast that a playlist could not be loaded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing was loaded, for example NOT_FOUND, STALE or
            // ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Builds a new playlist that keeps the shared playlist's id, title and metadata and takes
        // its tracks from four string arrays named by resource ids in the intent; with no shared
        // playlist it fails at once with ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);

        String playlistId = null;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Playlist currentPlaylist = sharedPlaylist;
        Playlist expandedPlaylist;
        boolean autoSave = false;
        if (currentPlaylist != null) {
          playlistId = currentPlaylist.id;
          filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
          // An empty filename turns saving off; a null filename passes this test, and savePlaylist
          // then reports ERROR_SAVING.
          autoSave = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        if (cancelled) {
          expandedPlaylist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else {
          if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander =
                  new Playlist.PlaylistBuilder(
                      currentPlaylist.id, currentPlaylist.title
                  );
              if (expander != null) {
                String[] fileUris = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = currentPlaylist.description;
                expander.author = currentPlaylist.author;
                expander.imageUrl = currentPlaylist.imageUrl;
                expander.category = currentPlaylist.category;
                expander.ownerClassName = currentPlaylist.ownerClassName;
                expandedPlaylist = expander.addTracks(fileUris, titles, descriptions, trackTypes).build();
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
        }
        // A cancel that reached the builder while it built is reported as CANCELLED_EXPANDING and
        // the built playlist is dropped.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Shared before sending, as in the load branch, so receivers of the expanded broadcast
            // read the new playlist.
            sharedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // Saving runs after the expanded broadcast, so receivers see EXPANDED first and then
          // SAVED or an error.
          if (autoSave) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // Writes whichever playlist is currently shared; if none is, this ends in ERROR_SAVING.
        savePlaylist(sharedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // stop both when loading or expanding
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf asks the service to stop; onDestroy then runs its own cancellation checks on
        // the loader and expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
