/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every stage change goes through setStatus,
 * which also writes the stage to SharedPreferences so other components can poll it with the static
 * getStatus, isLoading, isSaving and isExpanding helpers. The static currentPlaylist ties the
 * actions together: a load fills it, an expand reads it as a template and replaces it, and a save
 * writes it out. Cancel requests are acted on in onStartCommand, before queueing, by flagging and
 * cancelling the active loader and expander.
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

public class Audioplayer_1582460902_82f94eeb3a_PlaylistManager extends IntentService
{
	
	public static final String	ACTION_LOAD		= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.action.LOAD";
	
	public static final String	ACTION_EXPAND	= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.action.EXPAND";
	
	public static final String	ACTION_SAVE		= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.action.SAVE";
	
	public static final String	ACTION_CANCEL	= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.action.CANCEL";
	
	public static final String	BROADCAST_ERROR	= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Success broadcasts; each error path instead sends BROADCAST_ERROR with EXTRA_STATUS naming
	 * the stage that failed.
	 */
	public static final String	BROADCAST_PLAYLIST_LOADED			= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED		= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED			= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED			= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * These keys are used both on request intents and on the broadcasts sent back.
	 */
	public static final String	EXTRA_FILENAME					= "com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_PLAYLIST_ID				= "com.ixlerel.dev6308.app609973.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS					= "com.ixlerel.dev6308.app609973.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_MAX_AGE_MILLISECS			= "com.ixlerel.dev6308.app609973.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILES_RES_ID				= "com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID				= "com.ixlerel.dev6308.app609973.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.ixlerel.dev6308.app609973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.ixlerel.dev6308.app609973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.ixlerel.dev6308.app609973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String	PREFS_NAME		= "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager";
	private static final String	KEY_STATUS		= "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread sets them.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistBuilder		expander;
	private volatile boolean					cancelled;
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager		broadcastManager;
	/**
	 * Static so the playlist outlives this service instance and is shared with the static getters
	 * and setters below.
	 */
	private static Playlist						currentPlaylist;
	
	public Audioplayer_1582460902_82f94eeb3a_PlaylistManager() {
		super("Audioplayer_1582460902_82f94eeb3a_PlaylistManager");
	}
	

	/**
	 * Passes a max age of 0, which turns off the staleness check that a missing extra would set to
	 * one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1582460902_82f94eeb3a_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Callers that omit the extra get a one-day limit; only zero or negative values turn
				// the limit off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even when a playlist was loaded; the playlist is then
					// neither kept nor announced.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bi.putExtra(EXTRA_FILENAME, filename);
							bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bi);
						}
					} else {
						// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why.
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra(EXTRA_STATUS, status.name());
						bi.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bi);
					}
				} else {
					// A null or empty filename is reported as a loading error without trying to
					// read anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read the static once so a concurrent setCurrentPlaylist cannot swap the template
				// partway through the expand.
				final Playlist templatePl = currentPlaylist;
				if (templatePl != null) {
					final String plid = templatePl.id;
					// A missing extra gives 0, which is not a valid resource id; getStringArray
					// throws Resources.NotFoundException for it, so callers must supply all four
					// ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename still requests
					// a save, which savePlaylist then reports as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The flag set by an earlier cancel request stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePl.id);
						return;
					} else if (templatePl != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(templatePl.id, templatePl.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = templatePl.description;
								expander.album = templatePl.album;
								expander.artist = templatePl.artist;
								expander.genre = templatePl.genre;
								expander.ownerClassName = templatePl.ownerClassName;
								// Playlist metadata is copied from the template, while the tracks
								// come from the four resource arrays.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build so that a cancel arriving from onStartCommand during
					// addTracks or build discards the result.
					if ((expander != null)
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service hears of the new playlist before the broadcast goes
						// out and before any save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bi);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					// With no loaded playlist there is no template, so the error carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when this intent runs; if none is set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because every broadcast helper uses it, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// The loader field also holds the save loader, so it is left untouched while status is
		// SAVING.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset, so later load or expand intents handled by this same
				// instance report cancellation.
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
		// The super call queues the intent for onHandleIntent, including cancel intents, which do
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which stage failed, e.g. CANCELLED_LOADING or
		// ERROR_EXPANDING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// stage.
		saveStatus(KEY_STATUS, s);
	}
	
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && !loader.hasFailed()) {
					// Example: with a one-day max age of 86,400,000 ms, a timestamp 90,000,000 ms
					// before now gives age 90,000,000 and STALE; a timestamp after now gives a
					// negative age, also STALE.
					final long age = now - loader.timestamp;
					// a positive max age rejects playlists saved too long ago (or in the future)
					if ((maxAgeMillis > 0)
						&& ((age < 0)
								|| (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						final Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	

	/**
	 * Needs a playlist and a non-empty filename; any unmet condition or IOException ends in
	 * ERROR_SAVING plus an error broadcast, and the loader field is replaced by one wrapping the
	 * playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null)
				&& (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the shared error reporting at the end.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored by enum name so getStatus can map it back with valueOf.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null)
				&& (settings.contains(KEY_STATUS))) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings but not of the EXTRA_ keys, which
	 * use a shorter prefix.
	 */
	public static String getPackagePrefix()
	{
		return "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.";
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * EXPANDING counts as loading as well as saving, so isLoading and isSaving are both true
	 * during an expand.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
}
