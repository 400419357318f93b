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
import android.support.v7.app.AlertDialog;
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
 * Registers itself as the click listener for the transport buttons and as both row listeners of
 * PlaylistAdapter, so taps on a row arrive in onItemClick and long presses build their menu in
 * onCreateItemMenu.
 */
public class Audioplayer_1582461180_da24dd549a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Content view of the info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
     * its text views and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState stores it,
     * onCreate restores it, onPrepareDialog reapplies it after setting the description, and
     * resetTrackInfoScroll sets it to zero for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are what the info dialog shows; setTrackInfo writes them, they
     * survive recreation through the saved bundle, and onPrepareDialog hides every section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable so that after recreation onCreate knows a fetch was underway, and it is cleared
     * when showTrackInfo runs, when the fetch is cancelled or when opening an asset fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo drops the reference once a result arrives.
     */
    InfoTask infoTask;
    /**
     * URI of the last live stream whose fetch produced StreamInfo.empty(); onPrepareDialog does
     * not fetch that URI again and shows empty stream info at once. Declared volatile so a write
     * from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; the OK button and cancel clear it, it is
     * saved across recreation, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    private int toolbarColor;
    /**
     * -1 means the brand name id has not been looked up yet; onCreate fills it once and sharing
     * uses it for the fallback text.
     */
    int brandNameId = -1;
    /**
     * True when the track resources describe a playlist that PlaylistManager has to expand. It
     * selects the load path in onCreate, enables the reload in onRestart and the save in onStop,
     * and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are ready;
     * onCreate sets it to false, so in this activity only an explicit AutoPlayTrack index starts
     * playback on its own.
     */
    private boolean autoPlayFirst;
    private boolean retaining;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * One Toast is reused by showToast, so repeated mode changes replace the visible text instead
     * of queueing more toasts.
     */
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. Receivers and refreshPlaybackUi compare it with the
     * no_track string to decide whether a new title may replace it, and it is saved and restored
     * with the instance state.
     */
    private String statusText;
    private int tintColor = -536870913;
    private int inactiveTint = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound is set when the connection callback runs; serviceBinding marks a bind that has
     * been requested but not yet confirmed, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu entries are added and which of them act when chosen; all
     * of them start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink timer tick to alternate the visibility of the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Null until onCreateOptionsMenu runs, and also null when the menu has no refresh item; the
     * refresh animation methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    /**
     * A Handler made with no looper argument is bound to the thread that constructs the activity,
     * the main thread, so runnables posted to it may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the start intent's AutoPlayTrack extra, or -1 for none. Whichever runs
     * first, the service connection callback or refreshPlaylistView with a connected service,
     * plays it and resets it to -1 so it plays once.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; callers guard on null rather than
     * on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private TrackInfoCacheTask cacheTask;

    /**
     * Values 1, 2 and 3 stand for ringtone, notification and alarm, as requestSetSound maps them,
     * and -1 means nothing pending. The same value is passed as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track waiting for a permission before it becomes a sound; -1 when
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * The playlist this activity shows. It is replaced whole when PlaylistManager delivers a
     * loaded or expanded playlist, and may become the same instance the service holds after
     * onServiceConnected.
     */
    private Playlist currentPlaylist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toggles the current-time label while playback is paused; started and stopped by
     * startBlinking and stopBlinking.
     */
    private BlinkTimer blinkTimer;

    /**
     * Connection to AudioService. Besides storing the service, it reconciles the activity's
     * playlist with the service's and starts any pending auto-play, since neither can happen
     * before a service reference exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is the in-process LocalBinder, so the service object is taken straight
            // from its reference instead of through IPC.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audioplayer_1582461180_da24dd549a.this.serviceBound = true;
            // Redraws seek bar, times and title now that the service can be queried; before this
            // refreshPlaybackUi shows the no-track state.
            Audioplayer_1582461180_da24dd549a.this.refreshPlaybackUi();

            if (Audioplayer_1582461180_da24dd549a.this.audioService != null) {
                // A paused session of this same playlist resumes the blinking time label straight
                // after the connection is made.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayState.Paused) {
                    startBlinking();
                }
            }

            // If the service already plays a non-empty playlist that matches ours, the activity
            // adopts the service's instance so current index and shuffle order agree with what is
            // playing; otherwise the service is handed our playlist.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Before the service receives a command from here, the start position goes
                        // back to zero and resuming is switched off.
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);

                        // The adapter is pointed at the service's instance as well, so rows
                        // highlight the track the service is actually on.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Initialize the service playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                }

                // An explicit track index wins over autoPlayFirst; both are reset after use so a
                // later reconnection does not restart playback.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (Audioplayer_1582461180_da24dd549a.this.autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Shuffle and repeat indicators can only reflect the service's modes once it is
            // connected, hence the update after everything else.
            updateAllModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audioplayer_1582461180_da24dd549a.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each connect starts a fresh TrackInfoCacheTask, so the row
     * states are reconciled on every start of the activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audioplayer_1582461180_da24dd549a.this.cacheServiceBound = true;
            // Both cache file names are configured before the sync task is created, so the task
            // reads items from the service after this set-up.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audioplayer_1582461180_da24dd549a_cache.dat");
            // The sync pass starts once the cache is connected.
            cacheTask = new TrackInfoCacheTask();
            // The task reaches the activity through this field instead of as an inner-class outer
            // reference, and doInBackground dereferences it, so it must be set before execute.
            cacheTask.activity = Audioplayer_1582461180_da24dd549a.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and cacheApi are reset; audioCacheService keeps its reference.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Posted with a one-second delay; updateSeekBar reposts it while the service is playing,
     * giving a once-per-second position update.
     */
    private Runnable progressRunnable;

    {
        // Each tick flips the label: starting with blinkVisible false, the first tick hides the
        // label and sets the flag true, the second shows it again, and so on. Without a resolved
        // currentTimeView the tick does nothing.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Built in the initializer so the same Runnable instance is posted each time;
        // updateSeekBar then reposts it.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                updateSeekBar();
            }
        };
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * primaryColor of -1 means no toolbar swatch, and the media controls keep their background;
     * the text color is applied to the controls in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        // The toolbar color is copied to the media control bar so both read as one strip.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            final LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }

        // Passing -1 here makes applyAccentColor fall back to the toolbar theme's primary text
        // color.
        applyAccentColor(primaryTextColor);
    }

    /**
     * Handles the audio service's local broadcasts for state, position, now-playing text and
     * errors; registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When the service is playing some other playlist, none of these broadcasts are
            // applied, so this screen does not show another screen's track.
            if (!Audioplayer_1582461180_da24dd549a.this.isPlayingCurrentPlaylist())
                return;

            if ("com.ixlerel.dev6308.app609973.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);
                // PlayState.valueOf throws NullPointerException if the STATE extra is missing and
                // IllegalArgumentException if it names no constant.
                switch (AudioService.PlayState.valueOf(state)) {
                    // Preparing: title from the service, pause button shown, blinking stopped and
                    // progress reset to 0:00 before the new track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped: progress and time reset and the play button shown; the title is
                    // cleared unless it already reads no_track, which is left as is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing: refreshPlaybackUi reloads duration, position and title and restarts
                    // the once-per-second seek bar updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button returns and the time label starts blinking until the
                    // next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows draw play state from the service, so every state change redraws the whole
                // list.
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
            } else if ("com.ixlerel.dev6308.app609973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While stopped, any other text is
                // replaced by an empty string unless the title already shows no_track; for example
                // a late text sent after Stopped leaves the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlerel.dev6308.app609973.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev6308.app609973.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is registered but produces no
                // change here. The error message replaces the title when present.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Any cache broadcast, from download progress to deletion, just redraws all rows, since rows
     * read their cache state from the service.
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
     * Background pass that brings cache item states in line with files on disk and, when the audio
     * service is bound, with what it is playing. doInBackground returns a Boolean saying whether
     * any state changed, and onPostExecute redraws the list only then.
     */
    final class TrackInfoCacheTask extends AsyncTask {
        Audioplayer_1582461180_da24dd549a activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true by every branch that changes a cache item, so a pass with nothing to do
            // skips the redraw.
            boolean result = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // Storage readiness and network state are read once per pass, not per item.
                boolean cacheAvailable = ConnectivityChecker.isStorageReady();
                boolean downloadAvailable = ConnectivityChecker.isOnline();
                // With the audio service bound, the pass also starts queued downloads and writes
                // playback states; without it, only file presence is reconciled.
                if (activity.audioService != null) {
                    boolean isCurrent = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty();
                    // isCurrentItem is only read together with isCurrent, so no row is then
                    // treated as the current track.
                    final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop also checks isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int i = 0, iEnd = activity.currentPlaylist.size(); (i < iEnd) && (!isCancelled()); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items the cache service does not know skip straight to the
                            // playback-state step below.
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // An item marked available whose file is gone, or whose storage is
                                // not ready, is marked not stored.
                                if (cacheItem.available) {
                                    if (!(cacheAvailable && activity.isFileCached(cacheItem.localFile))) {
                                        activity.audioCacheService.setItemStored(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isFileCached(cacheItem.localFile)) {
                                        activity.audioCacheService.setItemStored(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Queued items start downloading when the device is online, unless
                                // the track cannot be downloaded or is a live stream. A PLAYING or
                                // STREAMING mark on any row that is not the service's current item
                                // of this playlist becomes STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAvailable &&
                                        state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isCurrentItem)) {

                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // For the item the service is on in this playlist, the row gets
                            // STREAMING or PLAYING while playing and PAUSED while paused; this
                            // runs even for items the cache service does not hold.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    // The current item is actually playing.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is checked: available items
                    // whose file exists and non-DOWNLOADED items are skipped with continue, and
                    // every other known item counts as a change.
                    for (int i = 0, iEnd = activity.currentPlaylist.size(); (i < iEnd) && (!isCancelled()); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.available) {
                                    if (cacheAvailable && activity.isFileCached(cacheItem.localFile)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStored(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isFileCached(cacheItem.localFile)) {
                                        activity.audioCacheService.setItemStored(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean, so onPostExecute receives a non-null value.
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a pass that was not cancelled and changed at least one
         * item.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both readers prefer the values saved in preferences, so the indicators show the user's last
     * choice even before a playlist exists.
     */
    private void updateAllModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and unknown modes restore the shuffle icon with the inactive tint; SHUFFLE keeps
     * the current icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint, ONE_TRACK switches
     * to the repeat-one icon, and ALL_TRACKS shows the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter call replaces the first, so the icon ends tinted with
                // tintColor, like ONE_TRACK.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ScreenUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the choice and shows the toast text if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // The service's playlist may be the same instance as currentPlaylist or a separate copy,
        // so it is updated on its own.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when it does not already share its order
                // with currentPlaylist, so a shared instance is not shuffled twice and both keep
                // one order.
                if ((currentPlaylist == null) || (!servicePlaylist.sharesOrderWith(currentPlaylist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE as the enum name, the form getSavedShuffleMode parses with
        // valueOf; commit writes synchronously.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a confirmation
        // text.
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Same pattern as setShuffleMode: service, playlist, indicator, stored preference under
     * REPEAT_MODE, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * A preferences file named after the audio activity, separate from the file getPreferences
     * uses in saveListPosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev6308.app609973.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; valueOf throws if the stored string is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * The stored mode takes priority; the playlist, the service and SEQUENTIAL are consulted only
     * if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Same order as getShuffleMode: stored REPEAT_MODE first, then playlist, service, and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Both buttons share one listener, which decides by the which argument; the cancel listener
     * covers the back key and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pending type and track are stored first, since the permission answer arrives later in a
     * callback that needs to know which track and sound type it belongs to.
     */
    private void requestSetSound(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Storage write permission is required before any sound is set; once granted, the sound is
        // set straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, the request is only made after the user
            // accepts the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending ringtone type (1, 2 or
                                        // 3), which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audioplayer_1582461180_da24dd549a.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audioplayer_1582461180_da24dd549a.this.pendingRingtoneType);
                                        break;
                                    // Declining clears both pending values, so no late callback
                                    // sets a sound.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audioplayer_1582461180_da24dd549a.this.clearPendingRingtoneType();
                                        Audioplayer_1582461180_da24dd549a.this.clearPendingTrackIndex();
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1582461180_da24dd549a.this.clearPendingRingtoneType();
                                Audioplayer_1582461180_da24dd549a.this.clearPendingTrackIndex();
                            }
                        });
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {

            // Permission has already been granted
            switch (ringtoneType) {
                // Maps the internal type to the RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION, 3 to TYPE_ALARM; other values set nothing.
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Once the sound request has been handed on, the pending pair is cleared.
            clearPendingRingtoneType();
            clearPendingTrackIndex();
        }

    }

    private void clearPendingRingtoneType() {
        pendingRingtoneType = -1;
    }

    private void clearPendingTrackIndex() {
        pendingTrackIndex = -1;
    }

    /**
     * From API 23 the app needs the system write-settings grant to change sounds; earlier versions
     * need no grant here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Keeps the pending pair across the trip to the system settings screen; onActivityResult
     * resumes with requestSetSound when the grant is present.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings page for this app's package; request
                                // code 50 is the one onActivityResult checks.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev6308.app609973"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audioplayer_1582461180_da24dd549a.this.clearPendingRingtoneType();
                                Audioplayer_1582461180_da24dd549a.this.clearPendingTrackIndex();
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1582461180_da24dd549a.this.clearPendingRingtoneType();
                        Audioplayer_1582461180_da24dd549a.this.clearPendingTrackIndex();
                    }
                });
    }

    /**
     * Asks PlaylistManager to load the saved playlist JSON, accepting it only if it is no older
     * than maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent loadIntent = new Intent("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1582461180_da24dd549a_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582461180_da24dd549a_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name; the playlist itself goes through PlaylistManager's
     * static shared slot, so it must be placed there before the service starts.
     */
    private void savePlaylistToFile() {
        final Intent saveIntent = new Intent("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1582461180_da24dd549a_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582461180_da24dd549a_playlist.json");
        Audioplayer_1582461180_da24dd549a_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist carrying name, modes and owner as a template, shares it with
     * PlaylistManager and asks it to fill it from the four track arrays. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1582461180_da24dd549a_PlaylistManager.class);
        // The current shuffle and repeat modes are set on the template so the expanded playlist
        // keeps the user's modes.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1582461180_da24dd549a/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1582461180_da24dd549a_PlaylistManager.setSharedPlaylist(builder.build());
        // Resource ids rather than contents are sent, and the service reads the arrays itself.
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1582461180_da24dd549a_track_files);
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1582461180_da24dd549a_track_titles);
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1582461180_da24dd549a_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1582461180_da24dd549a_track_types);
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582461180_da24dd549a_playlist.json");
        // The manager also writes the expanded playlist to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Spins the refresh item, or defers the spin until the menu exists; the receiver stops it
        // when expansion ends.
        startRefreshAnimation();
    }

    // Hands the loaded playlist to the service, keeping the current track if both describe the same playlist.
    private void mergePlaylist(Playlist playlist) {
        // Nothing happens without a service or a playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, the loaded one is handed over directly.
            if (servicePlaylist != null) {
                Playlist.clearCompareCache();
                // If the service plays a playlist that matches neither currentPlaylist nor the
                // loaded one, the method returns and the service keeps its own. When it matches
                // currentPlaylist, the index step is skipped.
                if (!servicePlaylist.isSameAs((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the current item is looked up in the loaded playlist, first
                    // as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, service index 4 with its current item now at position 2 in the
                    // loaded list: indexOf returns 2 and the loaded playlist's current index
                    // becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows of the new instance show the same play or
                // pause state.
                playlist.playerState = audioService.getState();
            }
            // The service switches to the loaded playlist and will start a new track from position
            // zero.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to PlaylistManager broadcasts: adopts loaded or expanded playlists, falls back to
     * expansion when nothing could be loaded, and stops the refresh animation when expansion ends
     * or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it asks whether the service was
                // playing the old version of this playlist, or nothing.
                final boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(currentPlaylist)));
                // The modes are read before the swap; with stored preferences they win over
                // whatever the loaded file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1582461180_da24dd549a_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded instance replaces the activity's playlist and takes on the user's
                    // modes.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Merge first so the current index matches the service, then redraw, then
                    // write the playlist back to the JSON file.
                    mergePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateAllModes();
                    savePlaylistToFile();
                    // When the service was on this playlist or had none, it is switched to the new
                    // instance explicitly.
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (Audioplayer_1582461180_da24dd549a.this.audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: the playlist is built again from resources through
                // expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the save step, because
                // SAVE_AFTER_EXPANDING already asked the manager to write the file.
                final boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1582461180_da24dd549a_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateAllModes();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no playlist arrived, so a spinner does not stay
                // on.
                stopRefreshAnimation();
            } else if (!"com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR carrying ERROR_EXPANDING changes anything here; other statuses are
                // ignored, and valueOf throws on an unknown status name.
                String statusString = intent.getStringExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev6308.app609973.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The info fetch is cancelled with interruption and the service reference dropped; the binding
     * itself was released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        // Cleared last before super, so no code in this activity reaches the service after
        // destruction.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and the list, restores dialog and menu state, then chooses how to obtain
     * the playlist: a PlaylistManager load for expandable resources, a direct build otherwise, or
     * nothing new while the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1582461180_da24dd549a_activity_title);
        // The control bar comes from a stub; NO_ID keeps the inflated layout's own root id instead
        // of giving it the stub's id.
        final ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.music_controls);
            mediaControlsStub.setInflatedId(View.NO_ID);
            if (mediaControlsStub.inflate() == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and kept; updatePlayPauseButtons uses the same fields and
        // looks them up again only if they are null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The list view is dereferenced without a null check, here and in the receivers, so the
        // layout must contain the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The brand name id is looked up only once per instance.
        if (brandNameId == -1) {
            brandNameId = Branding.getBrandNameId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if the info dialog was showing or a fetch was running,
        // and later selects the unlimited load age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState, otherwise the last bad
            // stream URI is lost across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was up; its onPrepareDialog starts the
            // fetch again after recreation.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restored before onCreateOptionsMenu runs, so the rebuilt menu keeps its refresh item
            // and any running animation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no auto-play was asked for.
            pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so only an explicit AutoPlayTrack index starts playback without a tap.
        autoPlayFirst = false;

        // When PlaylistManager is not busy, the activity decides now between loading from file and
        // building from resources; when it is busy, its result will arrive through the receiver
        // registered in onStart.
        if (!Audioplayer_1582461180_da24dd549a_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1582461180_da24dd549a_track_types,
                    R.array.Audioplayer_1582461180_da24dd549a_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action, which starts a new expansion.
                needRefreshAction = true;
                // The maximum age is one day. Zero is passed while the track info dialog is shown
                // or being restored, so a saved playlist of any age is then accepted.
                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable resources are turned into a playlist right here, with no file
                // round trip, and shown immediately.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1582461180_da24dd549a/playlist_3";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1582461180_da24dd549a_track_files,
                        R.array.Audioplayer_1582461180_da24dd549a_track_titles,
                        R.array.Audioplayer_1582461180_da24dd549a_track_descriptions,
                        R.array.Audioplayer_1582461180_da24dd549a_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // The modes set on the builder come from stored preferences, so the new playlist
                // matches the indicators.
                currentPlaylist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flag is kept; only a fresh start computes it from
            // resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1582461180_da24dd549a_track_types,
                        R.array.Audioplayer_1582461180_da24dd549a_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is shown again, or deferred until the menu
            // exists.
            if (Audioplayer_1582461180_da24dd549a_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set default control stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in lastRotation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Initial tint from the toolbar theme; onToolbarSwatchReady may apply a color later.
        applyAccentColor(-1);
    }

    /**
     * With color -1 and no toolbar theme, tintColor keeps its previous value, and the controls are
     * painted with that.
     */
    private void applyAccentColor(int color) {
        // Tint the player controls; without a given color, use the toolbar theme's text color.
        if (color == -1) {
            final int toolbarThemeId = ScreenUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ScreenUtils.getPrimaryTextColor(ScreenUtils.createThemeContext(this, toolbarThemeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // The inactive tint defaults to the active one; with a toolbar theme it becomes the
        // theme's secondary text color, with tintColor passed as the second argument.
        inactiveTint = tintColor;
        final int toolbarThemeId = ScreenUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The theme context is created again here because the first lookup only happens when
            // no color was given.
            inactiveTint = ScreenUtils.getSecondaryTextColor(ScreenUtils.createThemeContext(this, toolbarThemeId), tintColor);
        }

        // Play, pause, previous, next, title and times take the active tint.
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        final TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(tintColor);
        final TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(tintColor);
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint; updateAllModes then applies the active
        // tint to whichever mode is on.
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(tintColor);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow changes made
     * through the indicator buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so unknown repeat modes check the off entry.
                int itemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemResId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the menu from the flags restored in onCreate: share shown as an action, and refresh
     * kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with the share icon when sharing is enabled and
        // removed otherwise.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set only here; an animation requested before this point starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load fills the same banner container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The sound request resumes only if both pending values survived; it still has to
                // pass the storage permission step.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Without the grant the pending request is dropped, and the user has to choose the
                // menu entry again.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type passed to requestPermissions, so 1, 2 and 3 select
     * ringtone, notification and alarm; the sound is set only when the first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including denials and codes handed to
        // the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Items that set handled to true stop here; all others, including the shuffle entries and
     * repeat entries chosen without a playlist, are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat entries act only once a playlist exists, since the mode is stored on it.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle entries work with or without a playlist; setShuffleMode skips the parts that
            // are missing.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String shareString = "";
                // With a loaded track, the text is the now-playing line, followed by the item's
                // URI if it is public. For example now-playing "Song A" with public URI U gives
                // the listening_to text for "Song A", then a space and U.
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        shareString = getString(R.string.listening_to, nowPlaying);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (shareString.length() > 0)
                            shareString = shareString + " ";
                        shareString = shareString + currentItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    // Without a loaded track, the playlist's current item is described through
                    // describeTrack.
                    shareString = describeTrack(currentPlaylist.getCurrentItem());
                }
                // If nothing could be described, the text names the brand instead.
                if (shareString.length() == 0)
                    shareString = getString(R.string.listening_to,
                            Branding.getBrandName(this, brandNameId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);
                handled = true;
                break;
            // The service builds its own stop action, and the activity only addresses it by class.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // The list position is saved first so refreshPlaylistView can scroll back to it once
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "title (album, artist, year) uri", skipping empty parts and the URI unless it is
     * public. For example title "T", no album, artist "A" and year "1999" give "T (A, 1999)"; with
     * no title the URI alone is used. The result is then wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String shareString = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                shareString = item.title;
                final String metaAlbum = item.album;
                final String metaArtist = item.artist;
                final String metaYear = item.year;
                final boolean haveAlbum = (metaAlbum != null) && (metaAlbum.length() > 0);
                final boolean haveArtist = (metaArtist != null) && (metaArtist.length() > 0);
                final boolean haveYear = (metaYear != null) && (metaYear.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // present, and commas go only between parts that exist.
                if (haveAlbum || haveArtist || haveYear) {
                    shareString = shareString + " (";
                    if (haveAlbum) {
                        shareString = shareString + metaAlbum;
                        if (haveArtist) {
                            shareString = shareString + ", " + metaArtist;
                        }
                        if (haveYear) {
                            shareString = shareString + ", " + metaYear;
                        }
                    } else if (haveArtist) {
                        shareString = shareString + metaArtist;
                        if (haveYear) {
                            shareString = shareString + ", " + metaYear;
                        }
                    } else if (haveYear) {
                        shareString = shareString + metaYear;
                    }
                    shareString = shareString + ")";
                }
                if (item.hasPublicUri())
                    shareString = shareString + " " + item.uri;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // With no title, the raw URI is used even when it is not public.
                shareString = item.uri;
            }
        }
        // The text is passed through listening_to even when it is empty.
        return getString(R.string.listening_to, shareString);
    }

    /**
     * onCreateItemMenu uses the track position as the item id and the action as the group id, so
     * both come back here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 stands for no track and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // Group 6 opens the progress dialog; onPrepareDialog for id 3 then starts the info
            // fetch for pendingTrackInfoItem.
            if (groupId == 6) {
                // Track info.
                if (currentPlaylist != null) {
                    // An out-of-range position yields no item, and no dialog is shown.
                    AudioItem infoItem = currentPlaylist.getItem(trackIndex);
                    if (infoItem != null) {
                        pendingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Groups 1 to 3 set a sound: without the write-settings grant the user is first sent
            // to grant it, and with it the storage permission is checked next.
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // The group number doubles as the ringtone type that requestSetSound maps
                        // to a RingtoneManager constant.
                        if (canWriteSettings()) {
                            requestSetSound(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Group 4 shares one row's description as plain text, using the brand fallback
                    // when the text is empty.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            final AudioItem shareItem = currentPlaylist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareString = describeTrack(shareItem);
                                if (shareString.length() == 0)
                                    shareString = getString(R.string.listening_to,
                                            Branding.getBrandName(this, brandNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it when done.
                    if (currentPlaylist != null) {
                        // Group 11 downloads the track and plays it when the download finishes;
                        // live streams and tracks that cannot be downloaded are ignored.
                        AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
                        if ((playlistItem != null) &&
                                playlistItem.isDownloadable() &&
                                (!playlistItem.type.isLiveStream())) {

                            // Each PendingIntent gets a fresh request code;
                            // PendingIntent.getService matches on request code and intent but not
                            // extras, so a reused code would return an earlier play intent with
                            // its old extras.
                            final int requestCode = IdGenerator.nextId();
                            final Playlist playlist = currentPlaylist;
                            final String title = playlistItem.title;
                            final Intent playIntent = new Intent("com.ixlerel.dev6308.app609973.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1582461180_da24dd549a_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.TITLE", title);
                            }
                            // A PendingIntent that reloads this playlist's JSON file travels with
                            // the play intent.
                            final Intent loadIntent = Audioplayer_1582461180_da24dd549a_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1582461180_da24dd549a_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // The play command is sent only when the download completes, through
                            // this PendingIntent.
                            final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                // When bound, the cache service is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the pending play intent
                                // starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.ixlerel.dev6308.app609973.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI",
                                            playlistItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the track.
                    if (currentPlaylist != null) {
                        // Group 12 downloads without playing, under the same rules for live
                        // streams and downloadable tracks.
                        AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
                        if ((playlistItem != null) &&
                                playlistItem.isDownloadable() &&
                                (!playlistItem.type.isLiveStream())) {

                            // With no bound cache service the download goes through an intent with
                            // AUTOPLAY false.
                            if (audioCacheService == null) {
                                final Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev6308.app609973.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI",
                                        playlistItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadItem(playlistItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download only through a bound cache service.
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Group 16 pauses only when the chosen row is the current track of the
                    // playlist the service holds.
                    if ((audioService != null) &&
                            (currentPlaylist != null) &&
                            (currentPlaylist.isSameAs(audioService.getPlaylist())) &&
                            currentPlaylist.isCurrentIndex(trackIndex)) {

                        // The start position is reset and resuming turned off before each command the
                        // service is sent from here.
                        audioService.startPosition = 0;
                        // Group 17 uses the same guard before sending the stop command.
                        audioService.setResumeRequested(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if ((audioService != null) &&
                            (currentPlaylist != null) &&
                            (currentPlaylist.isSameAs(audioService.getPlaylist())) &&
                            currentPlaylist.isCurrentIndex(trackIndex)) {

                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 18:
                    // Group 18 rewinds the current track to the start and resets its cached size
                    // to 0; for any other row only the size is reset, and that needs the cache
                    // service.
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean changed = false;
                        // Only the row that is current in the service's playlist gets the
                        // seekTo(0).
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(trackIndex)) {

                            audioService.startPosition = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        // The list is redrawn only if something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded file.
                    if (currentPlaylist != null) {
                        // Group 19 deletes the download either through a DELETE intent or, when
                        // bound, directly.
                        AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
                        if (playlistItem != null) {
                            if (audioCacheService == null) {
                                final Intent deleteIntent = new Intent("com.ixlerel.dev6308.app609973.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(playlistItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every group listed above returns true
                    // even if its guard let nothing happen.
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Transport buttons and mode indicators; play, pause and stop need the service, while previous
     * and next also work without it by moving the playlist cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service receives the activity's playlist first, so play always
                        // starts this playlist's current track, or index 0 without a playlist.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // PLAYER_TYPE 0 is sent with every play command from this activity.
                        serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.TRACK_INDEX",
                                currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist, the service steps tracks; otherwise
                    // only the local cursor moves and the rows are redrawn, with no playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        // Without a playlist there is nothing to move, and an error toast is
                        // shown.
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.LoadReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast that
                    // names the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    final String toastText;
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // showing a toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastText = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, toastText);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastText = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, toastText);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toastText = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, toastText);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position and playlist state are stored on every pause, so they survive the
     * process being killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // saveListPosition writes to getPreferences, which restoreListPosition reads.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to a stopped activity, an expandable playlist is brought up to date from
     * PlaylistManager's last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built from resources and need no reload.
        if (playlistExpandable) {
            AdManager.reset();
            // EXPANDED triggers a new expansion and returns; SAVED reloads from file; other
            // statuses change nothing.
            PlaylistStatus status = Audioplayer_1582461180_da24dd549a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The same one-day age limit as in onCreate. This reload only
                // happens when the saved status is SAVED. When the status is EXPANDED, an
                // expansion runs instead and the method returns early.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int firstVisiblePosition = (position != RecyclerView.NO_POSITION) ? position : 0;

            // getPreferences uses a file private to this activity class, separate from getPrefs.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Scrolls back to the stored row, or to the top when nothing is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use and swapping its
     * playlist later, then handles pending auto-play once the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter receives this activity as both the click and the menu listener.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, currentPlaylist,
                        R.layout.audio_list_row_audioplayer_1582461180_da24dd549a));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            // Restoring the scroll after every swap keeps the user's place when a loaded or
            // expanded playlist replaces the old one.
            restoreListPosition();
            // Without a service this step waits for onServiceConnected, which does the same
            // auto-play work.
            if ((currentPlaylist != null) && (audioService != null)) {
                if (pendingAutoPlayTrack >= 0) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // Auto-play happens only when the service is stopped, or paused on a different
                    // playlist; a pause on this same playlist is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
                        playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
                        playTrack(0);
                } else {
                    // With nothing pending the method returns before clearing autoPlayFirst.
                    return;
                }
                // Cleared even if the guard above prevented playback, so auto-play is tried once.
                autoPlayFirst = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids are the track position and group ids name the action, matching the groups handled
     * in onContextItemSelected.
     */
    @Override
    public final void onCreateItemMenu(final ContextMenu menu,
                                       final int position) {

        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {

                // Working with a "real" track.
                AudioItem trackItem = currentPlaylist.getItem(position);
                // A valid index with no item still gets a generic header, but no track info entry.
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, since a ringtone is only offered on
                // devices that can take calls.
                if (ringtoneEnabled && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // For example a tablet reporting PHONE_TYPE_NONE hides the ringtone entry, and setRingtone
        // refuses the ringtone type there.
        return ((telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Called from the info task callbacks. The dialog work is posted to the main-thread handler;
     * the fields are cleared at once, so a state save during the wait does not restart the
     * finished fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Order: remove the progress dialog, fill the fields, reset the scroll, mark the
            // dialog showing, then show it, so onPrepareDialog reads the new values.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismissDialog, so the next info request creates a
                    // fresh progress dialog and calls onPrepareDialog again.
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI and for the last stream that produced no status page.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: id 2 is the track info view and id 3 the indeterminate progress dialog
     * shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                final LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read it later.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                // The progress dialog only shows a message; the fetch itself starts in
                // onPrepareDialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption and
                // removes the dialog, so its result never opens the info dialog.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // With no task running, the cancel only closes the dialog in the
                                // default way.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog, including the re-show after recreation, so it
     * fills the info view and, for the progress dialog, starts a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The info view is filled only while showingTrackInfo is set, so a stale dialog is
                // not refreshed with old data.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title text.
                    if (tv != null)
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text only for a non-empty value;
                    // for example an empty artist sets all three artist views to GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section that restores the scroll offset, since
                    // it is the part that can be long.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, once the text height
                            // is known; scrolling earlier would be clamped to the old content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts a fetch for pendingTrackInfoItem each time the progress dialog is prepared,
            // which also restarts a fetch interrupted by recreation.
            case 3:
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    // Live streams get their status fetched unless the URI is the last bad one, in
                    // which case empty info is shown at once.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            final AsyncTaskCallbackRunnable streamCallback = new AsyncTaskCallbackRunnable() {
                                @Override
                                public void run() {
                                    // The empty info stands for a page that is no status page; its URI is not fetched again.
                                    if (getResult() == StreamInfo.empty()) {
                                        // Remembered so the next info request for this URI skips
                                        // the network fetch.
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, (StreamInfo) getResult());
                                }
                            };
                            // infoTask is set before execute, so cancel listeners and onDestroy
                            // can reach it.
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            infoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        // Files and assets only carry item fields; the callback always shows empty
                        // stream info.
                        pendingTrackInfoItem = trackItem;
                        final AsyncTaskCallbackRunnable callback = new AsyncTaskCallbackRunnable() {
                            @Override
                            public void run() {
                                showTrackInfo(trackItem, StreamInfo.empty());
                            }
                        };
                        // Asset paths are relative to the playlist folder; for example folder
                        // "music" and URI "a.mp3" open "music/a.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String uri = trackItem.uri;
                                // A null or empty folder leaves the URI unchanged.
                                final String playlistFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                if ((playlistFolder != null) && (!"".equals(playlistFolder)))
                                    uri = playlistFolder + "/" + uri;
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog is removed in a posted runnable, after the
                                // current prepare call has finished.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is fetched from its URI by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed, again through the
                    // handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each newly fetched track starts its info at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields. Stream info adds the song title and the status lines, while artist,
     * album and year are always emptied, so those sections stay hidden.
     */
    void setTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by identity, the same way the stream callback compares
        // it.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            final String newline = System.getProperty("line.separator");
            // The item title is followed by a blank line and the stream's song title when there is
            // one; for example "Radio" and song "Tune" give "Radio", an empty line and "Tune".
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
            trackInfoShoutcast = "";
            // Status lines in order: online or offline, current and unique listeners, peak,
            // maximum and bitrate, separated by the platform line separator.
            trackInfoShoutcast = trackInfoShoutcast +
                    getString(streamInfo.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
        } else {
            // Without stream info, only the item title and description are shown.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so their sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Binds both services and registers the four local receivers; onStop undoes each of them, so
     * they are active only while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first one is still pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.ixlerel.dev6308.app609973.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent,
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding is made every start; its connection starts a new sync pass.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created here only when null, and onStop sets them back to null, so each
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6308.app609973.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6308.app609973.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6308.app609973.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6308.app609973.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6308.app609973.broadcast.ERROR");
            // The default category is added to the filter for every receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6308.app609973.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.ERROR");
            filter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Called before the service connects, this shows the no-track state; the connection
        // callback redraws again afterwards.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state, the menu flags and the title; every key must match what
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an unfinished fetch is saved; onCreate treats its presence as a dialog to restore.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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

        // The title text is restored through setTrackTitle in onCreate.
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases everything onStart acquired and writes an expandable playlist to file first.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while PlaylistManager is still saving, so no second save is queued.
        if (playlistExpandable && (!Audioplayer_1582461180_da24dd549a_PlaylistManager.isSaving(this))) {
            savePlaylistToFile();
        }
        // The sync pass is cancelled so it stops between items and skips its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // A bind that is still pending at onStop is unbound too.
            unbindService(serviceConnection);
            // Both flags are cleared, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // The spinner stops along with the receivers, because the expansion result could no longer
        // be received.
        stopRefreshAnimation();
    }

    /**
     * A file counts as cached only with a bound cache service, a non-empty key, and an existing
     * file at the path the service gives; the sync task calls this from its background thread.
     */
    boolean isFileCached(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582461180_da24dd549a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved and compared
     * text stays current.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The seek bar is looked up lazily, and the time reset runs even without it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The label reference is kept for the blink timer, which only acts once the label is resolved.
     */
    private void setCurrentTime(String t) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(t);
    }

    private void setTotalTime(String t) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(t);
    }

    /**
     * A null timer is skipped; starting also relies on currentTimeView being resolved for the
     * ticks to act.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, so blinking never ends with the time hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the
     * service's playlist is this one; for example playing another screen's playlist still shows
     * play here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The playlist check lets another activity's playback show as not playing on this screen.
        final boolean playPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service holds this playlist, whatever the play state; callers combine it
     * with state checks.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (currentPlaylist != null) &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates progress and time once, and while the service is playing posts itself again a second
     * later, so the updates stop on their own after pause or stop.
     */
    private void updateSeekBar() {
        if (audioService != null) {
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means no position and shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // Posted on the seek bar, so the callback runs on the UI thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    }

    /**
     * Re-reads the seek bar, then either syncs all controls with the service playing this playlist
     * or shows the idle no-track state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only while the service holds this playlist.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is zeroed, but seeking stays enabled.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if no title view is cached yet or the current
                    // text is missing or reads no_track, so error and status text stays visible.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows 0:00, and a duration of -1 likewise shows 0:00 as the
                    // total time.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-per-second updates through progressRunnable only while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set on each refresh; earlier listeners are replaced by this one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only user drags seek; progress set by code has fromUser false
                                // and is ignored. When the service holds another playlist, the
                                // drag only updates the label.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; without the item the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        // startProgressWhenReady ends up false if the animation started and true if it must wait,
        // and it is also saved with the instance state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapsing also clears any deferred request, so a later menu creation does not start the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks storage, playlist, item and type in turn, with a toast for each failure, then hands
     * item, folder and RingtoneManager type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type) {
        // Without mounted external storage no sound is set; the toast names the requested sound
        // type.
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(trackIndex) ?
                        currentPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds work everywhere, while ringtones need
                        // telephony; for example TYPE_RINGTONE on a device without a phone gets
                        // the unable_to_set_ringtone_on_wifi toast.
                        if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent ringtoneService = new Intent(this,
                                    SetRingtoneService.class);
                            ringtoneService.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneService.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            ringtoneService.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneService);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Only MEDIA_MOUNTED counts as available; read-only and missing storage do not.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Moves the playlist cursor to the position and, when both a row item and a service exist,
     * sends a play command for it and rebinds if needed.
     */
    private void playTrack(int position) {
        // The cursor moves even without a service, so the row highlight follows the tap.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so a position outside the adapter's range yields
        // no item and nothing plays.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev6308.app609973.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            titleView = null;
            // When not bound, the play intent itself is used to bind, and onServiceConnected then
            // redraws the controls; when bound, the controls are refreshed straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
}
