package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer. A screen binds with the START action to read
 * the state, and starts the service with the actions of getPlayAction() and its siblings; every
 * change goes out as a local broadcast. Asset tracks play through their file descriptor (playlist
 * folder + "/" + file), remote files and streams by URL. While a track is loaded a notification
 * shows it, with controls that send the same actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, to which the playlist managers' hooks hand the playlists they read.
     */
    private static AudioService instance;

    /**
     * While autoStart is set, the row that setPlaylist starts as soon as it is given the awaited
     * playlist. The screens hand their playlist over with startIndex 0 and autoStart off, and
     * send the track to play as TRACK_INDEX.
     */
    public int startIndex;
    private boolean autoStart;
    private String awaitedPlaylistId;
    private String awaitedTitle;
    private BroadcastReceiver managerReceiver;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
                stopSelf();
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            } else if (ACTION_PREVIOUS.equals(action)) {
                skip(false);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        setAutoStart(false);
        stopForeground(true);
        notificationManager.cancel(R.id.audio_playback_notification);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager, on its worker thread, with each playlist it has read. A PLAY
     * request that waits for this playlist then starts its track.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager when it has expanded a playlist, with the expanded playlist.
     * Like onPlaylistLoaded, it serves only a PLAY request waiting for that playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isAwaited(playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist that PLAY, NEXT and PREVIOUS act on. The current track keeps playing
     * until one of them asks for another, unless a PLAY request waits for this playlist: then
     * its track (startIndex) starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (isAwaited(playlist)) {
            int index = startIndex;
            setAutoStart(false);
            playTrack(index);
        }
    }

    /**
     * Off, it drops a PLAY request that waits for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            awaitedPlaylistId = null;
            if (managerReceiver != null) {
                broadcastManager.unregisterReceiver(managerReceiver);
                managerReceiver = null;
            }
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is prepared: playing or paused.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The current track comes over the network (a remote file or a live stream).
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * The track last started, or null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Position in the current track in milliseconds, -1 without a prepared track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the current track in milliseconds, -1 without a prepared track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * Moves within the prepared track; POSITION_CHANGED follows once the player got there.
     */
    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    /**
     * The modes live in the playlist, which the screens set too. Without a playlist they are OFF
     * and SEQUENTIAL.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY resumes the paused track when TRACK_INDEX (default: the playlist's current row) names
     * it, and otherwise plays that row from the start. With a PLAYLIST_ID other than the held
     * playlist's, as sent when a download finishes, the track waits for its playlist instead.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (state == PlaybackState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /**
     * Asks the playlist's manager to load it (PLAYLIST_LOAD_INTENT) and keeps the track to start
     * when onPlaylistLoaded brings it. If the manager reports PLAYLIST_NOT_LOADED under its
     * action prefix, the request ends with an ERROR broadcast.
     */
    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        setAutoStart(false);
        autoStart = true;
        awaitedPlaylistId = playlistId;
        startIndex = Math.max(index, 0);
        awaitedTitle = intent.getStringExtra(EXTRA_TITLE);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    setAutoStart(false);
                    sendError(awaitedError());
                }
            };
            broadcastManager.registerReceiver(managerReceiver,
                    new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED"));
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setAutoStart(false);
                sendError(awaitedError());
            }
        }
    }

    private String awaitedError() {
        return awaitedTitle != null ? getString(R.string.audio_service_error_playing, awaitedTitle)
                : getString(R.string.audio_service_error_playlist);
    }

    private boolean isAwaited(Playlist candidate) {
        return autoStart && candidate != null && awaitedPlaylistId != null
                && awaitedPlaylistId.equals(candidate.id) && candidate.isValidIndex(startIndex);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * NEXT and PREVIOUS move through the playlist in its play order and under its repeat mode.
     * While a track is loaded the new one plays; when stopped only the current row moves. At the
     * end of the playlist without repeat nothing changes.
     */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        int before = playlist.getCurrentIndex();
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        int after = playlist.getCurrentIndex();
        if (after == before) {
            return;
        }
        if (state == PlaybackState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            playTrack(after);
        }
    }

    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (!TextUtils.isEmpty(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track is followed by the next in play order; under ONE_TRACK it plays again,
     * and after the last one without repeat playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stopPlayback();
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        int after = playlist.getCurrentIndex();
        if (after == before && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stopPlayback();
        } else {
            playTrack(after);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        broadcast(intent);
    }

    /**
     * Stopped goes out before ERROR, so a screen that clears its title on Stopped still shows the
     * message.
     */
    private void fail() {
        String message = getString(R.string.audio_service_error_playing, nowPlayingText);
        stopPlayback();
        sendError(message);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * In the foreground while preparing or playing; a paused track keeps a notification that can
     * be swiped away; stopped, there is none.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_playback_notification);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_service_previous),
                        actionIntent(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_service_play),
                    actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_service_pause),
                    actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next),
                actionIntent(ACTION_NEXT));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop),
                actionIntent(ACTION_STOP));
        // The playlist id is the class name of the screen that owns it.
        if (playlist != null && !TextUtils.isEmpty(playlist.id)) {
            Intent screen = new Intent().setClassName(this, playlist.id);
            screen.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        } else {
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
