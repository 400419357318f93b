/*
 * Runs a track-list screen that drives playback in AudioService and keeps per-track download state
 * in step with AudioCacheService. The playlist is either built straight from resource arrays in
 * onCreate or obtained from the playlist manager service, which loads or expands it and reports
 * back through local broadcasts that PlaylistManagerReceiver handles. onStart binds both services
 * and registers the broadcast receivers, and onStop saves, cancels the cache sync pass, unbinds
 * and unregisters, so every use of audioService, audioCacheService, seekBar or the views has to
 * tolerate null. Row taps and context-menu choices become intents or direct calls on the bound
 * services, and shuffle and repeat modes are stored in shared preferences and copied onto both the
 * local and the service playlist.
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
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own listener for the control buttons and for the adapter's row-tap and
 * row-menu callbacks, so PlaylistAdapter reports positions back into onItemClick and
 * onCreateItemMenu here.
 */
public class Audioplayer_1582460902_82f94eeb3a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    private static boolean keepAliveEnabled = true;
    /**
     * Set only in onToolbarSwatchReady and used there as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate fills it with Branding.getBrandNameId. It is used for the brand-name text
     * when a share message would otherwise be empty.
     */
    int brandNameId = -1;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and carried across recreation in the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready.
     * onServiceConnected and refreshPlaylistAdapter clear it after acting, and onCreate starts it
     * as false.
     */
    private boolean pendingAutoPlay;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand. onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu exists or when the refresh item was removed, so the start and stop
     * refresh animation helpers check it first.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private Playlist playlist;
    /**
     * Mirrors the last text given to setTrackTitle. Several paths compare it with the no_track
     * string to decide whether a service message may overwrite the title line.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart from binding a
     * second time while a bind is still pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean bindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheHandle cacheServiceHandle;
    /**
     * The running cache reconciliation pass. It is created on each cache connection and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The constructor sets both colours to the same value and applyToolbarColors replaces them
     * from the toolbar theme or swatch. onColor tints active controls and offColor tints inactive
     * indicators.
     */
    private int onColor;
    private int offColor;
    /**
     * Every menu flag is set to true in the constructor and none is changed afterwards.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * The sound request waiting on a permission: 1, 2 or 3 for ringtone, notification or alarm,
     * plus the track it applies to. -1 in either field means nothing is pending, and each outcome
     * of the permission flow resets both.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * onServiceConnected or refreshPlaylistAdapter, and then set back to -1.
     */
    private int autoPlayTrack;
    private PlayerType playerType;
    private Toast toast;
    /**
     * True while the track info dialog (id 2) is showing. Its OK and cancel handlers clear it, and
     * it survives recreation through the bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Text shown in the sections of the track info dialog. showTrackInfo fills these fields,
     * onPrepareDialog hides any section whose value is null or empty, and onSaveInstanceState
     * stores them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched behind progress dialog 3. A non-null value is
     * parcelled on save, so after recreation onPrepareDialog for dialog 3 starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo clears it.
     */
    InfoTask trackInfoTask;
    /**
     * When a stream info fetch reports a String instead of a StreamInfo, that string is stored
     * here. isNewBadHtml compares a stream URI with it, and a match skips the network fetch and
     * shows empty stream details.
     */
    volatile String lastBadHtml;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Dialog
     * changes requested from task callbacks go through it.
     */
    private final Handler handler;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the content ad layout once the base class reports the delayed ad
        // load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582460902_82f94eeb3a_activity_title);
    }

    /**
     * Builds the share and "listening to" text for one track. The title comes first, then any
     * non-empty album, artist and year in parentheses, then the URI when hasPublicUri is true.
     * With an empty title only the URI is used. The return value is always the listening_to string
     * formatted with that text, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String msgText = "";

        if (audioItem != null) {
            String text = audioItem.title;

            if ((text != null) && (text.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // Each non-empty part sets its own include flag and also sets anyHaveValue, which
                // decides whether a parenthesised part is added at all.
                boolean anyHaveValue = false;
                boolean includeAlbum = false;

                if ((album != null) && (album.length() > 0)) {
                    anyHaveValue = includeAlbum = true;
                }

                boolean includeArtist = false;

                if ((artist != null) && (artist.length() > 0)) {
                    anyHaveValue = includeArtist = true;
                }

                boolean includeYear = false;

                if ((year != null) && (year.length() > 0)) {
                    anyHaveValue = includeYear = true;
                }

                // Example: title "Song", album "A", artist "", year "1999" gives "Song (A, 1999)".
                // With only an artist "B" it gives "Song (B)". With all three empty, no
                // parentheses are added.
                if (anyHaveValue) {
                    text = text + " (";

                    if (includeAlbum) {
                        text = text + album;

                        if (includeArtist) {
                            text = text + ", " + artist;
                        }

                        if (includeYear) {
                            text = text + ", " + year;
                        }
                    } else if (includeArtist) {
                        text = text + artist;

                        if (includeYear) {
                            text = text + ", " + year;
                        }
                    } else if (includeYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (audioItem.hasPublicUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + audioItem.uri;
                }

                msgText = text;
            } else {
                // Without a title the URI alone becomes the message. If that is also null or
                // empty, msgText stays "".
                text = audioItem.uri;

                if ((text != null) && (text.length() > 0)) {
                    msgText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, msgText);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a position for a row that no longer exists, are dropped
        // before playTrack touches the playlist.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int trackIndex) {
        // The menu is built only for an index the current playlist accepts. Otherwise the adapter
        // gets an empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Each entry uses the track index as its item id and the action as its group id,
                // so onContextItemSelected recovers the track with getItemId and the action with
                // getGroupId. Group 6 is track info and groups 1 to 4 are the sound and share
                // actions below.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ringtone item
            if (ringtoneMenuEnabled) {
                // The ringtone entry is added only on devices where hasTelephony reports a phone
                // type.
                if (hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            // notification item
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            // alarm item
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            // share item
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Any cache broadcast (downloading, downloaded, cancelled, error, deleted, status change,
     * loaded) redraws the whole list, so each row's cache indicator follows the service. It reads
     * no intent data.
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
     * Reconciles the cache service's entries with the files on disk, the network state and the
     * audio service's current track, off the main thread. It returns Boolean true when any entry
     * changed, and onPostExecute then redraws the list. The activity field must be set before
     * execute, which cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1582460902_82f94eeb3a activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // Without a playlist or a connected cache service the pass does nothing and reports no
            // change.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean isOnline = ConnectivityChecker.isOnline();
                boolean isOnWifi = ConnectivityChecker.isOnWifi();

                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // sameSource tells whether the service is playing this screen's list. When it
                    // is not, an empty item stands in as the current item, so no row here matches
                    // it.
                    boolean sameSource = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (sameSource) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int nItems = activity.playlist.size();

                    // isCancelled is checked on each pass of the loop, so the cancel in onStop
                    // stops the walk between items.
                    for (int i = 0;  i < nItems && !isCancelled();  i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            // Cache entries are keyed by the track URI.
                            String cacheItemId = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(cacheItemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheItemId);

                                // A stored entry is marked not stored when the device is offline
                                // or its local file has gone.
                                if (cacheItem.available) {
                                    if (!isOnline || !activity.isCachedFileAvailable(cacheItem.localFile)) {
                                        activity.audioCacheService.setItemStored(cacheItemId, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnline && activity.isCachedFileAvailable(cacheItem.localFile)) {
                                        activity.audioCacheService.setItemStored(cacheItemId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheItemId, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only while on Wi-Fi, and only
                                // for downloadable tracks that are not live streams.
                                if (isOnWifi && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                           && (!sameSource || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(cacheItemId, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track takes its cache state from the service: STREAMING
                            // or PLAYING while playing, PAUSED when paused. A stopped service
                            // leaves the entry as it is.
                            if (sameSource && isCurrent) {
                                boolean isPlaying = activity.audioService.isPlaying();
                                // isPaused is asked only when the service is not playing, because
                                // the two states exclude each other here.
                                boolean isPaused = isPlaying ? false : activity.audioService.isPaused();

                                if (isPlaying) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheItemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheItemId, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (isPaused) {
                                    activity.audioCacheService.setItemStatus(cacheItemId, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file and availability checks run. No
                    // entry is given a playback state.
                    final int nItems = activity.playlist.size();

                    for (int i = 0;  i < nItems && !isCancelled();  i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String cacheItemId = item.uri;

                            if (activity.audioCacheService.hasItem(cacheItemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheItemId);

                                if (cacheItem.available) {
                                    if (!isOnline || !activity.isCachedFileAvailable(cacheItem.localFile)) {
                                        activity.audioCacheService.setItemStored(cacheItemId, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnline && activity.isCachedFileAvailable(cacheItem.localFile)) {
                                        activity.audioCacheService.setItemStored(cacheItemId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheItemId, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which is what onPostExecute casts back.
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean aborted = isCancelled();
            boolean success = ((Boolean) result).booleanValue();

            // A cancelled or no-change pass skips the redraw, and so does one that finishes after
            // recyclerView is gone.
            if (!(aborted) && success && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Applies playback broadcasts from the audio service to the seek bar, time labels, title and
     * buttons. Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev6308.app609973.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayState constant name. Enum.valueOf throws for null
                // or an unknown name.
                switch (AudioService.PlayState.valueOf(str)) {
                    // Preparing shows the pause button, stops blinking and resets progress to 0:00
                    // before the new track reports its duration.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the current-time label blink until
                    // stopBlinking is called.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop drops the seekBar reference, so it is looked up again here before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared only when it does not already show the no_track
                        // text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so the row matching the current track can
                // show its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.ixlerel.dev6308.app609973.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is put straight into the seek bar, whose maximum
                    // updateProgressUi set from the service duration, and into the time label
                    // through TimeFormatter.
                    int seekPos = intent.getIntExtra("com.ixlerel.dev6308.app609973.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

                return;
            }

            if ("com.ixlerel.dev6308.app609973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.NOW_PLAYING_TEXT");
                boolean noTrack = true;

                // Null or empty text becomes no_track. Non-empty text is blanked when the service
                // is stopped and the title does not already read no_track. Example: service
                // stopped, title "Song" gives "". Service playing gives the text unchanged.
                if ((str != null) && (str.length() != 0)) {
                    noTrack = false;

                    if ((audioService != null) && (audioService.getState() == AudioService.PlayState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            str = "";
                        }
                    }
                }

                if (noTrack) {
                    str = getString(R.string.no_track);
                }

                setTrackTitle(str);
                return;
            }

            // Registered for, but a track change needs no work beyond the state and text
            // broadcasts.
            if ("com.ixlerel.dev6308.app609973.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.ixlerel.dev6308.app609973.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title line. With no message the title
                // stays as it was.
                String error = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev6308.app609973.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED adopt the playlist the manager
     * holds in its static slot, NOT_LOADED falls back to expanding from resources, and an expand
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced. It is true only when a service
                // is bound and either has no playlist or holds one matching the old local list.
                // Example: service bound with an empty slot gives true, and no service gives
                // false.
                boolean sameSource = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    sameSource = false;
                }

                // The modes are read before the swap. getRepeatMode and getShuffleMode prefer the
                // saved preferences, so the user's choices carry over onto the loaded list.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist p = Audioplayer_1582460902_82f94eeb3a_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the manager, which also stores
                    // it in the manager's static slot.
                    savePlaylist();

                    // When the service was following this screen's old list, it is switched to the
                    // new instance with its start position reset.
                    if (sameSource) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateProgressUi();

                    // If the service is paused on this list, the time label starts blinking again,
                    // because the UI was just refreshed.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

                return;
            }

            if ("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved or the saved copy was too old, so the list is rebuilt
                // from the resource arrays, which also starts the spinner.
                expandPlaylist();
                return;
            }

            if ("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED but without saving, because expandPlaylist already asked
                // the manager to save after expanding. The spinner is stopped even when no
                // playlist came back.
                boolean sameSource = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    sameSource = false;
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist p = Audioplayer_1582460902_82f94eeb3a_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameSource) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by stopping the spinner. The STATUS extra must name a
                // PlaylistStatus constant, or valueOf throws.
                String statusStr = intent.getStringExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both receiver branches assign the field playlist before calling, so there the field and
        // newPlaylist are the same object. With no service bound, or a null argument, nothing
        // happens.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                // Clears the cached comparison results before the isSameAs checks run on
                // playlists that may have changed.
                Playlist.clearCompareCache();

                // If the service holds a list matching neither the field nor newPlaylist, the
                // method returns and the service keeps its own list. The index search below runs
                // only when the service's list matches newPlaylist but not the field.
                if (!currentPlaylist.isSameAs((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only when its item equals the
                    // service's current item. Otherwise the item is searched in newPlaylist by
                    // identity first and then by URI. Example: service item URI "b.mp3" at
                    // position 4 in newPlaylist gives index 4.
                    int index = currentPlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves newPlaylist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's play state whenever the service already
                // held a playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // The service gets newPlaylist when its slot was empty or when it matched newPlaylist,
            // and its start position goes back to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // The cache stores a file name. getFilePath turns it into a path, and the file must exist
        // on disk. A null or empty name, or no cache connection, counts as unavailable.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Adopts the audio service when the bind completes. It shares or hands over the playlist, then
     * runs any autoplay that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder. serviceRef.get() can give null, so the
            // steps below check audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateProgressUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this screen's list. A
                // service already holding a matching list keeps it, and this screen adopts that
                // instance so both share its current index and state.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    PlaylistAdapter p = (PlaylistAdapter) recyclerView.getAdapter();
                    if (p != null) {
                        p.setPlaylist(currentPlaylist);
                    }
                }

                // start playback if autoplay
                if (autoPlayTrack >= 0) {
                    // A track from the launching intent wins over pendingAutoPlay, and both are
                    // cleared after one start so a reconnect does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are refreshed even without a playlist, because the modes come from
            // preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection starts a new sync pass after the cache file is chosen and loaded, so
            // the pass sees the loaded entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audioplayer_1582460902_82f94eeb3a_cache.dat");
            // The sync pass starts once the cache is connected.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1582460902_82f94eeb3a.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the cache handle together with the bound flag. audioCacheService itself keeps
            // its reference.
            cacheServiceHandle = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionEnabled the share item sits on the toolbar as an always-shown icon.
        // Otherwise it is removed from the inflated menu.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A spinner asked for before the
        // menu existed (startProgressWhenReady) starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and false to the base class overload instead of the single-argument
        // form.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a start-service command using the service's own stop action
                    // and class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                result = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle cases leave result false, so after the mode is applied the item
                // still reaches super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.share: {
                // Uses the service's now-playing text and the current item's public URI when a
                // track is loaded. Otherwise it uses the local playlist's current item through
                // buildNowPlayingText. If both give nothing, it uses the brand name. Example:
                // title "Song", no public URI gives the listening_to text for "Song".
                String playingText = "";

                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasPublicUri()) {
                        if (playingText.length() > 0) {
                            playingText = playingText + " ";
                        }

                        playingText = playingText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (playingText.length() == 0) {
                    String brandName = Branding.getBrandName(this, brandNameId);
                    playingText = getString(R.string.listening_to, brandName);
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                startActivity(share);

                result = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding so the rebuilt list can scroll
                // back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item only shows the no-current-track toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * False for a null URI. Otherwise true unless the URI equals the string last stored by a
     * failed stream info fetch.
     */
    private boolean isNewBadHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // localBroadcastManager is set up right after super.onCreate because onStart, which
        // registers receivers through it, runs after onCreate.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1582460902_82f94eeb3a_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than one
            // assigned by the stub.
            musicControls.setInflatedId(View.NO_ID);

            View newView = musicControls.inflate();

            if (newView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks in many places below, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (brandNameId == -1) {
            brandNameId = Branding.getBrandNameId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the fields written by onSaveInstanceState, using the same keys.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo is true when the info dialog was open or a fetch was pending.
            // Either case turns off the cache age limit for the load below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                // A saved title is shown at once instead of waiting for the first service
                // broadcast.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already loading, expandable playlists are loaded from the saved
        // file, and fixed playlists are built right here from the title, file, description and
        // type arrays.
        if (!Audioplayer_1582460902_82f94eeb3a_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582460902_82f94eeb3a_track_types, R.array.Audioplayer_1582460902_82f94eeb3a_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean useCache = false;

                // The 24-hour limit is dropped while the track-info dialog is shown or being
                // fetched, so the saved copy is used whatever its age.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    useCache = true;
                }

                // 24 h × 3600 s × 1000 ms = 86,400,000 ms. Zero turns the age check off.
                long cacheLifetime = useCache ? 24L * 3600L * 1000L : 0L;
                startPlaylistLoad(cacheLifetime);
            } else {
                // The name must match the one expandPlaylist uses, so playlists from both paths
                // get the same name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1582460902_82f94eeb3a/playlist_0";

                Playlist.PlaylistBuilder filled = builder.addTracks(this,
                       R.array.Audioplayer_1582460902_82f94eeb3a_track_files,
                       R.array.Audioplayer_1582460902_82f94eeb3a_track_titles,
                       R.array.Audioplayer_1582460902_82f94eeb3a_track_descriptions,
                       R.array.Audioplayer_1582460902_82f94eeb3a_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();

                playlist = filled.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading, as after recreation. Without a bundle the expandable
            // flags are worked out afresh, and with a bundle the restored values stand. The
            // spinner resumes if an expansion is running.
            if (bundle == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audioplayer_1582460902_82f94eeb3a_track_types, R.array.Audioplayer_1582460902_82f94eeb3a_track_files);
            }

            if (Audioplayer_1582460902_82f94eeb3a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        // onToolbarSwatchReady calls it again later with a real colour.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the current modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks the "on" entry, and any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode sm = getShuffleMode();
                int id = R.id.shuffle_mode_off;

                if (sm != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem subMenuItem = subMenu.findItem(id);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (rm) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem subMenuItem = subMenu.findItem(id);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        // The item id carries the track index, as set in onCreateItemMenu. An id of -1 means no
        // track and goes to the base class.
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            result = true;

            switch (menuItem.getGroupId()) {
                case 1: {  // ringtone
                    if (ringtoneMenuEnabled) {
                        // Without permission to write system settings the request goes through the
                        // settings screen first. onActivityResult then continues with
                        // requestSetSound.
                        if (canWriteSettings()) {
                            requestSetSound(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }

                case 2: {  // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }

                case 3: {  // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;
                }

                case 4: {  // share
                    if (shareMenuEnabled) {
                        // Shares one row's text. A missing item or a missing playlist produces a
                        // toast instead, and an empty text falls back to the brand name.
                        Intent shareIntent = null;
                        String errorMsg = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    String brandName = Branding.getBrandName(this, brandNameId);
                                    shareText = getString(R.string.listening_to, brandName);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorMsg = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            errorMsg = getString(R.string.error_no_playlist);
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else if (errorMsg != null) {
                            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case 6: {  // track info
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Only the item is recorded here. Preparing dialog 3 in
                            // onPrepareDialog starts the fetch that eventually opens the info
                            // dialog.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }

                        break;
                    }

                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads a track and plays it when the download finishes. The play
                            // request travels as a PendingIntent for AudioService. Separate
                            // IdGenerator request codes keep this and the nested playlist load
                            // intent from matching earlier PendingIntents.
                            int requestCode = IdGenerator.nextId();

                            Playlist p = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.ixlerel.dev6308.app609973.audio.action.PLAY", null, Audioplayer_1582460902_82f94eeb3a.this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);

                            if (p != null) {
                                playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYLIST_ID", p.id);
                            }

                            playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582460902_82f94eeb3a_PlaylistManager.getPackagePrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.TITLE", title);
                            }

                            // The play intent carries a second PendingIntent that loads this
                            // screen's saved playlist file, alongside the playlist id and manager
                            // prefix.
                            Intent plmIntent = Audioplayer_1582460902_82f94eeb3a_PlaylistManager.createLoadIntent(this, "Audioplayer_1582460902_82f94eeb3a_playlist.json");
                            int flags = 0;
                            PendingIntent plmPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), plmIntent, flags);
                            playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYLIST_LOAD_INTENT", plmPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);

                            if (pendingIntent != null) {
                                // With the cache bound the download is asked for directly.
                                // Otherwise the cache service is started with the same URI,
                                // autoplay flag and play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlerel.dev6308.app609973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(Audioplayer_1582460902_82f94eeb3a.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Download without playback, only for downloadable tracks that are not
                            // live streams. Both paths pass just the URI.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlerel.dev6308.app609973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadItem(item.uri);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null) {
                        // Cancelling needs a bound cache service. Without one the request is
                        // dropped.
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {  // pause
                    // Pause and stop apply only when the service is on this playlist and the row
                    // is its current track, so other rows do nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audioplayer_1582460902_82f94eeb3a.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: {  // stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1582460902_82f94eeb3a.this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        // For the current track the service seeks to 0. With the cache bound, the
                        // item's stored size is also set to 0, current or not. The list is redrawn
                        // only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {  // delete from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            // Without a bound cache the delete goes out as a start-service intent
                            // carrying the track URI.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlerel.dev6308.app609973.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    result = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        // Dialog 2 shows the track info, and dialog 3 is the indeterminate progress shown while it
        // is fetched. Their contents and the fetch itself are set up in onPrepareDialog.
        switch (id) {
            case 2: {  // track info
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();

                break;
            }

            case 3: {  // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds it and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {  // extra info
                // Fills the dialog from the trackInfo fields. The title falls back to a no-title
                // string. Each other section hides its heading, divider line and text when its
                // value is null or empty, and shows them otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                        if (titleText != null) {
                            String val;
                            if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                                val = getString(R.string.track_has_no_title);
                            } else {
                                val = trackInfoTitle;
                            }
                            titleText.setText(val);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog lays out
                                    // its text. trackInfoScrollY is 0 for a fresh dialog and the
                                    // saved offset after recreation.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

                break;
            }

            case 3: {  // getting track info
                // Preparing dialog 3 starts the fetch for pendingTrackItem, so the fetch also
                // starts again when a recreated activity restores the dialog.
                final AudioItem item = pendingTrackItem;

                if (item == null) {
                    // With no item, removal is posted rather than done while the dialog is being
                    // prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    break;
                }

                if (item.type.isLiveStream()) {
                    // Live streams are queried with StreamInfoTask unless this URI matches the
                    // last failed result, in which case empty stream details are shown at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        Handler.Callback callback = new Handler.Callback() {
                            @Override
                            public final boolean handleMessage(Message msg) {
                                // A StreamInfo result is shown. A String result is stored in
                                // lastBadHtml and any other result gives empty details. Either way
                                // the dialog opens.
                                if (msg.obj instanceof StreamInfo) {
                                    showTrackInfo(item, (StreamInfo) msg.obj);
                                } else {
                                    if (msg.obj instanceof String) {
                                        lastBadHtml = (String) msg.obj;
                                    }

                                    showTrackInfo(item, StreamInfo.empty());
                                }

                                return true;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }

                    break;
                } else {
                    pendingTrackItem = item;
                    Handler.Callback callback = new Handler.Callback() {
                        @Override
                        public final boolean handleMessage(Message msg) {
                            // Non-stream tasks pass a StreamInfo or anything else, which becomes
                            // null. showTrackInfo then shows only the item's own title and
                            // description.
                            StreamInfo info = (msg.obj instanceof StreamInfo) ? (StreamInfo) msg.obj : null;
                            showTrackInfo(item, info);
                            return true;
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfo = new AssetInfoTask(callback);
                        trackInfoTask = assetInfo;

                        try {
                            String fileNameWithPath = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String audioFolder = (playlist != null) ? playlist.folder : null;

                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                fileNameWithPath = audioFolder + "/" + fileNameWithPath;
                            }

                            assetInfo.execute(getAssets().openFd(fileNameWithPath));
                            break;
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog opens with the item's own title and description.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }

                            break;
                        }
                    } else {
                        RemoteInfoTask remoteInfo = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfo;
                        remoteInfo.execute(item.uri);
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved whenever the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped, so late callbacks
        // find no task or service to use.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list: an EXPANDED status expands again, and a SAVED one
        // reloads the saved file if it is under 24 hours old.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audioplayer_1582460902_82f94eeb3a_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 3600L * 1000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start. The bind intent below still passes player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with its START action, at most once until onStop. The cache
        // service is bound whenever it is not already bound.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startServiceIntent = new Intent("com.ixlerel.dev6308.app609973.audio.action.START", null, Audioplayer_1582460902_82f94eeb3a.this, AudioService.class);
                startServiceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);
                bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters them and
        // sets them back to null, so every start and stop pair registers them once.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev6308.app609973.broadcast.STATE_CHANGED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.ixlerel.dev6308.app609973.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DOWNLOADING");
            iFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.ERROR");
            iFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.ixlerel.dev6308.app609973.AudioCache.broadcast.LOADED");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, iFilter);
        }

        // Brings the seek bar and title in line with whatever the service is doing at the moment.
        updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist
        if (playlistExpandable && !Audioplayer_1582460902_82f94eeb3a_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also covers a bind still waiting for its connection, so that bind is
        // released as well.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropping seekBar makes the progress runnable stop rescheduling at its next tick. Views
        // are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        if (pendingTrackItem != null) {
            out.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live scroll view only while the dialog shows.
        // Otherwise the key is not written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    out.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play hands the local list to the service and plays its current index, or index 0
            // with no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audioplayer_1582460902_82f94eeb3a.this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlerel.dev6308.app609973.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audioplayer_1582460902_82f94eeb3a.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1582460902_82f94eeb3a.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this list the service changes track. Otherwise only the local
            // current index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audioplayer_1582460902_82f94eeb3a.this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audioplayer_1582460902_82f94eeb3a.this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.LoadReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            String msg = null;
            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.RepeatMode newMode = mode;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Any other mode leaves the
            // repeat setting untouched.
            switch (mode) {
                case OFF: {
                    msg = getString(R.string.repeating_current_song);
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    break;
                }

                case ONE_TRACK: {
                    msg = getString(R.string.repeating_all_songs);
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                }

                case ALL_TRACKS: {
                    msg = getString(R.string.repeat_is_off);
                    newMode = Playlist.RepeatMode.OFF;
                    break;
                }

                default: {
                    return;
                }
            }

            setRepeatMode(newMode, msg);
        }
    }

    private void updateProgressUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // While the service is on this list the seek bar is live and set from its duration and
            // position. A position or duration of -1 shows as 0:00. Otherwise the controls are
            // reset to idle, "no track" and a redrawn list.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    int maxPos = audioService.getDuration();
                    seekBar.setMax(maxPos);

                    // The title comes from the service only when no title view has been found yet,
                    // or when the status is unset or reads no_track, so error and other messages
                    // stay visible.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String timeString;
                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    String totalTimeString;
                    int totalDuration = audioService.getDuration();

                    if (totalDuration != -1) {
                        totalTimeString = TimeFormatter.format(totalDuration);
                    } else {
                        totalTimeString = "0:00";
                    }

                    setTotalTimeText(totalTimeString);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress ticks. progressRunnable reposts
                        // itself while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only while it is on this list,
                        // but the time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist object travels through the manager's static slot rather than the intent, so
        // it is set before the service is started.
        Intent plmIntent = new Intent("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.action.SAVE", null, this, Audioplayer_1582460902_82f94eeb3a_PlaylistManager.class);
        plmIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME", "Audioplayer_1582460902_82f94eeb3a_playlist.json");
        Audioplayer_1582460902_82f94eeb3a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plmIntent);
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, then telephony for ringtones. Each failure gives a toast naming the sound type
        // where one applies.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // A ringtone needs a phone radio. Notification and alarm sounds do not.
                        if ((ringtoneType != RingtoneManager.TYPE_RINGTONE) || hasTelephony()) {
                            Intent mySetRingtoneIntent = new Intent(Audioplayer_1582460902_82f94eeb3a.this, SetRingtoneService.class);
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type to apply.
                            mySetRingtoneIntent.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_ITEM", audioItem);
                            mySetRingtoneIntent.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            mySetRingtoneIntent.putExtra("com.ixlerel.dev6308.app609973.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(mySetRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String soundType = getSoundTypeName(ringtoneType);
                        String errorMsg = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(ringtoneType);
            String errorMsg = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    private void startPlaylistLoad(long maxAgeMillisecs) {
        // The manager loads the saved playlist file and is told the oldest copy it may use, in
        // milliseconds. onCreate passes 0 to turn the age check off and 86,400,000 for one day.
        Intent plmIntent = new Intent("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.action.LOAD", null, this, Audioplayer_1582460902_82f94eeb3a_PlaylistManager.class);
        plmIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME", "Audioplayer_1582460902_82f94eeb3a_playlist.json");
        plmIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(plmIntent);
    }

    /**
     * Maps the RingtoneManager types to labels. Any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int id;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(id);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the fetch state at once, then posts the dialog switch, since this can be called
        // from task callbacks.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";

                    // The empty marker is compared by reference, so only the instance returned by
                    // StreamInfo.empty() counts as no info.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // Example: title "Radio" and song "Tune" give "Radio", two line
                            // breaks, then "Tune". The stream section lists status, current and
                            // unique listeners, peak, maximum and bitrate, one per line.
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcastInfo = statusString + lineSep + currentListeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blank on this path, so the dialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so quick mode changes replace its text instead of queuing new
        // toasts. Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so later no_track checks
        // still see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and both listeners. Later
        // calls only swap its playlist, and then the saved scroll position is restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1582460902_82f94eeb3a));
        } else {
            final PlaylistAdapter p = (PlaylistAdapter)recyclerView.getAdapter();

            if (p != null) {
                p.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // start playlist
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameSource = playlist.isSameAs(currentPlaylist);

                // Autoplay starts only when the service is stopped, or paused on another list, so
                // playback already running on this list continues.
                if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameSource = playlist.isSameAs(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
                    playTrack(0);
                }
            } else {
                // With nothing to start, pendingAutoPlay is left as it is.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    private void playTrack(int trackIndex) {
        boolean startPlayback = false;

        if (playlist != null) {
            // The local current index moves first. The item is taken from the adapter, and nothing
            // plays if the adapter lacks it or no service is bound.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeRequested(false);
                String playAction = audioService.getPlayAction();
                Intent startServiceIntent = new Intent(playAction, null, Audioplayer_1582460902_82f94eeb3a.this, audioService.getClass());
                startServiceIntent.putExtra("com.ixlerel.dev6308.app609973.extra.TRACK_INDEX", trackIndex);
                startService(startServiceIntent);
                // Clearing the view makes the next setTrackTitle look the title view up again.
                trackTitleView = null;

                // Before the connection exists, the same play intent is also bound so
                // onServiceConnected can take over. The progress UI refreshes only when already
                // bound.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    startPlayback = true;
                }

                if (startPlayback) {
                    updateProgressUi();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color = offColor;

            // SHUFFLE tints the button with onColor. SEQUENTIAL and any other mode use the plain
            // shuffle icon with offColor.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE: {
                    color = onColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color = offColor;

            // ONE_TRACK shows the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with
            // onColor, OFF with offColor.
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ScreenUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = onColor;
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives the OFF name, so this returns null only when getPrefs does. A
            // stored name that is not a RepeatMode constant makes valueOf throw.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same as the repeat lookup, with SEQUENTIAL as the default name for a missing key.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev6308.app609973.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Saved preferences win. Then the local playlist, then the service, then OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Saved preferences win. Then the local playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final String timeText;
                int currentTime = audioService.getCurrentPosition();

                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    timeText = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(currentTime);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private void restoreListIndex() {
        // Activity.getPreferences uses a private file for this activity only. Without a saved
        // value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0. The playlist's player
            // state and current track are saved with it, and commit writes them before returning.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private final BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                // Each tick flips the current-time label. isOn starts false, so the first tick
                // hides the label.
                private boolean isOn = false;

                @Override
                public void run() {
                    if (currentTimeView == null) {
                        return;
                    }

                    currentTimeView.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
                    isOn = !isOn;
                }
            }
    );

    private void stopBlinking() {
        if (blinkTimer == null) {
            return;
        }

        // Stopping leaves the label visible. Without a label view the timer keeps running.
        if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public Audioplayer_1582460902_82f94eeb3a() {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        autoPlayTrack = -1;
        // Defaults before onCreate: nothing pending (-1), STREAM player type, and every menu
        // option enabled.
        playerType = PlayerType.STREAM;
        toast = null;
        onColor = -536870913;
        offColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        // Created here, so the handler is tied to the thread that constructs the activity.
        handler = new Handler();
    }

    private boolean canWriteSettings() {
        boolean hasWriteSettings;

        // Before Android M writing system settings needs no runtime grant, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettings = Settings.System.canWrite(this);
        } else {
            hasWriteSettings = true;
        }

        return hasWriteSettings;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private void applyToolbarColors(int primaryColor) {
        // -1 means no colour was given. With a toolbar theme, its primary text colour becomes
        // onColor. With no theme, onColor keeps its previous value.
        if (primaryColor == -1) {
            // no colour given, so take it from the toolbar theme when there is one
            int themeId = ScreenUtils.getResourceIdAttr(Audioplayer_1582460902_82f94eeb3a.this, R.attr.toolbar_theme);

            if (themeId != 0) {
                primaryColor = ScreenUtils.getPrimaryTextColor(ScreenUtils.createThemeContext(Audioplayer_1582460902_82f94eeb3a.this, themeId));
                onColor = primaryColor;
            }
        } else {
            onColor = primaryColor;
        }

        int colorOn = onColor;
        // offColor starts equal to onColor and becomes the theme's secondary text colour when a
        // toolbar theme exists. Play, pause, prev, next and the labels use onColor, and the
        // shuffle and repeat indicators use offColor.
        offColor = colorOn;
        int toolbarTheme = ScreenUtils.getResourceIdAttr(Audioplayer_1582460902_82f94eeb3a.this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            offColor = ScreenUtils.getSecondaryTextColor(ScreenUtils.createThemeContext(Audioplayer_1582460902_82f94eeb3a.this, toolbarTheme), colorOn);
        }

        ImageView playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImg = (ImageView)findViewById(R.id.pause);

        if (pauseImg != null) {
            pauseImg.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(colorOn);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(colorOn);
        }

        ImageView prevImg = (ImageView)findViewById(R.id.prev);

        if (prevImg != null) {
            prevImg.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImg = (ImageView)findViewById(R.id.next);

        if (nextImg != null) {
            nextImg.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImg = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleImg != null) {
            shuffleImg.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImg != null) {
            repeatImg.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);

        if (timeTotalView != null) {
            timeTotalView.setTextColor(colorOn);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no swatch colour. Then only the text and icon colours are updated, from
        // titleColor.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Codes 1 to 3 finish the stored sound request if storage access was granted. A
                // denial does nothing more. The pending pair is cleared after every result,
                // including codes passed on to the base class.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingTrackIndex holds the track index stored by requestSetSound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the button id. A back
        // press or outside tap goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Code and track
     * are stored so the permission result can finish the job.
     */
    private void requestSetSound(final int requestCode, int trackIndex) {
        // The pair is stored before asking, because the rationale dialog and the permission result
        // need it later.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the permission is asked for only after the user presses OK,
            // using the stored request code. Any other answer clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE: {
                                                    ActivityCompat.requestPermissions(Audioplayer_1582460902_82f94eeb3a.this, new String[]{
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

                                                    break;
                                                }

                                                case DialogInterface.BUTTON_NEGATIVE: {
                                                    permissionRequestCode = -1;
                                                    pendingTrackIndex = -1;
                                                    break;
                                                }

                                                default: {
                                                    permissionRequestCode = -1;
                                                    pendingTrackIndex = -1;
                                                    break;
                                                }
                                            }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          permissionRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Storage access is already granted, so the sound is set at once and the pending pair
            // cleared.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        // Opens the system write-settings screen for this app with request code 50.
        // onActivityResult picks the request up again from the stored pair.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE : {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setData(Uri.parse("package:com.ixlerel.dev6308.app609973"));
                                            startActivityForResult(intent, 50);
                                            break;
                                        }

                                        case DialogInterface.BUTTON_NEGATIVE : {
                                            permissionRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                        }

                                        default: {
                                            permissionRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                        }
                                    }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  permissionRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen. If the grant is now present and a
            // request is still pending, it goes on to the storage permission step. Otherwise the
            // pair is cleared.
            case 50: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestSetSound(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both a service and a local playlist exist and the service's playlist
        // matches this one.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service is on this list.
        boolean show = false;

        if (playing) {
            if (isPlayingThisPlaylist()) {
                show = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Applied to the service, the local list and the indicator, then saved. getRepeatMode
        // reads preferences first, so the saved value is what later code sees.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Choosing SHUFFLE reshuffles the local list. The service's list is reshuffled too unless
        // it already shares its order with the local one, so one list is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;

                if (playlist != null) {
                    needsShuffle = !p.sharesOrderWith(playlist);
                }

                if (needsShuffle) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void expandPlaylist() {
        // Puts a fresh playlist with the shared name, AUTOMATIC source and current modes into the
        // manager's static slot. The intent then carries the four track resource array ids and the
        // save file name. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent expandIntent = new Intent("com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582460902_82f94eeb3a_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);

        b.name = "Audioplayer_1582460902_82f94eeb3a/playlist_0";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.ownerClassName = getClass().getName();

        Audioplayer_1582460902_82f94eeb3a_PlaylistManager.setCurrentPlaylist(b.build());
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1582460902_82f94eeb3a_track_files);
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1582460902_82f94eeb3a_track_titles);
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582460902_82f94eeb3a_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1582460902_82f94eeb3a_track_types);
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.FILENAME", "Audioplayer_1582460902_82f94eeb3a_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev6308.app609973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows its spinner while the manager works.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // With no menu item yet, startProgressWhenReady is kept so onCreateOptionsMenu can start the
        // spinner later.
        startProgressWhenReady = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        // Collapsing the action view ends the spinner, and clearing startProgressWhenReady stops a
        // later onCreateOptionsMenu from restarting it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }
}
