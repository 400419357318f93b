/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by action string, and reports each outcome as a local broadcast that carries a filename,
 * a playlist id or a status name. A static field holds the most recently loaded or expanded
 * playlist, so expand and save requests work on whatever an earlier load, expansion or
 * setLoadedPlaylist left there. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, which the static isLoading, isSaving and isExpanding helpers read
 * for other components. Cancel requests are acted on in onStartCommand on the main thread, which
 * flags the running loader or expander and stops the service.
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

public class Audioplayer_1582461170_7b7a5b76e5_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5." + "PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.ixlerel.dev6308.app609973." + "PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Name of the private preferences file that holds the persisted status, so it outlives a
	 * service instance and can be read without one.
	 */
	private static final String PREFS = "com.ixlerel.dev6308.app609973." + "Audioplayer_1582461170_7b7a5b76e5.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it is shared across service instances; it is replaced only after a successful
	 * load or expansion, or by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are replaced for each request and are reached from the main thread by
	 * onStartCommand and onDestroy while the worker uses them, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, in onStartCommand; nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1582461170_7b7a5b76e5_PlaylistManager() {
		super("Audioplayer_1582461170_7b7a5b76e5_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a Playlist from the given file.
	 * Always called from the worker thread.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		// Stored in the field before loading so that a cancel arriving on the main thread can flag
		// this loader while load runs.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The clock is read before loading, so age is measured from the start of the
				// request. With the one-day default (86,400,000 ms), a file stamped 90,000,000 ms
				// before now gives STALE and a null result. A stamp in the future (negative age)
				// is also STALE.
				long now = System.currentTimeMillis();

				loader.load(this, playlistFilename);
				// A cancelled loader sets no status here and returns null; onHandleIntent then
				// sees the cancellation and reports it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service is told before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or missing files would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on stale, cancelled, failed or missing input; the status field tells these apart.
		return playlist;
	}

	/**
	 * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that later expand and save requests use.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	/**
	 * Saves the given playlist to the given file.
	 * Always called from the worker thread.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an
		// error broadcast. An IOException ends up on the same path.
		if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {

			setStatus(PlaylistStatus.SAVING);
			// The save runs through a loader that replaces the field. Because status is SAVING
			// meanwhile, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				// Returning here keeps a successful save out of the error path below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Every status change is written through to preferences, so the static helpers see the same
	 * value as this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String preference, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preference, value.name());
				// commit writes synchronously, which is acceptable because setStatus runs on the
				// worker thread for requests.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, such as ERROR_SAVING or CANCELLED_LOADING, so
		// receivers can tell which failure occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, even when no save follows
		// the expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since onHandleIntent runs only after onCreate; every
		// broadcast depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save underway is not abandoned. The
		// loader is cancelled by setting its state directly, the expander through cancel().
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This implementation is invoked on the worker thread.
		// It is called every time an intent is sent to an IntentService.

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the max-age extra gets a one-day limit; createLoadIntent
				// passes 0, which disables the check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (playlistFilename != null && !"".equals(playlistFilename)) {

					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// Cancellation is checked after the load returns and takes precedence over a
					// playlist that was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);

					} else if (playlist != null) {

						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Only a successful load replaces the shared playlist, so a failed
							// load leaves the previous one in place.
							loadedPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// By this point loadPlaylist has set the status, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

						broadcastManager.sendBroadcast(bcastIntent);
					}

				} else {
					// A missing or empty filename is reported as a load error without reading
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot of the shared playlist; if nothing was loaded first, expansion fails
				// with ERROR_EXPANDING and an error broadcast with no id.
				final Playlist incompletePlaylist = loadedPlaylist;
				if (incompletePlaylist != null) {
					final String incompletePlaylistId = incompletePlaylist.id;
					// The resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an invalid id, so callers must supply all
					// four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(playlistFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						return;

					} else if (incompletePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// The builder takes only id and title, so the remaining metadata is
							// copied below to carry it into the expanded playlist.
							expander = new Playlist.PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.folder = incompletePlaylist.folder;
								expander.path = incompletePlaylist.path;
								expander.author = incompletePlaylist.author;
								expander.imageUrl = incompletePlaylist.imageUrl;
								expander.ownerClassName = incompletePlaylist.ownerClassName;

								// The four arrays are passed in the same order as their resource
								// extras.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel flagged on the expander while it was building wins over a playlist
					// it already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylistId);

					} else if (expandedPlaylist != null) {
						// Status becomes EXPANDED before the audio service and receivers are told;
						// a save that follows then moves it on to SAVING and SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// Inform player service of playlist update
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = expandedPlaylist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(bcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, incompletePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the shared playlist holds now; if it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, playlistFilename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here on the main thread, because an intent queued behind a running
			// load or expansion would reach onHandleIntent only after that work had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
