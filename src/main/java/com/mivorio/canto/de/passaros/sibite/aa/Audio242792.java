/*
 * Drives a screen that lists a playlist of audio tracks and controls their playback through a
 * bound audio service, while a bound cache service keeps a record of each track's download.
 * onCreate either builds the playlist straight from resource arrays or, when those arrays need
 * expanding, asks a playlist manager service to load or expand it. The manager replies with local
 * broadcasts that replace the playlist field and re-point the list adapter. The audio service
 * reports state, position and now-playing text the same way, and those broadcasts update the seek
 * bar, time labels, title and play/pause buttons. onStart binds both services and registers every
 * receiver, and onStop undoes all of it, so service and broadcast callbacks only arrive between
 * those two calls.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.mivorio.canto.de.passaros.sibite.aa.Playlist.AdvanceReason;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.RepeatMode;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio242792 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys under which onSaveInstanceState stores the track-info dialog contents, the refresh
     * flags and the title text. onCreate reads the same keys back, so a recreated activity can
     * show the same title and reopen the same dialog.
     */
    protected static final String SAVE_SHOW_TRACK_INFO = "ShowingTrackInfo";
    protected static final String SAVE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    protected static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    protected static final String SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    protected static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    protected static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String SAVE_STATUS_TEXT = "StatusText";
    /**
     * These permission request codes double as context-menu group ids. onCreateContextMenu adds
     * the ringtone, notification and alarm items under them, onContextItemSelected passes the
     * group id on as the request code, and onRequestPermissionsResult switches on it.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Value of pendingRequestCode when no set-as action is waiting; each handler resets to it once
     * the action is done or refused.
     */
    private static final int PENDING_ACTION_NONE = -1;
    /**
     * Group id of the share context-menu item. It is never passed to the permission helpers, which
     * only receive the three set-as codes.
     */
    private static final int PENDING_ACTION_SHARE = 4;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the waiting set-as action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the metadata
     * dialog and 3 the indeterminate progress shown while the metadata loads. They share numbers
     * with the request codes but live in a separate id space.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances of the screen; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker compatChecker = new MivorioActivity.ParentChecker();

    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the row
     * position from the item id, so every entry added in onCreateContextMenu must carry the
     * position as its item id.
     */
    private static final int CONTEXT_MENU_SHOW_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_MENU_MANUAL_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_PLAY_ON_ITEM_CLICK_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_CLEAR_ONE_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_ONE_GROUP = 19;
    /**
     * The list scroll row and the playback snapshot go to the activity's own preferences through
     * getPreferences, while the shuffle and repeat keys go to the named file returned by getPrefs.
     */
    private static final String LIST_INDEX_PREF_KEY = "listIndex";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * -1 in pendingTrackIndex or autoPlayTrack means no track is waiting.
     */
    private static final int PENDING_TRACK_NONE = -1;

    /**
     * Background pass that reconciles the cache service's record of each playlist item with the
     * files on disk and with what the audio service is playing. It returns whether any record was
     * rewritten, so onPostExecute redraws the list only then. The activity field has to be set
     * before execute, because doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio242792 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean wifiOnly = CacheSettings.isWifiOnly();
                // When the audio service is bound, the pass also stamps the playing or paused
                // state onto the item now playing. The else branch only checks records against
                // files.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop at the next item instead of finishing the whole playlist.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean isCurrentlyPlayingItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                boolean cachedFileExists = false;
                                // A record flagged as downloaded loses the flag when its file is
                                // gone. While caching is disabled, cachedFileExists stays false,
                                // so every downloaded flag met in the loop is cleared.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled) cachedFileExists = Audio242792.isCachedFile(activity, cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloadFlag(sourceUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Audio242792.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloadFlag(sourceUri, true);
                                    }
                                    else {
                                        activity.cacheService.updateStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records are started only while the wifi-only setting is
                                // on, and only for cacheable items that are not live streams. A
                                // PLAYING or STREAMING record is marked STOPPED unless it is the
                                // item the service is playing from this playlist, which clears
                                // leftover indicators.
                                if (wifiOnly && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) activity.cacheService.download(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentlyPlayingItem) {
                                        activity.cacheService.updateStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The item the service is playing from this playlist is stamped
                            // STREAMING or PLAYING while it plays and PAUSED while paused. A
                            // stopped service leaves its record as it is.
                            if (playingThisPlaylist && isCurrentlyPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.updateStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.updateStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only disk consistency is checked. The continue
                    // statements skip the dirty flag for records that were already consistent, for
                    // example a downloaded item whose file exists, or an item that is neither
                    // flagged nor DOWNLOADED.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (activity.cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                boolean cachedFileExists = false;
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled) cachedFileExists = Audio242792.isCachedFile(activity, cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloadFlag(sourceUri, false);
                                    }
                                    else continue;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Audio242792.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloadFlag(sourceUri, true);
                                    }
                                    else {
                                        activity.cacheService.updateStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask works with Object; onPostExecute casts the result
            // back.
            return new Boolean(dirty);
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // The redraw is skipped after cancellation, when nothing changed, and while the
            // recycler view has no adapter yet.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Receives the audio service broadcasts registered in onStart and mirrors them onto the
     * transport bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The early return drops every broadcast while the service holds a different playlist,
            // so another screen's state, position or error text never lands on these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name the enum lacks, and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and zeroes the seek bar and time
                    // label, before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the progress and blanks the title, unless the title already
                    // reads the no-track text, which is kept.
                    case Stopped:
                        resetProgress(Audio242792.this);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    // Playing re-reads duration, position and title through refreshPlayerControls,
                    // which also restarts the one-second progress poll.
                    case Playing:
                        isControlsRefreshNeeded();
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play again and starts the blinker, which keeps toggling the
                    // current-time label until stopBlinking runs.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker(Audio242792.this);
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the seek bar's units, whose maximum refreshPlayerControls
                    // sets from getDuration; TimeFormatter turns it into the label text.
                    int position = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isControlsDebugEnabled();
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. While the service is
                // stopped, a real title is blanked instead, unless the label already shows
                // no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged; otherwise the error
                // text replaces it and is saved as statusText.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheViewEnabled();
        }
    }
    /**
     * Handles the playlist manager's replies. The playlist itself is not in the intent: it is read
     * from the manager's static getLastPlaylist, which must already hold the result when the
     * broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the one this screen showed, and only then is the loaded
                // copy handed to the service below.
                boolean isCurrentPlaylistLoaded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                // The modes stored in preferences override whatever the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio242792_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist moves the service's current track onto the new object before
                    // refreshAdapter binds that object to the list.
                    adoptPlaylist(Audio242792.this, playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written straight back through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (isCurrentPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isControlsRefreshNeeded();
                    refreshPlayerControls();
                    isControlsDebugEnabled();
                    // A paused service gets its blinking time label back after the controls were
                    // rebuilt.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker(Audio242792.this);
                    }
                    isCacheViewEnabled();
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded from the saved file, expansion from the resource
                // arrays starts instead.
                expandPlaylist();
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding, and the player
                // controls are not rebuilt.
                boolean isCurrentPlaylistExpanded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio242792_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(Audio242792.this, playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylistExpanded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheViewEnabled();
                }
                // The refresh spinner stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws on an unknown status name. Only an expansion error needs
                    // action here: it stops the spinner that expandPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Stays -1 until onCreate fetches the label id from AppLabels; the share texts use it.
     */
    int appLabelId = -1;
    private int toolbarColor;
    /**
     * Remember which set-as action and which row are waiting while the write-settings screen or a
     * permission dialog is open. Every path that finishes or refuses the action resets both to
     * their -1 values.
     */
    private int pendingRequestCode = PENDING_ACTION_NONE;
    private int pendingTrackIndex = PENDING_TRACK_NONE;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls. applyToolbarTheme, run at the end of onCreate and
     * on every toolbar swatch, recomputes both from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindPending covers the gap between bindService and onServiceConnected, so onStart
     * does not bind a second time and onStop still unbinds a connection that has not completed
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver broadcastReceiverAudio;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Last text put in the title label, saved across recreation. Several handlers compare it with
     * the no-track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Flags that decide which entries the context menu and the options menu offer, and whether the
     * matching handlers act.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    /**
     * Flipped by every blinker tick; when true, the next tick shows the time label, otherwise it
     * hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    /**
     * Contents of the track-info dialog, filled by applyTrackInfo and read in onPrepareDialog.
     * They are saved in the bundle so the dialog can be rebuilt with the same text after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Live-stream URL that isNewStream compares against; a stream with the same URL skips the
     * network lookup and shows empty metadata.
     */
    volatile String lastFailedStream;
    /**
     * The metadata lookup in flight and the item it is for. pendingItem survives recreation
     * through the bundle so onPrepareDialog can start the lookup again, while the task itself is
     * cancelled in onDestroy.
     */
    MetadataTask pendingTask;
    AudioItem pendingItem;

    protected LinearLayoutManager layoutManager;
    /**
     * needRefresh keeps the refresh item in the options menu; refreshInProgress asks for the
     * spinner as soon as that item exists.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean refreshInProgress;
    private boolean configChanging;
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played by
     * onServiceConnected or refreshAdapter, whichever has both a playlist and a service first, and
     * then reset, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * The playlist shown in the list. Manager broadcasts and onServiceConnected replace it
     * wholesale, so every holder such as the adapter must be re-pointed with setPlaylist.
     */
    private Playlist playlist;

    /**
     * Views looked up lazily on first use; onStop nulls trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;

    private CacheLoader cacheServiceHolder;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // audioService can still be null after this line, and the checks below guard against
            // that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            isControlsDebugEnabled();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinker(Audio242792.this);
            // Three cases: a service with no playlist or an empty one gets this playlist without
            // autostart; a service already holding the same playlist hands its own object over; a
            // service playing another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist)) {
                    // Taking the service's instance means index changes made by the service appear
                    // in this list without copying.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    isCacheViewEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                }
                isCacheViewEnabled();
                // The autoplay track plays only if the service is stopped, or paused on another
                // playlist, so an active session is not interrupted. It is cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = PENDING_TRACK_NONE;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicator icons follow the values stored in preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Opens the shared cache file in the service, then merges this screen's own cache file
            // into it.
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCache("Audio242792_cache.dat");
            isCacheViewEnabled();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheService makes the download and delete context actions fall back to
            // starting the cache service with intents, and makes cancel-download do nothing.
            cacheBound = false;
            cacheServiceHolder = null;
            cacheService = null;
            isCacheViewEnabled();
        }
    };
    /**
     * Each tick toggles the current-time label between visible and invisible; stopBlinking stops
     * the timer and makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself every 1000 ms only while the service is
     * playing, so the loop ends by itself when playback pauses or stops. A position of -1 means
     * none is known, and the label then shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else isControlsDebugEnabled();
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            // Play first hands this playlist to the service, then starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.prev:
                // Prev and next go through the service when it holds this playlist. Otherwise they
                // only move the list's current index, without playing anything, and redraw the
                // list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }   else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }  else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.indicator_shuffle: {
                // Tapping the shuffle indicator toggles between the two modes; any mode other than
                // SEQUENTIAL turns shuffle off.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs a phone radio; hasTelephony also answers true when the
            // telephony service is unavailable.
            if (allowRingtone && hasTelephony())
                menu.add(PERMISSION_REQUEST_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (allowNotificationSound)
                menu.add(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (allowAlarmSound)
                menu.add(PERMISSION_REQUEST_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (allowShare)
                menu.add(PENDING_ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
            if (item != null && item.isCacheable()) {
                menu.add(CONTEXT_MENU_CACHE_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_MANUAL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_DELETE_ONE_GROUP, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(CONTEXT_MENU_PLAY_GROUP, position, 0, R.string.audio_context_menu_play_inline);
            menu.add(CONTEXT_MENU_PLAY_ON_ITEM_CLICK_GROUP, position, 0, R.string.audio_context_menu_play_background);
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(CONTEXT_MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(CONTEXT_MENU_CLEAR_ONE_GROUP, position, 0, R.string.audio_context_menu_mark_unlistened);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row and is passed to the superclass.
        if (index == -1) return super.onContextItemSelected(item);
        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // metadata lookup for pendingItem.
            case CONTEXT_MENU_SHOW_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Setting a system sound needs write-settings access first and storage permission
            // second. Each request records the action and row so the chain can resume after the
            // system screen or permission dialog returns.
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (allowRingtone) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    return true;
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
                                index);
                    return true;
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    return true;
                }
                break;
            case PENDING_ACTION_SHARE:
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text describes the long-pressed row, not the track now
                            // playing.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to,
                                    AppLabels.getLabel(this, appLabelId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download then play: builds a PLAY intent for the audio service aimed at this row,
            // with this screen's playlist id, title and a pending load intent for the playlist
            // manager, wraps it as an immutable PendingIntent and hands it to the cache service
            // with the download. Live streams and items that are not cacheable fall through.
            case CONTEXT_MENU_CACHE_AND_PLAY_GROUP: {
                AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                // A new request code from IdGenerator for each download, because PendingIntents
                // with equal intents and the same code would be reused instead of carrying new
                // extras.
                int requestCode = IdGenerator.next();
                Playlist queuedPlaylist = playlist;
                String title = audioItem.title;
                intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                if (queuedPlaylist != null) {
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID", queuedPlaylist.id);
                }
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio242792_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
                }
                Intent loadIntent = Audio242792_PlaylistManager.createLoadIntent(this, "Audio242792_playlist.json");
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent pi = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                if (pi == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                // With the cache service unbound, the same request goes out as a DOWNLOAD intent
                // that starts the service with the autoplay PendingIntent attached.
                if (cacheService != null) {
                    cacheService.startDownload(audioItem.uri, false, true, pi);
                }
                else {
                    intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", pi);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_MENU_MANUAL_DOWNLOAD_GROUP: {
                AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                if (cacheService != null) {
                    cacheService.download(audioItem.uri);
                }
                else {
                    intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP: {
                if (playlist == null || cacheService == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) break;
                cacheService.cancelDownload(audioItem.uri);
                return true;
            }
            case CONTEXT_MENU_PLAY_GROUP:
            case CONTEXT_MENU_PLAY_ON_ITEM_CLICK_GROUP:
                playTrack(index);
                return true;
            case CONTEXT_MENU_PAUSE_GROUP: {
                // Pause and stop act only on the row the service is playing from this playlist;
                // startIndex and autostart are reset before the command is sent.
                if (audioService == null || playlist == null) break;
                if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) break;
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            case CONTEXT_MENU_STOP_GROUP: {
                if (audioService == null || playlist == null) break;
                if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) break;
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            case CONTEXT_MENU_CLEAR_ONE_GROUP: {
                // Marking a track unlistened resets its saved progress to 0, and for the track now
                // playing the service also seeks to 0. Without a bound audio service nothing
                // changes, even when the cache service is bound.
                if (audioService == null || playlist == null) break;
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getUri(index), 0);
                    changed = true;
                }
                if (!changed) break;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_DELETE_ONE_GROUP: {
                AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
                if (audioItem == null) break;
                if (cacheService != null) {
                    cacheService.deleteCacheFile(audioItem.uri);
                }
                else {
                    intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch also end here, so the selection counts as handled
        // even when nothing was done.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with access granted, the waiting action moves on to
        // the storage-permission step; without it, the waiting action is forgotten.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != PENDING_ACTION_NONE &&
                        pendingTrackIndex != PENDING_TRACK_NONE)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = PENDING_ACTION_NONE;
                pendingTrackIndex = PENDING_TRACK_NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio242792_activity_title);
        // Inflates the transport bar into its stub. setInflatedId(-1) leaves the inflated root
        // with the id from its own layout instead of assigning one.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null) controlsStub.setVisibility(View.GONE);
        }
        // The null checks let these lookups run once; the same fields are also filled lazily by
        // the helpers.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) appLabelId = AppLabels.getLabelId(this);
        // Set when a track-info dialog was open or a lookup was in progress before recreation; it
        // makes the playlist reload below accept only a fresh file.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOW_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastFailedStream = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreating the activity does not
            // play the track again.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", PENDING_TRACK_NONE);
        }
        autoPlayPending = false;
        // When the manager is not already busy, the resource arrays decide whether the playlist
        // must be expanded. Expandable playlists are loaded through the manager; the others are
        // built synchronously from the arrays and bound at once.
        if (!Audio242792_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio242792_track_types,
                    R.array.Audio242792_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; with a
                // restored dialog it is 0.
                long maxAge = showingTrackInfo || restoringTrackInfo ? 0 : 24L * 60L * 60L * 1000L;
                refreshPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio242792/playlist_720932_688754_242792";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio242792_track_files, R.array.Audio242792_track_titles,
                        R.array.Audio242792_track_descriptions, R.array.Audio242792_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, its broadcast will supply the playlist, so only the flags
            // are recomputed on a fresh start, and the spinner restarts if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio242792_track_types,
                        R.array.Audio242792_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio242792_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // The hardware volume keys adjust media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout mAdBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mAdBanner);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 means the control tint is derived from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so the dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return trackInfoDialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup, clears the pending item
                // and removes the dialog so the next showDialog builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed, the share item is pinned to the toolbar with its own icon;
        // otherwise it is removed.
        if (allowShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists. Its reference is kept so the
        // spinner can be attached, and a refresh requested before the menu existed starts its
        // spinner now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata lookup and stops the blinker before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The shuffle items leave handled false, so the superclass also sees them. The repeat items
        // count as handled only when a playlist exists.
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, plus the URI of a remote item. Without a
                // service track it falls back to the playlist's current item, and with neither it
                // shares the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) shareText = getString(R.string.listening_to, title);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) shareText = getString(R.string.listening_to,
                        AppLabels.getLabel(this, appLabelId));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row and playback state first, then asks the manager to expand
                // the playlist again.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Snapshots the scroll row and playback state to preferences each time the screen leaves
        // the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills each section from the trackInfo fields; a section whose value is null or empty
            // hides its heading, rule and text together, and an empty title shows the no-title
            // string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                View heading;
                View line;
                TextView text;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text has been laid out.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // pendingItem is set from the context menu or restored from the bundle. When it is
            // null, the dialog is removed with a toast through a posted call, after this callback
            // returns.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live-stream URL is queried only if it differs from the one stored in
                // lastFailedStream. Otherwise the dialog goes straight to showing the item with empty
                // metadata.
                if (item.type.isLiveStream()) {
                    // Live streams are queried by URL on a background task, whose callback
                    // receives the activity and the item.
                    if (isNewStream(item.uri)) {
                        this.pendingItem = item;
                        LiveStreamInfoTask metadataTask = new LiveStreamInfoTask(new Audio242792StreamInfoCallback(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }  else
                        showTrackInfo(item, TrackInfo2.empty());
                } else {
                    this.pendingItem = item;
                    // Non-asset items are looked up remotely; asset items are opened from the
                    // app's assets under the playlist folder, so folder F and uri a.mp3 give
                    // F/a.mp3.
                    if (!item.isAsset()) {
                        RemoteInfoTask metadataTask = new RemoteInfoTask(new Audio242792AssetInfoCallback(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(new Audio242792AssetInfoCallback(this, item));
                        pendingTask = metadataTask;
                        try {
                            String trackPath = item.uri;
                            String folder = playlist != null ? playlist.folder
                                    : "Audio242792/playlist_720932_688754_242792";
                            // A null or empty folder means the uri is already the full asset path.
                            if (folder != null && !"".equals(folder))
                                trackPath = folder + "/" + trackPath;
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Audio242792ShowOwnInfo(this, item));
                        }
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio242792InfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menuToPrepare) {
        // Checks the submenu entries that match the stored modes each time the menu opens; any
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleMenuItem = menuToPrepare.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu menu = shuffleMenuItem.getSubMenu();
            if (menu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = menu.findItem(id);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menuToPrepare.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu menu = repeatModeItem.getSubMenu();
            if (menu != null) {
                RepeatMode repeatModeValue = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatModeValue) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem repeatItem = menu.findItem(id);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menuToPrepare);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first grant result is checked, since each request asks for the single storage
        // permission. The waiting action is cleared whatever the outcome, including codes passed
        // to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = PENDING_ACTION_NONE;
        pendingTrackIndex = PENDING_TRACK_NONE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's saved status decides: EXPANDED starts a new
        // expansion, SAVED reloads a file up to one day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio242792_PlaylistManager.readStatus(this);
            if (status != PlaylistStatus.EXPANDED) {
                if (status == PlaylistStatus.SAVED)
                    refreshPlaylist(24L * 60L * 60L * 1000L);
            }
            else
                expandPlaylist();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is stored only while a lookup is waiting, which is how onCreate knows to
        // restart it.
        if (pendingItem != null) outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
        outState.putString(SAVE_LAST_BAD_HTML, lastFailedStream);
        outState.putBoolean(SAVE_SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view and saved only while the dialog is showing;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // serviceBindPending blocks a second bind before the connection arrives.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent anIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this,
                    AudioService.class);
            anIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            bindService(anIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether bindService succeeded, so onStop only unbinds a real
            // binding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // onStop unregisters and nulls each receiver, so these null checks register each one once
        // per start.
        if (broadcastReceiverAudio == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastReceiverAudio = new AudioServiceReceiver();
            if (broadcastReceiverAudio != null)
                broadcastManager.registerReceiver(broadcastReceiverAudio, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Draws the controls now; while the service is not bound yet they show the idle state
        // until onServiceConnected refreshes them.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it, then releases
        // everything onStart acquired.
        if (playlistExpandable && !Audio242792_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (broadcastReceiverAudio != null) {
            broadcastManager.unregisterReceiver(broadcastReceiverAudio);
            broadcastReceiverAudio = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these view references forces fresh lookups after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio242792_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return compatChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // A background of -1 keeps the previous bar colour; the title colour always retints the
        // controls, with -1 falling back to the toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout music_controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    // Fixed-value flags; their results are not used by the callers.
    static boolean isControlsRefreshNeeded() { return true; }

    static boolean isControlsDebugEnabled() { return false; }

    static boolean isNowPlayingUpdateEnabled() { return true; }

    static boolean isCacheViewEnabled() { return false; }

    /**
     * Fills the dialog fields. With real stream metadata, the title gets the current song appended
     * after a blank line, and the stream section lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Otherwise only the item title is used and that section
     * stays empty, which hides it. Artist, album and year are cleared in both cases.
     */
    static void applyTrackInfo(Audio242792 activity, AudioItem item, TrackInfo2 trackInfo2) {
        // The object returned by TrackInfo2.empty() is compared by reference and treated as no
        // metadata.
        if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            activity.trackInfoTitle = trackInfo2.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo2.getSongTitle() : item.title;
            // A status of 0 reads as offline, any other value as online.
            activity.trackInfoShoutcast = activity.getString(trackInfo2.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline) + lineSeparator +
                    activity.getString(R.string.metadata_current_listeners,
                            trackInfo2.currentListeners, trackInfo2.uniqueListeners) + lineSeparator +
                    activity.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + lineSeparator +
                    activity.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + lineSeparator +
                    activity.getString(R.string.metadata_bitrate, trackInfo2.bitrate);
        }
        else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    private void setCurrentTimeText(String timeText) {
        // The label is looked up on first use; a layout without it makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the label is missing, so the text is still saved across
        // recreation.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    static void startBlinker(Audio242792 activity) {
        if (activity.blinker != null)
            activity.blinker.start();
    }

    private boolean isPlayingThisPlaylist() {
        // Whether two playlists are the same is decided by Playlist.isSameAs, not by reference
        // equality.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlayerControls() {
        // Rebuilds the transport bar. With this playlist in the service it enables seeking, sets
        // the maximum to the track duration, fills both times and restarts the poll; otherwise it
        // disables the bar, zeroes the times, shows the no-track title and redraws the list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when the label is missing or
                    // reads no-track, so an error message shown there is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    String position = "0:00";
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        position = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(position);
                    int total = audioService.getDuration();
                    position = "0:00";
                    // A duration of -1 leaves the total label at 0:00.
                    if (total != -1)
                        position = TimeFormatter.format(total);
                    setTotalTimeText(position);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else
                    seekBar.setProgress(0);
                // Only drags by the user seek, and only while the service holds this playlist; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {  }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share line for one item. Title Song with artist Ann and album Blue gives Song
     * (Ann, Blue); with only an album it gives Song (Blue). A remote item gets a space and its URI
     * appended, and an item without a title uses its URI alone. The result is wrapped in the
     * listening-to string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String track = currentItem.title;
            if (track != null && track.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = track;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) nowPlaying += ", " + album;
                        if (hasYear) nowPlaying += ", " + year;
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) nowPlaying += ", " + year;
                    }
                    else if (hasYear) nowPlaying += year;
                    nowPlaying += ")";
                }
                if (currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += currentItem.uri;
                }
            }
            else {
                String trackSource = currentItem.uri;
                if (trackSource != null && trackSource.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    static void resetProgress(Audio242792 activity) {
        // Looks the seek bar up again if it was dropped in onStop, then zeroes it and the time
        // label.
        if (activity.seekBar == null)
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);
        activity.setCurrentTimeText("0:00");
    }

    static boolean isCachedFile(Audio242792 activity, String file) {
        // False without a bound cache service or with an empty file name; otherwise it checks that
        // the file exists at the service's cache path.
        return activity.cacheService != null &&
                file != null && file.length() > 0 &&
                new File(activity.cacheService.getCachePath(file)).exists();
    }

    private void playTrack(int pos) {
        // Moves the playlist's index first, then sends PLAY for that position. The adapter
        // supplies the item, so a position it cannot resolve sends nothing.
        if (playlist != null) playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", pos);
            startService(intent);
            // Nulling the title view forces a fresh lookup on the next title update.
            trackTitleView = null;
            // Without a bound service, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls later.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else refreshPlayerControls();
        }
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before Android 6.0 (API 23) write-settings access is granted at install time, so the
        // check returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private String getSetTypeLabel(int setType) {
        int textId;
        // Throws IllegalArgumentException for any type other than the three RingtoneManager
        // constants.
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return getString(textId);
    }

    private void setTrackAs(int currentTrackPosition, int setType) {
        // Needs mounted external storage, a valid row and an item that is not a live stream; a
        // ringtone also needs telephony. The work itself goes to SetRingtoneService with the item,
        // its folder and the type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String setTypeString = getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(setType));
            Toast.makeText(this, setTypeString, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(currentTrackPosition) ?
                    playlist.getItem(currentTrackPosition) : null;
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    boolean hasTelephony = hasTelephony();
                    if (hasTelephony || setType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", setType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String setTypeString = getString(R.string.unable_to_set_live_stream,
                            getSetTypeLabel(setType));
                    Toast.makeText(this, setTypeString, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Asks first in an in-app dialog. OK opens the system write-settings page for this package
        // with REQUEST_WRITE_SETTINGS, while cancel or back forgets the waiting action.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = PENDING_ACTION_NONE;
                        pendingTrackIndex = PENDING_TRACK_NONE;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = PENDING_ACTION_NONE;
                pendingTrackIndex = PENDING_TRACK_NONE;
            }
        };
        showConfirmDialog(message, yesNoListener, cancelListener);
    }

    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE means no
        // phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void stopBlinking() {
        // Does nothing until the time label has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        // Final step of the set-as chain. With storage permission already granted it runs
        // setTrackAs at once and clears the waiting state. Otherwise it asks, through a rationale
        // dialog when the system suggests one, and onRequestPermissionsResult finishes the job
        // with pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener yesNoListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio242792.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = PENDING_ACTION_NONE;
                                pendingTrackIndex = PENDING_TRACK_NONE;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = PENDING_ACTION_NONE;
                        pendingTrackIndex = PENDING_TRACK_NONE;
                    }
                };
                showConfirmDialog(message, yesNoListener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
        }
        else
        {
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = PENDING_ACTION_NONE;
            pendingTrackIndex = PENDING_TRACK_NONE;
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist carrying only folder, source, modes and id, then asks
        // it to expand the resource arrays and save the result to the JSON file. The
        // PLAYLIST_EXPANDED broadcast brings the result back.
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio242792_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio242792/playlist_720932_688754_242792";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio242792_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio242792_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio242792_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio242792_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio242792_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio242792_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Replaces the refresh item with a progress view.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // Start it once the refresh menu item has been created.
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        // The request flag is cleared even when the menu item does not exist yet, so a stale
        // request does not start later.
        refreshInProgress = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, 0 when none is, plus the playlist's state and
            // index; refreshAdapter scrolls back to the row. commit writes synchronously.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF_KEY, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private RepeatMode getRepeatMode() {
        // The stored value wins and defaults to OFF; the playlist, service and OFF fallbacks apply
        // only when no preferences object is returned. valueOf throws if the stored name is not a
        // RepeatMode.
        SharedPreferences preferences = getPrefs();
        RepeatMode repeatMode = preferences != null ?
                RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY,
                        RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default.
        SharedPreferences preferences = getPrefs();
        ShuffleMode shuffleMode = preferences != null ?
                ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY,
                        ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes.
        return getSharedPreferences(
                "com.mivorio.canto.de.passaros.sibite.aa.AudioActivity",
                MODE_PRIVATE);
    }

    static void adoptPlaylist(Audio242792 activity, Playlist adoptedPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service. If the service holds a
        // playlist that does not match this screen's and is not the same as the adopted one,
        // nothing changes. Otherwise the service's current track is made current in the new object
        // and the service's state is copied onto it before setPlaylist.
        if (activity.audioService != null && adoptedPlaylist != null) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.matches(activity.playlist)) {
                    if (!audioServicePlaylist.isSameAs(adoptedPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one being
                    // played. Otherwise the item is searched, by item first and by URI second; for
                    // example, if index 3 now holds a different track, the playing track's new
                    // index is used.
                    if (trackIndex == -1 ||
                            !AudioItem.isSame(audioServicePlaylist.getItem(trackIndex),
                                    activity.audioService.getCurrentItem())) {
                        AudioItem audioItem = activity.audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = adoptedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = adoptedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the adopted playlist's index
                    // unchanged.
                    if (adoptedPlaylist.isValidIndex(trackIndex))
                        adoptedPlaylist.setCurrentIndex(trackIndex);
                }
                adoptedPlaylist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(adoptedPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.action.SAVE",
                null, this, Audio242792_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio242792_playlist.json");
        Audio242792_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The lookup has ended: the next one starts afresh.
     */
    void clearPendingTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private void refreshPlaylist(long maxAgeMilliseconds) {
        // The maximum age goes to the manager; a PLAYLIST_NOT_LOADED reply leads to
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.action.LOAD",
                null, this, Audio242792_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio242792_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private void refreshAdapter() {
        // Creates the adapter on first use and re-points it afterwards, restores the saved scroll
        // row, then consumes a waiting autoplay under the same stopped-or-paused-elsewhere rule as
        // onServiceConnected.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio242792);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt(LIST_INDEX_PREF_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistLoaded =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !currentPlaylistLoaded)
                    playTrack(autoPlayTrack);
                autoPlayTrack = PENDING_TRACK_NONE;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean currentPlaylistLoaded =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !currentPlaylistLoaded)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private boolean isNewStream(String url) {
        // False for a null URL and for the URL stored in lastFailedStream.
        return url != null && !url.equals(lastFailedStream);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        // Called when a lookup finishes or is skipped. It clears the pending lookup at once and
        // switches dialogs in a posted runnable on the main thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(Audio242792.this, item, trackInfo2);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any
        // other mode reset the drawable and use inactiveColor.
        ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Drawable modeDrawable =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    modeButton.setImageDrawable(modeDrawable);
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    Drawable modeDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    modeButton.setImageDrawable(modeDrawable);
                    color = inactiveColor;
                    modeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            modeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Applies the mode to this screen's playlist and to the service's. When both already share
        // the same order after this one was shuffled, for example because they are the same
        // object, the service's is not shuffled again.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean needsShuffle =
                        playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored with commit; a toast appears only for a non-empty message, and the
        // menu paths pass null.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS get activeColor, while
        // OFF and any other mode get inactiveColor.
        ImageView modeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeButton != null) {
            int color = 0;
            Drawable modeDrawable;
            switch (repeatMode) {
                case OFF:
                    modeDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    modeButton.setImageDrawable(modeDrawable);
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    modeDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    modeButton.setImageDrawable(modeDrawable);
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    modeDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    modeButton.setImageDrawable(modeDrawable);
                    modeButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    modeDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    modeButton.setImageDrawable(modeDrawable);
                    color = inactiveColor;
                    modeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            modeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The mode goes to the service through setRepeatMode, to this playlist directly, and then
        // to preferences.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, yesNoListener).
                setNegativeButton(android.R.string.cancel, yesNoListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    private void showToast(String message) {
        // Reuses one Toast, so quick toggles replace the message instead of queuing several
        // toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this playlist is the one playing; otherwise play
        // shows, even when another playlist plays.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void applyToolbarTheme(int detailColor) {
        // With -1, activeColor comes from the toolbar theme's text colour when the theme attribute
        // resolves, and otherwise keeps its value. inactiveColor is derived from activeColor
        // through the theme. Transport buttons and times take activeColor, while the shuffle and
        // repeat indicators take inactiveColor until updateShuffleIcon or updateRepeatIcon retint
        // them.
        if (detailColor == -1) {
            int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0) {
                detailColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_id));
                activeColor = detailColor;
            }
        }
        else
            activeColor = detailColor;
        inactiveColor = activeColor;
        int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme_id), activeColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView trackPosition = (TextView) findViewById(R.id.time_current);
        if (trackPosition != null) trackPosition.setTextColor(activeColor);
        ImageView seekPrev = (ImageView) findViewById(R.id.prev);
        if (seekPrev != null) seekPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView seekNext = (ImageView) findViewById(R.id.next);
        if (seekNext != null) seekNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleTrack = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleTrack != null) shuffleTrack.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatTrack = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatTrack != null) repeatTrack.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView trackDuration = (TextView) findViewById(R.id.time_total);
        if (trackDuration != null) trackDuration.setTextColor(activeColor);
    }
}
