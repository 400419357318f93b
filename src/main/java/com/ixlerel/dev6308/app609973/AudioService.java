package com.ixlerel.dev6308.app609973;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. Commands arrive as intents; state, position,
 * title and errors go out as local broadcasts. The playlist instance is shared with the screen,
 * so its current index and modes are the ones the screen shows.
 */
public class AudioService extends Service {

    public enum PlayState {
        /**
         * The names go out in STATE_CHANGED and are copied to playlist.playerState.
         */
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.ixlerel.dev6308.app609973.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev6308.app609973.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev6308.app609973.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev6308.app609973.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ixlerel.dev6308.app609973.audio.action.NEXT";
    /**
     * Extras and actions are built from these prefixes, such as EXTRA + "TRACK_INDEX" and
     * BROADCAST + "STATE_CHANGED".
     */
    private static final String EXTRA = "com.ixlerel.dev6308.app609973.extra.";
    private static final String BROADCAST = "com.ixlerel.dev6308.app609973.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    // The cache index file all screens set on the cache service.
    private static final String CACHE_FILE = "audio_cache.dat";

    // The running service, for the playlist managers' hand-off.
    private static AudioService instance;

    // Where a prepared track starts when a resume was requested; the screens clear both before
    // each command.
    public int startPosition;
    private boolean resumeRequested;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Only setState changes this.
     */
    private PlayState state = PlayState.Stopped;
    /**
     * True from onPrepared until the player is released. Duration, position and seekTo touch the
     * player only while this is true.
     */
    private boolean trackLoaded;
    private boolean streaming;
    private String nowPlayingText = "";
    // Index where this run of playback began; a shuffled run with repeat off ends before it.
    private int firstIndex = -1;
    // A deferred PLAY waiting for its playlist from the playlist manager.
    private String pendingPlaylistId;
    /**
     * -1 means the current or first track, as in play.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            trackLoaded = true;
            // The seek happens only when a resume was requested and the start is past 0; otherwise
            // the track starts from the beginning.
            if (resumeRequested && startPosition > 0) {
                mp.seekTo(startPosition);
            }
            mp.start();
            setState(PlayState.Playing);
        }
    };

    // A finished track moves on by the repeat mode: ONE_TRACK replays it, ALL_TRACKS wraps round
    // at the end of the play order and OFF stops there.
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                // State is Playing here, not Paused, so play builds a new player and the track
                // restarts.
                play(playlist.getCurrentIndex());
            } else {
                next();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(getString(R.string.error_playing_track, nowPlayingText));
            // Returning true keeps MediaPlayer from also calling the completion listener.
            return true;
        }
    };

    /** Called by the playlist managers on their worker thread after a saved playlist loads. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called with a newly expanded playlist; a deferred PLAY waiting for it plays its track.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // Moves to the main thread, where the service does all its work.
    private static void handOver(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The instance is read when this runs, so a service destroyed in the meantime is
                // skipped. Only the playlist whose id matches the waiting PLAY is taken.
                if (service != null && p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    // An empty playlist ends the wait without playing anything.
                    if (p.size() > 0) {
                        service.setPlaylist(p);
                        // A handed-over playlist starts a new run, so firstIndex is reset before
                        // play sets it.
                        service.firstIndex = -1;
                        service.play(service.pendingTrackIndex);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so playlists handed over from now on find this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android 8; before that the channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // An absent index is -1, which plays the current or first track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A PLAY sent after a download names its playlist. One the service does not hold is
            // loaded by its manager and played when onPlaylistLoaded hands it over.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Otherwise the command plays at once: with no id, with no load intent, or with
                // the named playlist already held.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // The title shows while the playlist loads.
                setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent ends the wait, and nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                firstIndex = -1;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing; it is ignored during Preparing.
            if (state == PlayState.Playing) {
                player.pause();
                setState(PlayState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // Previous ignores the repeat mode and plays whatever index previous() leaves
                // current.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // A killed service is not recreated to resume playback.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** -1 plays the current track, or the first; a paused track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // -1 maps to the current index if it is valid, otherwise to 0. Any other index has to
            // pass getItem.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index becomes current before the resume check, so the screen shows it even when the
        // track only resumes.
        playlist.setCurrentIndex(index);
        // The first index of a run stays until stop or a new PLAY resets it; next uses it to end
        // shuffled runs.
        if (firstIndex == -1) {
            firstIndex = index;
        }
        // Resuming needs Paused and the same uri and type; anything else builds a new player and
        // starts the track over.
        if (state == PlayState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlayState.Playing);
            return;
        }
        releasePlayer();
        currentItem = item;
        // An empty or missing title falls back to the uri.
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlayState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // Sources are tried in order: the asset, then a stored cached copy, then the uri over the
        // network.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        try {
            if (item.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                // An asset's uri is relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed right after setDataSource returns; the player does not
                // use it after that call.
                fd.close();
            } else if (cache != null && cache.isStored(item.uri)) {
                streaming = false;
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                streaming = true;
                // This covers live streams and remote files not yet stored.
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows. Errors during preparation go to errorListener, not
            // the catch below.
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    // Next in play order; at the end of the order ALL_TRACKS and ONE_TRACK wrap round and OFF
    // stops. A shuffled order has no fixed end, so there a run ends before its first track.
    private void next() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int from = playlist.getCurrentIndex();
        playlist.next(Playlist.LoadReason.MANUAL);
        int to = playlist.getCurrentIndex();
        // Sequential order ends when the index wraps to at or below where it was, e.g. from 4 to 0
        // in five tracks, or from 0 to 0 in one track. Shuffled order ends on reaching firstIndex
        // again.
        boolean atEnd = (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) ? (to == firstIndex) : (to <= from);
        if (atEnd && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            play(to);
        }
    }

    private void stop() {
        // stop also ends the service, and firstIndex is reset, so a later command starts a new
        // run.
        releasePlayer();
        firstIndex = -1;
        setState(PlayState.Stopped);
        stopSelf();
    }

    // Stops playback with the message shown in place of the title; ERROR goes out after Stopped,
    // which clears the title.
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        // Works with no player; trackLoaded is always cleared.
        if (player != null) {
            player.release();
            player = null;
        }
        trackLoaded = false;
    }

    // The playlist's state is updated first, since the screens redraw their rows from it.
    private void setState(PlayState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        broadcast(intent);
        // Stopped removes the notification. Paused leaves the foreground but keeps the
        // notification showing. Preparing and Playing post it again with the current title.
        if (newState == PlayState.Stopped) {
            stopForeground(true);
        } else if (newState == PlayState.Paused) {
            stopForeground(false);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    // Tapping the notification opens the screen that owns the playlist.
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            // fromNotification marks the launch. SINGLE_TOP reuses the screen when it is already
            // on top.
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with UPDATE_CURRENT makes each rebuild replace the extras of the same
            // PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        // Null becomes empty, so receivers never get a null text.
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayState.Playing;
    }

    public boolean isPaused() {
        return state == PlayState.Paused;
    }

    public boolean isStopped() {
        return state == PlayState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayState.Preparing;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    /** True while playing a remote file or live stream by URL rather than an asset or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The current track plays on; the next one comes from this playlist. */
    public void setPlaylist(Playlist playlist) {
        // The playlist takes on the current state, so its rows show it at once.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms, -1 with no track loaded. */
    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    /**
     * In ms, -1 with no track loaded, like getDuration.
     */
    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared. The broadcast carries the requested position, not
        // one read back from the player.
        if (trackLoaded) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode is stored on the playlist and is lost when there is none.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and shuffle reads SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let screens build command intents without access to the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
