/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle, repeat
 * and a seek bar. Playback runs by binding to AudioService and sending it action intents, and
 * AudioCacheService keeps a record of downloaded copies of tracks. The playlist is built directly
 * from the track resource arrays, or, when Playlist.isExpandable says so, it is loaded, expanded
 * and saved by the companion PlaylistManager service, which hands results back by local broadcast
 * to PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it. Shuffle and repeat modes are kept in a shared preferences file and
 * applied both to this activity's playlist and to the service's. Setting a track as a ringtone,
 * notification or alarm sound first passes a write-settings check and a storage-permission check.
 */
package com.ixlerel.dev6308.app609973;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles taps on the control buttons and the adapter's row-click and row-menu callbacks, which is
 * why refreshList passes this activity as three of the adapter's constructor arguments.
 */
public class Audioplayer_1582461170_7b7a5b76e5 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

	/**
	 * Holds the uri of the last live stream whose info lookup returned StreamInfo.empty().
	 * isNewHtml compares against it, so asking again for that same stream shows the plain item
	 * info without a new fetch. It is carried across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True while track info dialog 2 is open. Its OK button and its cancel listener clear it,
	 * onPrepareDialog fills the dialog only while it is set, and it is kept in the instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so
	 * a recreated activity knows a lookup was running and accepts a saved playlist of any age.
	 * showTrackInfo, a cancelled dialog or onDestroy clears it.
	 */
	AudioItem pendingItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The last text given to setTrackTitle, kept even when no title view is found. Comparing it
	 * with the no_track string tells the code whether a real title is on screen.
	 */
	private String statusText;

	/**
	 * The playlist shown in the list. It can be null until the manager's load or expansion
	 * finishes. It is replaced by the service's own instance when the two match on connect, and by
	 * the manager's loaded playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
	 */
	private Playlist currentPlaylist;
	private static boolean retainAll = true;

	private AudioCacheApi audioCacheApi;

	/**
	 * Taken from the binder in playerConnection. It stays null until binding completes and is set
	 * back to null in onDestroy, so every use first checks it or goes through
	 * isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created each time the cache service connects, and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Together with pendingTrack, this holds a sound request that is waiting on a grant: the type
	 * (1 ringtone, 2 notification, 3 alarm) and the track position. -1 in both means nothing is
	 * pending. Every decline, cancel or completed set resets both.
	 */
	private int pendingRequest = -1;
	private int pendingTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when Playlist.isExpandable reports it for the track type and file arrays. The playlist
	 * then comes from the manager service (load, expand, save) instead of being built in onCreate,
	 * and onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu. onCreateOptionsMenu removes that item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that progress was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the progress once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When set and no autoPlayTrack is given, track 0 is played once the service is ready. Both
	 * refreshList and the connect callback clear it after their check.
	 */
	private boolean pendingAutoPlay;
	private MenuItem refreshItem;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * shareAsAction shows the share item in the toolbar with an icon. When it is false,
	 * onCreateOptionsMenu removes that item. The other flags gate the matching context menu
	 * entries and their handlers.
	 */
	private boolean shareAsAction = true;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, which replaces the text and shows it again instead of
	 * creating a new toast for each message.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint for play, pause, previous, next, the title, the times and active indicators.
	 * applyToolbarColor replaces it with the given colour, or with the toolbar theme's primary
	 * text colour when white is given and a theme resolves.
	 */
	private int activeColor = -536870913;
	/**
	 * Shared by all instances. isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Tint for shuffle and repeat when they are off. applyToolbarColor derives it from the theme's
	 * secondary text colour, or copies activeColor when no theme resolves.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Content of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll view offset while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is saved with the instance
	 * state, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 when new info is
	 * shown.
	 */
	int trackInfoScrollY;
	private boolean serviceBound = false;
	/**
	 * serviceBinding marks a player bind request that has not connected yet. onStart checks both
	 * flags so no second bind is issued, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands over a reference to the service object. The null checks below cover
			// the case where that reference gives nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed at once, so the seek bar, times and buttons match
			// whatever the service is already doing.
			refreshPlayerState();

			if (audioService != null) {
				// A paused session of this same playlist starts the blink timer, so the
				// current-time text flashes just as it does after a Paused broadcast.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlayState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// Reconciles the two playlists. An empty service takes this playlist. A service
			// already holding the same playlist keeps it, and the activity and adapter switch to
			// the service's instance, so both share one current index and one player state. In
			// both cases any pending resume is turned off and playback starts from position 0.
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setResumeRequested(false);
				} else {
					if (currentPlaylist.isSameAs(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumeRequested(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A track index from the launching intent wins over pendingAutoPlay. Both are
				// cleared, so the auto-play happens only once even if refreshList runs later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators are refreshed now that the service is bound, because the mode lookups
			// can fall back to the service's modes.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Stores the cache service reference and then prepares its data before the sync pass
			// below reads it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audioplayer_1582461170_7b7a5b76e5_cache.dat");
			// The sync pass starts once the cache is connected.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's playlist, service references and views from a
			// background thread, so it gets the activity itself, not copies.
			cacheSyncTask.activity = Audioplayer_1582461170_7b7a5b76e5.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag and audioCacheApi are cleared. audioCacheService keeps its
			// reference.
			cacheBound = false;
			audioCacheApi = null;
		}
	};


	/**
	 * Flipped on every tick of blinkTimer, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Toggles the current-time view on each tick. stopBlinking stops the timer and forces the view
	 * visible, so stopping never leaves the time hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility( 
						blinkVisible 
						? View.VISIBLE
								: View.INVISIBLE
						);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created along with the activity, so work posted to it runs on that thread. Task results use
	 * it to remove and show dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation recorded in onCreate. -1 means it could not be read.
	 */
	private int displayRotation = -1;
	/**
	 * Track position from the launching intent's AutoPlayTrack extra. -1 means none. It is played
	 * once, either when the service connects or when refreshList runs with the service bound, and
	 * is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The branding name id, looked up once and cached. It feeds the fallback share text when a
	 * track gives no description.
	 */
	int brandNameId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.ixlerel.dev6308.app609973.R.string.Audioplayer_1582461170_7b7a5b76e5_activity_title);

		// The controls come from a ViewStub. Passing NO_ID forces no new id on the inflated view,
		// so it keeps the id from its own layout, which onToolbarSwatchReady later looks up. The
		// stub is hidden if inflating returns nothing.
		ViewStub controls = (ViewStub)findViewById(com.ixlerel.dev6308.app609973.R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(com.ixlerel.dev6308.app609973.R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View mainView = controls.inflate();
			if (mainView == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not set yet. Every button found sends its taps to
		// onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.ixlerel.dev6308.app609973.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.ixlerel.dev6308.app609973.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(com.ixlerel.dev6308.app609973.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(com.ixlerel.dev6308.app609973.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(com.ixlerel.dev6308.app609973.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(com.ixlerel.dev6308.app609973.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells the list that adapter changes do not change its own size, so it
		// can skip a full layout on each update.
		recyclerView = (RecyclerView)findViewById(com.ixlerel.dev6308.app609973.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (brandNameId == -1) {
			brandNameId = com.ixlerel.dev6308.app609973.Branding.getBrandNameId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote. A saved pendingItem means an info lookup was
		// running when the old instance went away, and it changes how old a saved playlist may be
		// in the load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring statusText through setTrackTitle also writes it into the title view, so
			// the title survives a rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Reads the track to play on launch. The value is acted on only once the service is
			// bound, in the connect callback or in refreshList.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// While the manager is still loading, its result will arrive by broadcast, so no new load
		// is started and no playlist is built here.
		if (!Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable
					(
							this,
							com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_types,
							com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_files
					);
			// An expandable list is fetched from the saved file by the manager, and the refresh
			// action is kept so the user can expand it again.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maxAge of 0 accepts a saved playlist of any age when recreated with the track
				// info dialog open or pending. Otherwise a saved playlist up to one day old is reused.
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built right away from the four track arrays. It
				// takes its shuffle and repeat modes from getShuffleMode and getRepeatMode and is
				// shown through refreshList.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audioplayer_1582461170_7b7a5b76e5/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks
				(
						this,
						com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_files,
						com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_titles,
						com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_descriptions,
						com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				currentPlaylist = resourceBuilder.build();

				refreshList();
			}
		} else {
			// On a fresh start, expandability is worked out here. After recreation the restored
			// flags are kept. If an expansion is already running, the refresh progress is shown
			// again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable
						(
								this,
								com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_types,
								com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_files
						);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(com.ixlerel.dev6308.app609973.R.id.contentAdLayout);
		com.ixlerel.dev6308.app609973.AdManager.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// White tells applyToolbarColor to use the toolbar theme's colours. onToolbarSwatchReady
		// can replace them later.
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * Builds the share text for one item. It starts with the title and adds artist, album and year
	 * in parentheses, joined by commas, then adds the uri after a space if it is public. With no
	 * title, the uri alone is used, public or not. Example: title A, artist B, year 1999, no
	 * album, private uri gives "A (B, 1999)". The result is always wrapped in the listening_to
	 * string, even for a null item.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				result = title;
				boolean details = hasArtist || hasAlbum || hasYear;
				if (details) {
					result += " (";

					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else {
						if (hasAlbum) {
							result += album;
							if (hasYear) {
								result += ", " + year;
							}
						} else {
							if (hasYear) {
								result += year;
							}
						}
					}

					result += ")";
				}
				if (item.hasPublicUri()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		result = getString(com.ixlerel.dev6308.app609973.R.string.listening_to, result);
		return result;
	}

	@Override
	protected void setContentView() {
		setContentView(com.ixlerel.dev6308.app609973.R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.ixlerel.dev6308.app609973.R.string.Audioplayer_1582461170_7b7a5b76e5_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreateItemMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, com.ixlerel.dev6308.app609973.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.ixlerel.dev6308.app609973.R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellular()) {
				menu.add(1, position, 0, com.ixlerel.dev6308.app609973.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, com.ixlerel.dev6308.app609973.R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, com.ixlerel.dev6308.app609973.R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, com.ixlerel.dev6308.app609973.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position. An id of -1 goes to the base class. The group
		// picks the action: group 6 opens the info progress dialog, and an unknown group falls
		// through to the base class.
		int position = item.getItemId();
		if (position != -1) {
			int group = item.getGroupId();
			Intent intent;

			if (group != 6) {
				switch (group) {
					// Download then play. This builds the PLAY intent for AudioService with the
					// position, this playlist's id, the manager's action prefix, the title and a
					// pending intent that reloads the saved playlist file. It wraps that in a
					// pending intent and gives it to the cache download. If the cache service is
					// not bound, the same request goes out as a DOWNLOAD start intent. Live
					// streams and items that cannot be downloaded are skipped.
					case 11:
						if (currentPlaylist != null) {
							AudioItem cacheItem = currentPlaylist.getItem(position);
							if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code. Pending intents
								// that match on action, component and request code are treated as
								// the same one, whatever their extras.
								int pendingIntentId = IdGenerator.nextId();
								Playlist playlist = currentPlaylist;
								String title = cacheItem.title;
								Intent serviceIntent = new Intent("com.ixlerel.dev6308.app609973.audio.action.PLAY", null, this, AudioService.class);
								serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.TRACK_INDEX", position);
								serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYLIST_ID", playlist.id);
								}
								serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.TITLE", title);
								}
								Intent loadIntent = Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.createLoadIntent(this, "Audioplayer_1582461170_7b7a5b76e5_playlist.json");
								int loadPendingIntentId = IdGenerator.nextId();
								PendingIntent loadPendingIntent = PendingIntent.getService(this, loadPendingIntentId, loadIntent, 0);
								serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);
								if (playPendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(cacheItem.uri, false, true, playPendingIntent);
									} else {
										Intent cacheIntent = new Intent("com.ixlerel.dev6308.app609973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", cacheItem.uri);
										cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(cacheIntent);
									}
									playbackEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, com.ixlerel.dev6308.app609973.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Download only. This goes to the bound cache service, or through a DOWNLOAD
					// intent with AUTOPLAY false when it is not bound. Live streams are skipped.
					case 12:
						if (currentPlaylist != null) {
							AudioItem cacheItem = currentPlaylist.getItem(position);
							if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(cacheItem.uri);
								} else {
									Intent cacheIntent = new Intent("com.ixlerel.dev6308.app609973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", cacheItem.uri);
									cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
						break;
					// Cancelling works only while the cache service is bound. Otherwise the
					// selection does nothing.
					case 13:
						if (currentPlaylist != null && audioCacheService != null) {
							AudioItem cacheItem = currentPlaylist.getItem(position);
							if (cacheItem != null) {
								audioCacheService.cancelDownload(cacheItem.uri);
							}
						}
						break;
					// Sets the item's recorded cache size back to 0. If the item is the service's
					// current track, playback is also moved back to the start with no resume. The
					// list redraws only if something changed, meaning the track was current or the
					// cache service was bound.
					case 18:
						if (audioService != null && currentPlaylist != null) {
							boolean sync = false;
							boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
							if (playing) {
								audioService.startPosition = 0;
								audioService.setResumeRequested(false);
								audioService.seekTo(0);

								if (audioCacheService != null) {
									String uri = currentPlaylist.getUri(position);
									audioCacheService.setItemSize(uri, 0);
								}
								sync = true;
							} else {
								if (audioCacheService != null) {
									String uri = currentPlaylist.getUri(position);
									audioCacheService.setItemSize(uri, 0);
									sync = true;
								}
							}
							if (sync) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes the cached copy, directly on the bound cache service or through a
					// DELETE start intent when it is not bound.
					case 19:
						if (currentPlaylist != null) {
							AudioItem cacheItem = currentPlaylist.getItem(position);
							if (cacheItem != null) {
								if (audioCacheService == null) {
									Intent deleteIntent = new Intent("com.ixlerel.dev6308.app609973.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", cacheItem.uri);
									startService(deleteIntent);
								} else {
									audioCacheService.deleteItem(cacheItem.uri);
								}
							}
						}
						break;
					case 14:
					case 15:
						playTrack(position);
						playbackEventName();
						getActivityTitleForAnalytics();
						break;
					// Pause and stop (case 17) act only on the service's current track of this
					// same playlist. Asking for any other row does nothing.
					case 16:
						if (audioService != null
								&& currentPlaylist != null
								&& currentPlaylist.isSameAs(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumeRequested(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					case 17:
						if (audioService != null
								&& currentPlaylist != null
								&& currentPlaylist.isSameAs(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumeRequested(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					// Writing a system sound needs the write-settings grant first. Without it,
					// requestWriteSettings stores the request and opens system settings, and
					// onActivityResult continues from there. The same pattern holds for cases 2
					// and 3.
					case 1:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(1, position);
							} else {
								requestWriteSettings(1, position);
							}
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(2, position);
							} else {
								requestWriteSettings(2, position);
							}
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(3, position);
							} else {
								requestWriteSettings(3, position);
							}
						}
						break;
					// Shares one item as plain text built by describeItem. If the message is empty
					// it falls back to the brand name text, and a toast reports a missing item or
					// playlist.
					case 4:
						if (shareEnabled) {
							intent = null;
							if (currentPlaylist != null) {
								AudioItem shareItem = currentPlaylist.getItem(position);
								if (shareItem != null) {
									String shareMessage = describeItem(shareItem);
									if (shareMessage.length() == 0) {
										shareMessage = getString(com.ixlerel.dev6308.app609973.R.string.listening_to, com.ixlerel.dev6308.app609973.Branding.getBrandName(this, brandNameId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
								} else {
									Toast.makeText(this, com.ixlerel.dev6308.app609973.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, com.ixlerel.dev6308.app609973.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else {
				// pendingItem hands the item to onPrepareDialog for dialog 3, which starts the
				// matching info lookup.
				if (currentPlaylist != null) {
					AudioItem infoItem = currentPlaylist.getItem(position);
					if (infoItem != null) {
						pendingItem = infoItem;
						showDialog(3);
					}
				}
			}
			// Every recognised group consumes the selection, even when its conditions stopped it
			// from acting.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Type codes here are the RingtoneManager sound types passed to setRingtone, not the menu
	 * groups. Any other value throws.
	 */
	private String getTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(com.ixlerel.dev6308.app609973.R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(com.ixlerel.dev6308.app609973.R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(com.ixlerel.dev6308.app609973.R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return result;
	}

	private static String playbackEventName() {
		// Always gives audio_event, lowercased from a fixed literal.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored. Any other position starts that track through playTrack.
		if (position < 0) {
			return;
		}

		playTrack(position);
		playbackEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		if (view != null) {
			int id = view.getId();
			if (id == com.ixlerel.dev6308.app609973.R.id.play) {
				// Play gives this playlist to the service and asks it to start at the playlist's
				// current index, or at 0 when there is no playlist. Without a bound service the
				// tap does nothing.
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev6308.app609973.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);

					startService(intent);
					playbackEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.ixlerel.dev6308.app609973.R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.ixlerel.dev6308.app609973.R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.ixlerel.dev6308.app609973.R.id.prev) {
				// When the service is playing this playlist, it moves to the previous track
				// itself. Otherwise only the playlist's index moves and the list redraws, so the
				// next play starts from the new position. The next button below works the same
				// way.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.ixlerel.dev6308.app609973.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.ixlerel.dev6308.app609973.R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.LoadReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.ixlerel.dev6308.app609973.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.ixlerel.dev6308.app609973.R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ixlerel.dev6308.app609973.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ixlerel.dev6308.app609973.R.string.audio_shuffle_is_off));
				}
			} else if (id == com.ixlerel.dev6308.app609973.R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ixlerel.dev6308.app609973.R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ixlerel.dev6308.app609973.R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ixlerel.dev6308.app609973.R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager service to read the saved playlist file, with maxAge as the age limit. The
	 * result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.action.LOAD", null, this, Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME", "Audioplayer_1582461170_7b7a5b76e5_playlist.json");
		intent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist. Turning shuffle on shuffles
	 * each of them, updates the button, stores the mode, and shows the message if one is given.
	 * Menu items pass null, so they show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// the service's list is only reshuffled when it is not the one already shuffled above
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.sharesOrderWith(currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getShuffleMode reads this stored value before anything else, so without storing
				// it the indicator and any later lookup would return the old mode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, updates the indicator, and stores the
	 * mode under REPEAT_MODE. getRepeatMode reads that value first, so storing it is what makes
	 * the change hold.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.ixlerel.dev6308.app609973.R.menu.audio_list_options_menu, menu);

		// With shareAsAction, share always shows in the toolbar with the share icon. Otherwise the
		// item is removed from the menu.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(com.ixlerel.dev6308.app609973.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.ixlerel.dev6308.app609973.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.ixlerel.dev6308.app609973.R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set. A progress request made
		// before the menu existed is carried out now that refreshItem is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.ixlerel.dev6308.app609973.R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(com.ixlerel.dev6308.app609973.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(com.ixlerel.dev6308.app609973.R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleModeItem = shuffleSubMenu.findItem
						(
								shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
										? com.ixlerel.dev6308.app609973.R.id.shuffle_mode_off
										: com.ixlerel.dev6308.app609973.R.id.shuffle_mode_on
						);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(com.ixlerel.dev6308.app609973.R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ALL_TRACKS: {
						id = com.ixlerel.dev6308.app609973.R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						id = com.ixlerel.dev6308.app609973.R.id.repeat_mode_single;
						break;
					}
					default: {
						id = com.ixlerel.dev6308.app609973.R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// The shuffle items leave result false, so the base class also handles them. The
			// repeat items are consumed only when a playlist exists.
			case com.ixlerel.dev6308.app609973.R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case com.ixlerel.dev6308.app609973.R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case com.ixlerel.dev6308.app609973.R.id.repeat_mode_off: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case com.ixlerel.dev6308.app609973.R.id.repeat_mode_single: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case com.ixlerel.dev6308.app609973.R.id.repeat_mode_all: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			// The share text prefers the service's now-playing text (unless it is the no_track
			// text) plus the current item's public uri. Next comes the description of the
			// playlist's current item, and last the brand name text.
			case com.ixlerel.dev6308.app609973.R.id.share: {
				Intent intent;
				String invite = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(com.ixlerel.dev6308.app609973.R.string.no_track))) {
						invite = getString(com.ixlerel.dev6308.app609973.R.string.listening_to, title);
					}
					AudioItem shareItem = audioService.getCurrentItem();
					if (shareItem != null && shareItem.hasPublicUri()) {
						if (invite.length() > 0) {
							invite += " ";
						}
						invite += shareItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					invite = describeItem(currentPlaylist.getCurrentItem());
				}
				if (invite.length() == 0) {
					invite = getString(com.ixlerel.dev6308.app609973.R.string.listening_to, com.ixlerel.dev6308.app609973.Branding.getBrandName(this, brandNameId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, invite);
				startActivity(intent);
				result = true;
				break;
			}
			// Saves the list position, then asks the manager to rebuild the playlist from the
			// track arrays. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
			// arrives.
			case com.ixlerel.dev6308.app609973.R.id.refresh: {
				saveListState();
				expandPlaylist();

				playbackEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case com.ixlerel.dev6308.app609973.R.id.goto_current_track: {
				Toast.makeText(this, com.ixlerel.dev6308.app609973.R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case com.ixlerel.dev6308.app609973.R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			default: {
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.ixlerel.dev6308.app609973.R.array.activity_000_classes);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being kept across a configuration change. onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// List state is written on every pause, so a later restoreScrollPosition returns to the
		// same row.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
	 * private preferences. It also stores the playlist's player state name and current index.
	 * restoreScrollPosition reads listIndex back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			SharedPreferences prefs;
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or to the top when none was stored. refreshList calls it each
	 * time the adapter gets a playlist.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs;
		prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is written and a restore uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Uses the stored preference first, then this playlist's mode, then the service's, then OFF.
	 * Because getSavedRepeatMode defaults to OFF when the key is missing, the later fallbacks are
	 * reached only when no preferences object comes back. getShuffleMode below follows the same
	 * order, with SEQUENTIAL as its default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode constant makes valueOf throw, so only names
			// written by setRepeatMode belong under this key.
			result = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return result;
	}

	/**
	 * One file holds the shuffle and repeat modes. It is separate from the per-activity
	 * preferences that saveListState uses for the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.ixlerel.dev6308.app609973.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in currentPlaylist, then restores
	 * the scroll position. Pending auto-play plays only if the service is preparing, or is paused
	 * on a different playlist. Example: autoPlayTrack 3 with the service paused on another list
	 * calls playTrack(3). With the service playing or stopped, nothing is played. Either way the
	 * request is cleared.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, com.ixlerel.dev6308.app609973.R.layout.audio_list_row_audioplayer_1582461170_7b7a5b76e5));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreScrollPosition();
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = currentPlaylist.isSameAs(servicePlaylist);

				boolean autoPlay = false;
				if (audioService.isPreparing()) {
					autoPlay = true;
				} else {
					if (audioService.isPaused()) {
						autoPlay = !samePlaylist;
					}
				}

				if (autoPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else {
				if (pendingAutoPlay) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = currentPlaylist.isSameAs(servicePlaylist);

					boolean autoPlay = false;
					if (audioService.isPreparing()) {
						autoPlay = true;
					} else {
						if (audioService.isPaused()) {
							autoPlay = !samePlaylist;
						}
					}

					if (autoPlay) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
	}

	/**
	 * Moves the playlist's index, then looks up the item through the adapter. Only when both an
	 * item and a service exist does it send PLAY with the position. Clearing titleView makes
	 * refreshPlayerState fetch the now-playing text again. If the service is not bound yet, the
	 * same intent is used to bind, and the connect callback refreshes the controls.
	 */
	private void playTrack(int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setResumeRequested(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev6308.app609973.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerState();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopProgress();
	}

	/**
	 * The playlist reaches the manager through its static loaded-playlist slot, not through the
	 * intent, so setLoadedPlaylist must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.action.SAVE", null, this, Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME", "Audioplayer_1582461170_7b7a5b76e5_playlist.json");
		Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			com.ixlerel.dev6308.app609973.AdManager.reset();
			PlaylistStatus status = Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.ixlerel.dev6308.app609973.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev6308.app609973.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlerel.dev6308.app609973.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlerel.dev6308.app609973.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlerel.dev6308.app609973.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlerel.dev6308.app609973.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlerel.dev6308.app609973.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		refreshPlayerState();
	}

	/**
	 * True only when a service is bound, a playlist exists, and the service's playlist matches it.
	 * Most controls use this to decide whether the service is playing what is on screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A missing telephony manager counts as having cellular. Only a reported PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasCellular() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only with the cache service bound, a non-empty name, and a file present at the path the
	 * cache service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Lines up a newly loaded playlist with what the service is playing. A service list that
	 * matches neither currentPlaylist nor the new list leaves everything unchanged. A service list
	 * matching only the new one has its playing item located in the new list, first by item and
	 * then by uri. The new list then takes the service's play state and is handed to the service.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCompareCache();
				if (!servicePlaylist.isSameAs((Object) currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item actually
					// playing. Example: the service index is 2, but its current item sits at
					// position 5 in the new list, so indexOf finds 5. -1 from both searches leaves
					// the list's index as it was.
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = playlist.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (playlist.isValidIndex(serviceIndex)) {
						playlist.setCurrentIndex(serviceIndex);
					}
				}
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Looks up the seek bar again each time. When the service is playing this playlist with a
	 * track loaded, it sets the bar's max to the duration, sets the position and both time labels,
	 * and starts the one-second updater if playing. In every other case it resets the bar, times,
	 * buttons and title to their idle values and stops blinking.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar)findViewById(com.ixlerel.dev6308.app609973.R.id.seekbar);
		if (seekBar != null) {

			boolean playing = isPlayingCurrentPlaylist();

			if (audioService != null && playing) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view is held, no
					// status is set, or the status shows no_track, so an error or restored title
					// is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(com.ixlerel.dev6308.app609973.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					// A position of -1 means the service has none yet, so the bar and label show 0
					// and 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);

					int duration = audioService.getDuration();
					String durationText;
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					} else {
						durationText = "0:00";
					}
					setTotalTime(durationText);

					if (audioService.isPlaying()) {
						// The updater reposts itself every second while the service reports
						// playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist.
						// The label still follows the drag.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.ixlerel.dev6308.app609973.R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False for a null uri or for the uri whose last lookup gave empty stream info.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Both ways out of dialog 2 clear showingTrackInfo, so onPrepareDialog and onSaveInstanceState
	 * stop treating it as open.
	 */
	private Dialog.OnCancelListener onTrackInfoDialogCancelListener = new Dialog.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			showingTrackInfo = false;
		}
	};
	private DialogInterface.OnClickListener onTrackInfoDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			showingTrackInfo = false;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.ixlerel.dev6308.app609973.R.layout.audio_track_info, null);

				d = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(com.ixlerel.dev6308.app609973.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, onTrackInfoDialogClickListener)
						.setOnCancelListener(onTrackInfoDialogCancelListener)
						.create();
				break;
			}
			case 3: {
				ProgressDialog gettingInfoDialog;
				gettingInfoDialog = new ProgressDialog(this);
				d = gettingInfoDialog;
				gettingInfoDialog.setMessage(getString(com.ixlerel.dev6308.app609973.R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				d = super.onCreateDialog(id);
				break;
			}
		}
		return d;
	}

	/**
	 * Values shown in dialog 2. showTrackInfo sets them and the instance state keeps them. A null
	 * or empty value hides the matching heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Fills the dialog only while showingTrackInfo is set. Each section becomes
				// visible with its text, or is hidden entirely when its value is empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.title_text);
					if (titleText != null) {
						String s;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							s = trackInfoTitle;
						} else {
							s = getString(com.ixlerel.dev6308.app609973.R.string.track_has_no_title);
						}
						titleText.setText(s);
					}

					View artistHeading = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.album_heading);
					View albumLine = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.year_heading);
					View yearLine = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.ixlerel.dev6308.app609973.R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after this pass, once the new
								// description can be laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}

				}
				break;
			}
			// Starts a lookup that fits the item. A live stream fetches stream info by uri, unless
			// that uri last came back empty. An asset opens a file descriptor under the playlist
			// folder. Anything else is fetched remotely. Each path ends in showTrackInfo, or in a
			// toast and removal of the dialog.
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							TaskResultHandler taskHandler = new TaskResultHandler() {
								@Override
								public void onTaskResult(StreamInfo result) {
									// The empty info stands for a page that is no status page; its uri is not fetched again.
									if (result == StreamInfo.empty()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, result);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(taskHandler);
							infoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						TaskResultHandler taskHandler = new TaskResultHandler() {
							@Override
							public void onTaskResult(StreamInfo result) {
								showTrackInfo(item, result);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(taskHandler);
							infoTask = assetTask;
							try {
								String assetName = item.uri;
								String assetFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
								// The playlist folder is put in front of the asset name. Example:
								// folder music and uri a.mp3 give music/a.mp3. An empty or missing
								// folder leaves the uri as it is.
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetName = assetFolder + "/" + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								assetTask.execute(afd);
							} catch (IOException ioe) {
								ioe.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText
													(
															Audioplayer_1582461170_7b7a5b76e5.this,
															com.ixlerel.dev6308.app609973.R.string.get_track_info_error_loading_file,
															Toast.LENGTH_LONG
													).show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(taskHandler);
							infoTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				} else {
					// With no item to look up, the dialog removal and the toast are posted, so
					// they run after onPrepareDialog returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText
										(
												Audioplayer_1582461170_7b7a5b76e5.this,
												com.ixlerel.dev6308.app609973.R.string.get_track_info_missing_item,
												Toast.LENGTH_LONG
										).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the lookup state at once. Then, on the handler's thread, it closes the progress
	 * dialog, fills the trackInfo fields and opens dialog 2. A real stream result adds lines for
	 * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
	 * always blanked, and the description comes from the item.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		pendingItem = null;
		infoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					String details = "";
					// Stream details are shown only for a real result. The title gets the stream
					// song title appended, with a blank line between them.
					if (result != null && result != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
						details =
								getString(result.online != 0 ? com.ixlerel.dev6308.app609973.R.string.metadata_status_online : com.ixlerel.dev6308.app609973.R.string.metadata_status_offline) + newLine
										+ getString(com.ixlerel.dev6308.app609973.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
										+ getString(com.ixlerel.dev6308.app609973.R.string.metadata_peak_listeners, result.peakListeners) + newLine
										+ getString(com.ixlerel.dev6308.app609973.R.string.metadata_max_listeners, result.maxListeners) + newLine
										+ getString(com.ixlerel.dev6308.app609973.R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = details;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info always opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Does nothing unless both the timer and the time view exist. Otherwise it stops the timer and
	 * leaves the time visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows pause instead of play only when playing is true and the service holds this playlist.
	 * Exactly one of the two buttons is visible at a time.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean show = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.ixlerel.dev6308.app609973.R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.ixlerel.dev6308.app609973.R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current image and tints it with activeColor. SEQUENTIAL and any other mode
	 * set the plain shuffle icon with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(com.ixlerel.dev6308.app609973.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(com.ixlerel.dev6308.app609973.R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(com.ixlerel.dev6308.app609973.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
	 * active tint, and ALL_TRACKS the plain icon with the active tint. The colorPrimary filter set
	 * for ALL_TRACKS is replaced by the final SRC_IN filter, so activeColor is what shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView)findViewById(com.ixlerel.dev6308.app609973.R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(com.ixlerel.dev6308.app609973.R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(com.ixlerel.dev6308.app609973.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(com.ixlerel.dev6308.app609973.R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ScreenUtils.getThemeColor(this, com.ixlerel.dev6308.app609973.R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(com.ixlerel.dev6308.app609973.R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23 (M) no grant is needed. From then on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingTrack != -1) {
						setSoundWithPermission(pendingRequest, pendingTrack);
					}
				} else {
					pendingRequest = -1;
					pendingTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Storage permission is checked next. The sound type is used as the permission request code,
	 * so onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone, notification and alarm
	 * types.
	 */
	private void setSoundWithPermission(int type, int track) {
		pendingRequest = type;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform advises a rationale, the request happens only after the user
			// confirms it. Cancel or negative clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingTrack = -1;
					}
				};
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingRequest still holds the sound type here, so the request
								// code is 1, 2 or 3, as onRequestPermissionsResult expects.
								ActivityCompat.requestPermissions(Audioplayer_1582461170_7b7a5b76e5.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
								break;
							}
							default: {
								pendingRequest = -1;
								pendingTrack = -1;
								break;
							}
						}
					}
				};
				showConfirmDialog
						(
								getString(com.ixlerel.dev6308.app609973.R.string.file_save_permission_request),
								clickListener,
								cancelListener
						);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
				case 1: {
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					// Menu type 3 (alarm) becomes RingtoneManager.TYPE_ALARM, matching getTypeName.
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// After a direct set, the request is done and both pending values are cleared.
			pendingRequest = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Stores the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package with request code 50. Any other choice, or cancelling, clears the request.
	 */
	private void requestWriteSettings(int type, int track) {
		pendingRequest = type;
		pendingTrack = track;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingTrack = -1;
			}
		};
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev6308.app609973"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingRequest = -1;
						pendingTrack = -1;
						break;
					}
				}
			}
		};
		showConfirmDialog
				(
						getString(com.ixlerel.dev6308.app609973.R.string.write_settings_permission_request),
						clickListener,
						cancelListener
				);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequest = -1;
		pendingTrack = -1;
	}

	/**
	 * Refuses with a toast when storage is not mounted, there is no playlist, the position is
	 * invalid, the item is a live stream, or a ringtone is asked for without telephony. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the sound type, and its result
	 * actions reach SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (currentPlaylist == null) {
				Toast.makeText(this, com.ixlerel.dev6308.app609973.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
				if (item == null) {
					Toast.makeText(this, com.ixlerel.dev6308.app609973.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(com.ixlerel.dev6308.app609973.R.string.unable_to_set_live_stream, getTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasCellular() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, com.ixlerel.dev6308.app609973.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		} else {
			Toast.makeText(this, getString(com.ixlerel.dev6308.app609973.R.string.unable_to_set_no_external_storage, getTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by its which argument. A back press or
	 * other cancel goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int accentColor) {
		if (titleColor != Color.WHITE) {
			toolbarColor = titleColor;
			View controlsView = findViewById(com.ixlerel.dev6308.app609973.R.id.music_controls);
			if (controlsView != null) {
				LinearLayout controlsLayout = (LinearLayout)controlsView;
				if (controlsLayout != null) {
					controlsLayout.setBackgroundColor(toolbarColor);
				}
			}
		}
		applyToolbarColor(accentColor);
	}

	/**
	 * White means "use the theme". activeColor then comes from the toolbar theme's primary text colour,
	 * and inactiveColor from its secondary text colour, falling back to activeColor. Play, pause, prev,
	 * next and the times use activeColor. Shuffle and repeat start as inactive.
	 */
	private void applyToolbarColor(int color) {
		if (color == Color.WHITE) {
			int theme = ScreenUtils.getResourceIdAttr(this, com.ixlerel.dev6308.app609973.R.attr.toolbar_theme);
			if (theme != 0) {
				Context themeContext = ScreenUtils.createThemeContext(this, theme);
				activeColor = ScreenUtils.getPrimaryTextColor(themeContext);
			}
		} else {
			activeColor = color;
		}
		// With no toolbar theme, the inactive tint stays equal to the active one, so the
		// indicators do not look dimmed.
		inactiveColor = activeColor;
		int theme = ScreenUtils.getResourceIdAttr(this, com.ixlerel.dev6308.app609973.R.attr.toolbar_theme);
		if (theme != 0) {
			Context themeContext = ScreenUtils.createThemeContext(this, theme);
			inactiveColor = ScreenUtils.getSecondaryTextColor(themeContext, activeColor);
		}

		ImageView playView = (ImageView)findViewById(com.ixlerel.dev6308.app609973.R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(com.ixlerel.dev6308.app609973.R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(com.ixlerel.dev6308.app609973.R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(com.ixlerel.dev6308.app609973.R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView)findViewById(com.ixlerel.dev6308.app609973.R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(com.ixlerel.dev6308.app609973.R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(com.ixlerel.dev6308.app609973.R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(com.ixlerel.dev6308.app609973.R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(com.ixlerel.dev6308.app609973.R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Expands the refresh item's action view. Before the menu exists, it remembers the request so
	 * onCreateOptionsMenu can start it.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh item's action view if it exists and always drops any remembered
	 * request.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Puts a playlist built without tracks, carrying only name, source, modes and owner, into the
	 * manager's static slot. It then sends EXPAND with the four track array ids and the save file,
	 * asking for a save afterwards. The expanded list comes back as PLAYLIST_EXPANDED, which also
	 * stops the progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audioplayer_1582461170_7b7a5b76e5/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist playlist = builder.build();
		Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.setLoadedPlaylist(playlist);
		intent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILES_RES_ID", com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_files);
		intent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.TITLES_RES_ID", com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_titles);
		intent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_descriptions);
		intent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ixlerel.dev6308.app609973.R.array.Audioplayer_1582461170_7b7a5b76e5_track_types);
		intent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME", "Audioplayer_1582461170_7b7a5b76e5_playlist.json");
		intent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	/**
	 * Copies the service position to the seek bar and label. It reposts every second while the
	 * service reports playing, and stops once playback stops or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Records the text in statusText even when no title view exists yet. The view is looked up
	 * lazily and kept. setCurrentTime and setTotalTime below cache their views the same way.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(com.ixlerel.dev6308.app609973.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.ixlerel.dev6308.app609973.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.ixlerel.dev6308.app609973.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(com.ixlerel.dev6308.app609973.R.id.contentAdLayout);
		com.ixlerel.dev6308.app609973.AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * Background pass that matches the cache service's record for each playlist track against the
	 * files on storage and against what the service is playing. It returns whether any record
	 * changed, so onPostExecute redraws the list only when needed. The loop checks isCancelled on
	 * every track, so onStop's cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute. doInBackground reads it without a null check.
		 */
		Audioplayer_1582461170_7b7a5b76e5 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				// Storage readiness decides whether cached files can count as present. Being
				// online decides whether queued downloads are restarted.
				boolean allowCache = ConnectivityChecker.isStorageReady();
				boolean allowDownload = ConnectivityChecker.isOnline();

				if (activity.audioService != null) {
					boolean isPlaying = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, an empty item stands in as
						// current, so no track in this list matches it.
						currentItem = AudioItem.empty();
					}
					int size = activity.currentPlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// An available record whose file is gone, or whose storage is not
								// ready, is marked not stored. A DOWNLOADED record that is not
								// marked available becomes NONE if its file is missing, and stored
								// if the file is there.
								if (cacheItem.available) {
									if (!allowCache || !activity.isCachedFileAvailable(cacheItem.localFile)) {
										activity.audioCacheService.setItemStored(itemUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (!allowCache || !activity.isCachedFileAvailable(cacheItem.localFile)) {
											activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService.setItemStored(itemUri, true);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart when online, but only for downloadable
								// tracks that are not live streams. A PLAYING or STREAMING mark on
								// any track other than the current one becomes STOPPED.
								if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(isPlaying && isCurrent)) {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused.
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(itemUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound player service, only the file checks run. Play-state marks
					// and queued downloads are left alone.
					int size = activity.currentPlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.available) {
									if (!allowCache || !activity.isCachedFileAvailable(cacheItem.localFile)) {
										activity.audioCacheService.setItemStored(itemUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (!allowCache || !activity.isCachedFileAvailable(cacheItem.localFile)) {
											activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService.setItemStored(itemUri, true);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED drives
	 * the buttons, blinking, seek bar and list. POSITION_CHANGED moves the seek bar.
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ixlerel.dev6308.app609973.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw, so the service must send a
				// PlayState constant name.
				AudioService.PlayState playState = AudioService.PlayState.valueOf(stateName);
				switch (playState) {
					case Playing:
						refreshPlayerState();
						updatePlayButtons(true);
						stopBlinking();
						break;
					// Pausing hides pause, shows play, and starts the blinking time. Playing and
					// Preparing stop the blinking again.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(com.ixlerel.dev6308.app609973.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();

						// On stop, a real title is blanked, while a no_track title is left as it
						// is.
						boolean hasTitle = statusText != null && !statusText.equals(getString(com.ixlerel.dev6308.app609973.R.string.no_track));
						if (hasTitle) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					default:
						break;
				}

				// The list redraws after every state change, so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev6308.app609973.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlerel.dev6308.app609973.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else {
				if ("com.ixlerel.dev6308.app609973.broadcast.TRACK_CHANGED".equals(action)) {
				} else {
					if ("com.ixlerel.dev6308.app609973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String nowPlaying = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.NOW_PLAYING_TEXT");
						// Empty text shows no_track. When the service is stopped and a real title
						// is on screen, new text is replaced by an empty title.
						if (nowPlaying == null || nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.no_track);
						} else {
							if (audioService != null) {
								if (audioService.getState() == AudioService.PlayState.Stopped) {
									boolean hasTitle = statusText != null && !statusText.equals(getString(com.ixlerel.dev6308.app609973.R.string.no_track));
									if (hasTitle) {
										nowPlaying = "";
									}
								}
							}
						}
						setTrackTitle(nowPlaying);
					} else {
						if ("com.ixlerel.dev6308.app609973.broadcast.ERROR".equals(action)) {
							String errorMessage = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.ERROR_MESSAGE");
							if (errorMessage != null) {
								setTrackTitle(errorMessage);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Any of the cache actions registered in onStart simply redraws the list, whose rows read
	 * cache state themselves.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Takes the manager's results. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
	 * starts an expansion, SAVED is ignored, and an ERROR with ERROR_EXPANDING stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoPlay is worked out before currentPlaylist is replaced, so it compares the
				// service's list with the playlist shown before the load.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the current modes from getRepeatMode and
					// getShuffleMode, which prefer the stored preferences over what the file held.
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					refreshPlayerState();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlayState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file means the playlist is rebuilt from the track arrays.
				expandPlaylist();
			} else if ("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same adoption as for LOADED, without saving here, because the expansion was
				// sent with SAVE_AFTER_EXPANDING.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1582461170_7b7a5b76e5_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoPlay) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				stopProgress();
			} else if (!"com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5.PlaylistManager.broadcast.ERROR".equals(action)) {
					PlaylistStatus playlistStatus;
					String statusName = intent.getStringExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						// valueOf throws for a name that is not a PlaylistStatus constant.
						// Statuses other than ERROR_EXPANDING cause no change.
						playlistStatus = PlaylistStatus.valueOf(statusName);
						switch (playlistStatus) {
							case ERROR_EXPANDING:
								stopProgress();
								break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("com.ixlerel.dev6308.app609973.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * The running track info lookup. It is set when a lookup starts, cleared when its result is
	 * shown or the progress dialog is cancelled, and cancelled in onDestroy.
	 */
	InfoTask infoTask;
}
