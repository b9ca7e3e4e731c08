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

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu callbacks, so each row tap arrives in
 * onItemClick and each long press in onCreateContextMenu with the row index.
 */
public class Audio238756 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each constant must be
     * used with the same key on both sides, or the track-info lookup and dialog state are lost
     * when the activity is recreated.
     */
    private static final String KEY_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_MISC = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESC = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh menu state: whether the playlist comes from the expandable
     * resources, whether the refresh item is kept in the menu, and whether its spinner must start
     * once the menu exists.
     */
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";

    /**
     * Key for the title-line text, so a recreated activity shows the same text before the service
     * reconnects.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids. Showing DIALOG_LOOKING_UP makes onPrepareDialog start a metadata lookup,
     * and the lookup's result closes it and opens DIALOG_TRACK_INFO through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOOKING_UP = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * sound assignment waiting in pendingRequestCode and pendingTrackIndex.
     */
    private static final int REQ_CODE_SETTINGS_PERM = 50;

    /**
     * Context-menu group ids. Every item's own id is the row index, so onContextItemSelected picks
     * the action from the group alone; the values only have to differ from one another.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_CACHED = 14;
    private static final int GROUP_PLAY_CACHED_LINK = 15;
    private static final int GROUP_PAUSE_CACHED = 16;
    private static final int GROUP_STOP_CACHED = 17;
    private static final int GROUP_CLEAR_POSITION = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Kinds of sound assignment. The same numbers are passed as runtime permission request codes,
     * so onRequestPermissionsResult can tell from the code alone which RingtoneManager type to set
     * once storage access is granted.
     */
    private static final int CTXID_SET_RINGTONE = 1;
    private static final int CTXID_SET_NOTIFICATION = 2;
    private static final int CTXID_SET_ALARM = 3;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True while the track-info dialog is up. It is saved across recreation, which makes onCreate
     * load the playlist with a zero maximum age and lets onPrepareDialog refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * URI of a stream whose lookup is recorded as failed; differsFromLastBad compares against it
     * so the same live stream is not queried again. volatile makes a write from another thread
     * visible to the UI thread that reads it.
     */
    volatile String lastFailedStream;
    private View trackInfoView;
    /**
     * -1 until onCreate resolves it through AppLabels; it feeds the fallback "listening to" text
     * used when sharing has nothing better.
     */
    int appLabelId;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, and
     * refreshControls and the receiver compare it with the no_track placeholder to decide whether
     * to overwrite the title.
     */
    private String statusText;

    /**
     * Fields shown by the track-info dialog, filled by fillTrackInfo and saved across recreation.
     * An empty or null field makes onPrepareDialog hide that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog: captured from the live view on save, restored with
     * a posted scrollTo after layout, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers one
     * only when the field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * playlistExpandable: the track resources need the playlist manager; needRefresh: the refresh
     * menu item is kept; progressWhenReady: a spinner was requested before the menu item existed.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean progressWhenReady;
    /**
     * The refresh action item, or null when the menu is not built or refresh was removed;
     * startRefreshAnimation falls back to setting progressWhenReady while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Switches for the context-menu entries and the share action; all start true and nothing in
     * this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The playlist on screen. It is replaced by the manager's loaded playlist, or by the service's
     * own instance in onServiceConnected when both are the same list, so the two can end up
     * sharing one object.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * serviceBound is set only by onServiceConnected; serviceStarting is set when a bind is
     * requested, and the pair decides in onStart and playTrack whether another bind is needed.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * cacheBound holds the bindService result, so it can be true before the connection arrives;
     * cacheService stays null until onServiceConnected, and every cache action checks it.
     */
    private boolean cacheBound;
    private CacheLoader cacheBinding;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop, so a background pass does not touch the activity after it
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The running metadata lookup; cancelling the looking-up dialog cancels it, and showTrackInfo
     * and clearPendingTrackInfo set it back to null when the lookup ends.
     */
    MetadataTask infoTask;
    /**
     * Item whose info is being looked up. It is parcelled into the saved state, so a recreated
     * activity knows a lookup was running and loads the playlist with a zero maximum age.
     */
    AudioItem pendingTrack;
    /**
     * autoPlayTrack is the row named by the launching intent's AutoPlayTrack extra, -1 for none;
     * both it and pendingAutoPlay are consumed at most once, when the playlist and the service are
     * both present.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * While the service is paused on this playlist, blinkTimer flips the current-time label and
     * blinkVisible records which way the next tick goes.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    private PlayerType streamType;
    /**
     * Tints for the controls; applyToolbarColors derives both from the toolbar theme or swatch,
     * and the shuffle and repeat indicators switch between them to show on and off.
     */
    private int activeTint;
    private int inactiveTint;
    private int toolbarColor;
    /**
     * Set when state is retained for a configuration change and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity, the main thread; lookup results use it to reach the dialogs on that thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * A sound assignment waiting on a permission: the CTXID_ kind and the row. Both are set
     * together and reset together to -1, which means nothing is waiting.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;


    /**
     * Sets defaults before onCreate runs: no bound service, no pending request or auto-play (all
     * -1), stream player type, and both tints equal until applyToolbarColors recolors them.
     */
    public Audio238756() {
        toast = null;

        serviceBound = false;
        serviceStarting = false;
        blinkVisible = false;

        activeTint = 0xdfffffff;
        inactiveTint = 0xdfffffff;
        appLabelId = -1;
        handler = new Handler();

        displayRotation = -1;

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

        streamType = PlayerType.STREAM;

        autoPlayTrack = -1;

        // Each tick shows or hides the current-time label and flips blinkVisible, so successive
        // ticks alternate. The null check covers ticks that come before setTimeCurrent has first
        // looked the label up.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ringtone results need no UI update here.
            if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED adopts, merges and re-saves the list;
     * NOT_LOADED falls back to expanding from resources; EXPANDED adopts the list and stops the
     * spinner; ERROR stops the spinner only for an expanding failure. The filter also admits
     * PLAYLIST_SAVED, which matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one about to be swapped out, so only then is the service
                // given the new list. If it is busy with another playlist it is left alone.
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences and forced onto the loaded list, so the
                // user's current choice wins over whatever modes the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Audio238756_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist lines the loaded list up with the service's current track and
                    // may hand it to the service itself.
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the merged list back through the manager, so its current index and
                    // modes are what the next load finds.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    // A service paused on this list gets the blinking time label, as the Paused
                    // broadcast gives it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file was found, so the list is rebuilt from the resource arrays;
                // expandPlaylist asks the manager to save the result.
                expandPlaylist();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // Same adoption as for LOADED, without savePlaylist; the expand request already
                // asked the manager to save after expanding.
                Playlist loadedPlaylist = Audio238756_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expanding failure stops the spinner; loading and saving failures leave
                // the screen unchanged.
                String statusString = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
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
     * An argument of -1 means no swatch color: activeTint is taken from the toolbar theme's text
     * color, or keeps its earlier value when the theme attribute is missing. inactiveTint is then
     * derived from the theme and activeTint, or equals activeTint without a theme. The transport
     * controls, title and times get activeTint and both indicators get inactiveTint, until
     * updateShuffleIndicator and updateRepeatIndicator set their state.
     */
    private void applyToolbarColors(int accentFallback) {
        if (accentFallback == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentFallback = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeTint = accentFallback;
            }
        } else {
            activeTint = accentFallback;
        }

        inactiveTint = activeTint;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes),
                    activeTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; the list scroll position goes to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and with nothing stored the result is OFF. The playlist, service and
     * OFF fallbacks apply only when no preferences object or parsed value is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, under the PLAYLIST_MODE key with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Dispatches the transport and indicator buttons. Commands for the service go out as
     * startService intents built from the service's own action strings and class.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // The service is always given this playlist first, even if it was on another one, and
            // then asked to play this list's current index, or 0 without a list. With no bound
            // service the tap does nothing.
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
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // When the service holds this playlist the service moves; otherwise only the local
            // cursor moves and the rows are redrawn to show the new current one, with no playback.
            // With no playlist a toast says so.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Any mode other than SEQUENTIAL counts as on, so one tap always switches between
            // SHUFFLE and SEQUENTIAL.
            case R.id.indicator_shuffle:
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Builds the row menu only for a valid row of an existing playlist. Each item's id is the row
     * index, which onContextItemSelected reads back. Ringtone needs telephony, the cache entries
     * need a cacheable item, and pause and stop appear only for the row that is current in the
     * service's copy of this playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem audioItem = playlist.getItem(rowIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, rowIndex, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioItem.isCacheable()) {
                menu.add(GROUP_CACHE_AND_PLAY, rowIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_CACHE, rowIndex, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_DOWNLOAD, rowIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE_FROM_CACHE, rowIndex, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(GROUP_PLAY_CACHED, rowIndex, 0, R.string.audio_context_menu_play_inline);
            menu.add(GROUP_PLAY_CACHED_LINK, rowIndex, 0, R.string.audio_context_menu_play_background);
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(rowIndex)) {
                menu.add(GROUP_PAUSE_CACHED, rowIndex, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP_CACHED, rowIndex, 0, R.string.audio_context_menu_stop);
            }
            menu.add(GROUP_CLEAR_POSITION, rowIndex, 0, R.string.audio_context_menu_mark_unlistened);
        }
    }

    /**
     * True also when no TelephonyManager is returned, so only a device reporting PHONE_TYPE_NONE
     * counts as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A negative row, such as -1 when the adapter has no position, is ignored.
     */
    @Override
    public final void onItemClick(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }

        playTrack(rowIndex);
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed, the waiting assignment
     * moves on to the storage check; otherwise it is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_SETTINGS_PERM) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row index, and -1 marks items that are not row actions, which go to the
     * base class. Sound entries check write-settings access first, then storage access, before
     * setAsSound runs. Cases that break out fall through to the final return true, so the menu
     * counts as handled even when a precondition fails and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowIndex = item.getItemId();
        if (rowIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CTXID_SET_RINGTONE, rowIndex);
                        return true;
                    } else {
                        requestSettingsPermission(CTXID_SET_RINGTONE, rowIndex);
                        return true;
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CTXID_SET_NOTIFICATION, rowIndex);
                        return true;
                    } else {
                        requestSettingsPermission(CTXID_SET_NOTIFICATION, rowIndex);
                        return true;
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CTXID_SET_ALARM, rowIndex);
                        return true;
                    } else {
                        requestSettingsPermission(CTXID_SET_ALARM, rowIndex);
                        return true;
                    }
                }
                break;
            // The share text comes from formatTrackText, with the app label as a fallback for an
            // empty result; a missing playlist or item only shows a toast.
            case GROUP_SHARE:
                if (shareEnabled) {
                    String trackText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            trackText = formatTrackText(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download-and-play applies only to a cacheable item that is not a live stream. The
            // cache service receives a PendingIntent and fires it when the download completes,
            // which starts AudioService playing this row with the playlist id, the manager's
            // action prefix, the title, and a second PendingIntent that reloads the playlist file.
            case GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist contextPlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", rowIndex);
                        autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                        if (contextPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
                                    contextPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio238756_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio238756_PlaylistManager.createLoadIntent(this,
                                "Audio238756_playlist.json");
                        // PendingIntents match on action, component and request code, not on
                        // extras. An existing match is returned with its old extras.
                        // A fresh IdGenerator id for each PendingIntent keeps two tracks queued
                        // for download-and-play from sharing TRACK_INDEX and TITLE.
                        autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // The PendingIntent goes straight to a bound cache service, or otherwise
                        // rides on a DOWNLOAD intent with AUTOPLAY set. FLAG_IMMUTABLE keeps its
                        // extras fixed once created.
                        PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayPending != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayPending);
                            } else {
                                intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT",
                                        autoPlayPending);
                                startService(intent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download: the bound service's download call, or a DOWNLOAD intent with
            // AUTOPLAY false when the cache service is not bound.
            case GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; with no intent fallback, an unbound
            // service means nothing is done.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case GROUP_PLAY_CACHED:
            case GROUP_PLAY_CACHED_LINK:
                playTrack(rowIndex);
                return true;
            // Pause and stop act only on the row that is current in the service's copy of this
            // playlist; the service's startIndex is reset and its auto-start flag cleared before
            // the command is sent.
            case GROUP_PAUSE_CACHED:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case GROUP_STOP_CACHED:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Resets the row's stored progress to 0 through the cache service; if the row is the
            // one playing now, the service also seeks to 0. Rows are redrawn only when something
            // changed, so with no cache service and a non-current row nothing happens.
            case GROUP_CLEAR_POSITION:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowIndex);
                    boolean rebuildList = false;
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(rowIndex), 0);
                        }
                        rebuildList = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(rowIndex), 0);
                        rebuildList = true;
                    }
                    if (rebuildList) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the downloaded copy through the bound service, or with a DELETE intent when
            // it is not bound.
            case GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // pendingTrack must be set before showDialog, because onPrepareDialog for
            // DIALOG_LOOKING_UP reads it to pick and start the lookup.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        pendingTrack = audioItem;

                        showDialog(DIALOG_LOOKING_UP);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen, restores saved state, decides how the playlist is obtained, and sets
     * volume, ad and tint. Services are not bound here; that waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio238756_activity_title);

        // The music-controls stub is replaced by its layout. An inflated id of NO_ID lets the
        // inflated root keep the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicView = stub.inflate();
            if (musicView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, so notifyDataSetChanged does not trigger a relayout of the parent.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // hasGettingTrackInfo records that a lookup was running when state was saved; with
        // showingTrackInfo it selects a zero maximum age below.
        boolean hasGettingTrackInfo = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(KEY_SHOWING_TRACKINFO);
            lastFailedStream = savedState.getString(KEY_LAST_BAD_HTML);

            pendingTrack = savedState.getParcelable(KEY_GETTING_TRACKINFO);
            if (pendingTrack != null) {
                hasGettingTrackInfo = true;
            }

            trackInfoTitle = savedState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedState.getString(KEY_TRACKINFO_MISC);
            trackInfoDescription = savedState.getString(KEY_TRACKINFO_DESC);
            trackInfoScrollY = savedState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);

            // The saved title is shown at once, before the service reconnects and refreshControls
            // runs.
            statusText = savedState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedState.getBoolean(KEY_START_PROGRESS);
            needRefresh = savedState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedState.getBoolean(KEY_EXPANDABLE);
        }

        // Read only on first creation, so recreating the activity does not replay the track named
        // by the launching intent.
        Intent intent = getIntent();
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // When the manager is idle: expandable resources load the JSON file with a maximum age of
        // 0 if track info was being shown or fetched, otherwise one day (24 × 3600 × 1000 =
        // 86,400,000 ms); other resources build the list directly. When the manager is busy, its
        // broadcast will deliver the list, so only the refresh state is set and the spinner starts
        // if it is expanding.
        pendingAutoPlay = false;
        if (!Audio238756_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238756_track_types, R.array.Audio238756_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || hasGettingTrackInfo ? 0 : 24 * 3600 * 1000);
            } else {
                // The folder is also where asset tracks are read from. The id is the class name,
                // the same id expandPlaylist gives its builder, so both routes produce lists with
                // one id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio238756/playlist_720932_688754_238756";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio238756_track_files,
                        R.array.Audio238756_track_titles,
                        R.array.Audio238756_track_descriptions,
                        R.array.Audio238756_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238756_track_types, R.array.Audio238756_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio238756_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet: tints come from the toolbar theme, and onToolbarSwatchReady may
        // recolor them later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238756_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primaryColor of -1 means no swatch color, leaving the controls' background as it is; the
     * tints are reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentFallback) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentFallback);
    }

    /**
     * Checks the radio items that match the stored modes each time the menu is about to show, so
     * they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleOption = subMenu.findItem(itemId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatOption = subMenu.findItem(itemId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar. The refresh item is kept only when the playlist can be
     * refreshed, and a spinner requested before the menu existed (progressWhenReady) is started
     * now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items leave handled false so the base class also sees them after the mode is set.
     * Repeat items count as handled only when a playlist exists. Modes chosen here are applied
     * after the switch with no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.repeat_mode_single:
                repeatMode = playlist != null ? Playlist.RepeatMode.ONE_TRACK : null;
                handled = repeatMode != null;
                break;
            case R.id.repeat_mode_all:
                repeatMode = playlist != null ? Playlist.RepeatMode.ALL_TRACKS : null;
                handled = repeatMode != null;
                break;
            case R.id.repeat_mode_off:
                repeatMode = playlist != null ? Playlist.RepeatMode.OFF : null;
                handled = repeatMode != null;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The scroll position is saved before the list is rebuilt from resources, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The share text prefers the service's now-playing text unless it is the no_track
            // placeholder, followed by the item's URI for a remote item; otherwise the local
            // current item is formatted; with nothing at all, the app label is used. Example:
            // now-playing "X" on a remote item with URI "u" gives the listening_to text for "X", a
            // space, and "u".
            case R.id.share:
                String trackText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = formatTrackText(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                break;
            default:
                handled = false;
                break;
        }

        if (repeatMode != null) {
            setRepeatMode(repeatMode, null);
        }
        if (shuffleMode != null) {
            setPlaybackOrder(shuffleMode, null);
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row (0 when none is, as with an empty list), the playback
     * state name and the current index in this activity's private preferences; refreshPlaylistView
     * scrolls back to listIndex. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    /**
     * The request code is the CTXID_ kind, so a grant sets that sound on pendingTrackIndex. The
     * pending pair is cleared after every result, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CTXID_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CTXID_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CTXID_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: an EXPANDED status from the manager makes the list expand again,
     * and SAVED reloads the file with a one-day (86,400,000 ms) maximum age; other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio238756_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll of the track-info dialog is read from the live view only while it is shown;
     * otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACKINFO, pendingTrack);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastFailedStream);
        outState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFO_MISC, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFO_DESC, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read each time the activity starts, so a changed preference is seen on return to this
        // screen.
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bind from going out before onServiceConnected sets
        // serviceBound. onStop unbinds and clears both flags whenever a bind was requested.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The bind result is stored as cacheBound, so a failed bind leaves it false and is retried
        // on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Subscribes to the playback service's state, now-playing text, position, track and error
        // broadcasts through the local broadcast manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls from whatever is known now; onServiceConnected draws them again once
        // the service arrives.
        refreshControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * sync task, unbinds both services, unregisters the receivers, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio238756_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached title view makes refreshControls treat the title as unset and
        // rewrite it from the service on the next start; a null seekBar stops progressRunnable
        // from reposting itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup and stops blinking before the base class tears the activity down,
     * so no late tick or result touches it.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks this instance as being replaced by a configuration change; whatever the base class
     * retains is passed on unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Decided by the shared static checker with the argument "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Brings the cache service's records into line with the files on disk and with the playback
     * service, on a background thread. The owner field must be set before execute. With a playback
     * service, playing or streaming marks are also moved to the current item; without one, only
     * the download flags are checked. A true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio238756 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean streamCacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands as the current
                    // item so that no row here matches it.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // A record marked downloaded loses the mark when caching is off or its
                            // file is gone. An unmarked record in DOWNLOADED state gains the mark
                            // if the file exists with caching on, or falls back to NONE. Example:
                            // DOWNLOADED with caching disabled becomes NONE.
                            if (owner.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(streamCacheEnabled && owner.isFileCached(fromUri))) {
                                        owner.cacheService.setDownloadFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (streamCacheEnabled && owner.isFileCached(fromUri)) {
                                        owner.cacheService.setDownloadFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.updateStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // A queued record starts downloading when auto-download is on and
                                // the item is cacheable and not live. A PLAYING or STREAMING
                                // record on any item other than the service's current one is set
                                // to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        owner.cacheService.updateStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets its state straight from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change otherwise. This runs whether or not the cache already had a
                            // record for it.
                            if (isCurrentPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.updateStatus(fromUri,
                                            owner.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.updateStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (owner.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(streamCacheEnabled && owner.isFileCached(fromUri))) {
                                        owner.cacheService.setDownloadFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (streamCacheEnabled && owner.isFileCached(fromUri)) {
                                        owner.cacheService.setDownloadFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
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

        /**
         * A cancelled task skips the redraw.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && owner.playlistView != null) {
                    RecyclerView.Adapter plvAdapter = owner.playlistView.getAdapter();
                    if (plvAdapter != null) {
                        plvAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. When the service holds this playlist: the bar is
     * enabled, its maximum set to the duration, the title written if unset or the placeholder,
     * position and times shown (-1 becomes 0:00), the one-second ticker started while playing, and
     * a seek listener attached. Otherwise every control is reset to the no_track state and the
     * rows are redrawn.
     */
    private void refreshControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setTimeCurrent(currentText);
                    int totalLength = audioService.getDuration();
                    String totalText;
                    if (totalLength != -1) {
                        totalText = TimeFormatter.format(totalLength);
                    } else {
                        totalText = "0:00";
                    }
                    setTimeTotal(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks on every change the user makes while dragging, not only on release, and
                // only while the service still holds this playlist; the time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play and pause share one slot and exactly one of them is visible. Playback counts only for
     * this playlist, so a service playing another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up once and keeps it; the blink runnable and stopBlink use the same field.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state follow the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True whenever the service holds this playlist, in any playback state, including paused and
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other type, so callers pass only those three.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int labelRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelRes);
    }

    /**
     * Moves the list cursor first, then takes the item from the adapter at the same position. With
     * an item and a service: the service gets this playlist and a play command for the position,
     * and the cached title view is dropped so the new title is written. Without a bound service
     * the play intent doubles as the bind intent and onServiceConnected redraws; otherwise the
     * controls are redrawn now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", position);
            startService(audioIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Asks the manager to read the JSON file, accepting it only if younger than maxAgeMillis; the
     * answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.action.LOAD",
                null, this, Audio238756_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio238756_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list travels through the manager's static
     * slot, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.action.SAVE",
                null, this, Audio238756_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio238756_playlist.json");
        Audio238756_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list that has the folder, modes and id, and passes the
     * resource-array ids to fill it from. SAVE_AFTER_EXPANDING asks the manager to write the file
     * too, and an EXPANDED broadcast ends the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio238756_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio238756/playlist_720932_688754_238756";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio238756_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238756_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238756_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238756_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238756_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio238756_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new list. The list then scrolls to the
     * saved listIndex.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238756));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs once: the launching intent's row first, otherwise track 0 when
        // pendingAutoPlay is set, and only when the service is stopped or paused on a different
        // playlist. Both flags are cleared even when nothing plays. Example: AutoPlayTrack 3 while
        // the service is paused on this same list plays nothing and sets autoPlayTrack back to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Sets the mode on the local list and shuffles it, then on the service's list, shuffling that
     * only if its order differs from the local one. When both fields hold the same object, the
     * first shuffle already makes the orders equal and a second shuffle is skipped. The mode is
     * stored and an optional toast shown.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service, the local list, the indicator and the stored preference;
     * repeatMode must be non-null because its name is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Leaves the label visible after stopping, so a tick that last hid it does not keep it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lines the loaded list up with the service. If the service's list matches the current one,
     * the loaded list takes over its playback state. If not, it must be the same list as the
     * loaded one, or the method returns without touching the service. Example: the service plays
     * the item with URI "b", which sits at index 5 of the loaded list, so index 5 becomes current.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                boolean currentMatchesServicePlaylist = servicePlaylist.matches(playlist);
                if (!currentMatchesServicePlaylist) {
                    if (servicePlaylist.isSameAs(loadedPlaylist)) {
                        int currentTrack = servicePlaylist.getCurrentIndex();
                        // The service's index is kept while it still points at the service's
                        // current item; otherwise the item is searched in the loaded list, first
                        // as the same item and then by URI.
                        if (currentTrack == -1
                                || !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrack = loadedPlaylist.indexOf(currentItem);
                                if (currentTrack == -1) {
                                    currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentTrack = -1;
                            }
                        }

                        if (loadedPlaylist.isValidIndex(currentTrack)) {
                            loadedPlaylist.setCurrentIndex(currentTrack);
                        }
                    } else {
                        return;
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs mounted external storage, a valid row, an item that is not a live stream, and
     * telephony for the ringtone type; each failure shows its own toast. SetRingtoneService gets
     * the item, the playlist folder and the type, and reports back to SetRingtoneReceiver.
     */
    private void setAsSound(int rowIndex, int subtype) {
        final String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(subtype)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(rowIndex)) {
                audioItem = playlist.getItem(rowIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(subtype)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && subtype == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", subtype);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the cache service for the file path of the URL and checks that the file exists; an
     * unbound service or an empty or null URL gives false.
     */
    private boolean isFileCached(String originalUrl) {
        if (cacheService != null &&
                originalUrl != null && originalUrl.length() > 0) {
            String cachePath = cacheService.getCachePath(originalUrl);
            File cacheFile = new File(cachePath);
            return cacheFile.exists();
        }
        return false;
    }

    /**
     * A null URL gives false, so a stream without a URI skips the lookup and shows empty info.
     */
    private boolean differsFromLastBad(String currentUrl) {
        return currentUrl != null
                && !currentUrl.equals(lastFailedStream);
    }

    /**
     * With the menu item present its action view becomes the progress layout; otherwise
     * progressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * The track-info view is inflated once and kept, because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll. Closing either way clears showingTrackInfo, so a later
     * recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_LOOKING_UP:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog creates a fresh one and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_LOOKING_UP);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For track info, each optional section is shown only when its text is non-empty, and a
     * title-less track shows a placeholder. For the lookup dialog, the task is chosen from
     * pendingTrack: live streams query the stream unless it last failed, assets read their file
     * descriptor, and everything else is fetched by URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout has no room to move.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            case DIALOG_LOOKING_UP:
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // A live stream equal to lastFailedStream, or with a null URI, is not queried
                    // again and shows the dialog with empty info instead.
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastBad(audioItem.uri)) {
                            pendingTrack = audioItem;
                            LiveStreamInfoTask streamTask = new LiveStreamInfoTask(new Audio238756StreamInfoCallback(this, audioItem));
                            this.infoTask = streamTask;
                            streamTask.execute(new String[] {audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }
                    pendingTrack = audioItem;
                    // Assets live under the playlist folder: folder "songs" with uri "a.mp3" opens
                    // "songs/a.mp3". Before the playlist loads, the folder used by both builders is
                    // taken. openFd throws IOException for
                    // a missing asset and for one stored compressed. The failure path shows the
                    // item's own title and description.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(new Audio238756AssetInfoCallback(this, audioItem));
                        this.infoTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder
                                    : "Audio238756/playlist_720932_688754_238756";
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetPath)
                            });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio238756ShowOwnInfo(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Items that are neither live nor assets are fetched by URI, with the same
                    // callback type the asset path uses.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio238756AssetInfoCallback(this, audioItem));
                    this.infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] {audioItem.uri});
                    return;
                }
                // Without a pending track there is nothing to look up, so the dialog is removed on
                // a later message, with a toast that no info came.
                if (handler != null) {
                    handler.post(new Audio238756InfoErrorToast(this));
                }
                break;
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes set the
     * buttons, blinking and title and then redraw the rows; position broadcasts move the bar and
     * time label; now-playing text replaces the title; errors show their message in the title
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");

                // The STATE extra is a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);

                        stopBlink();

                        // A real title is blanked on Stop, while the no_track placeholder is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshControls();

                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Text arriving while stopped and a
                // real title is shown becomes blank, so a stopped track does not show a name
                // again.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every connection opens the shared cache file and merges this screen's own cache file into
     * it. A disconnect clears the fields, so cache actions fall back to intents until the next
     * bind.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCache("Audio238756_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
            cacheService = null;
        }
    };

    /**
     * On connect the controls are redrawn and blinking resumes if the service is paused on this
     * list. The playlist is then either handed to an empty service or swapped for the service's
     * own instance when both are the same list, and any pending auto-play runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this list without auto-start. If it already holds the
                // same list, the activity adopts the service's instance and gives it to the
                // adapter, so both share one cursor and one playback state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio238756.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // As in refreshPlaylistView, autoPlayTrack plays only when the service is stopped, or
                // paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The icon stays the same and only the tint shows the mode: activeTint for SHUFFLE,
     * inactiveTint otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own icon; ALL_TRACKS shares the OFF icon and differs only in tint, which
     * ends as activeTint after the last filter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records the request first, so every later path can find it. With storage access already
     * granted the sound is set at once and the request cleared. Otherwise a rationale dialog asks
     * before the system prompt, or the prompt comes straight away; the prompt's request code is
     * the CTXID_ kind, and the answer arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int ctxMenuId, int rowIndex) {
        pendingRequestCode = ctxMenuId;
        pendingTrackIndex = rowIndex;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (ctxMenuId) {
                case CTXID_SET_RINGTONE:
                    setAsSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CTXID_SET_NOTIFICATION:
                    setAsSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CTXID_SET_ALARM:
                    setAsSound(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio238756.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ctxMenuId);
            }
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings page for this app; the return
     * arrives in onActivityResult under REQ_CODE_SETTINGS_PERM. Declining or cancelling drops the
     * waiting request.
     */
    private void requestSettingsPermission(int ctxMenuId, int rowIndex) {
        pendingRequestCode = ctxMenuId;
        pendingTrackIndex = rowIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                                startActivityForResult(intent, REQ_CODE_SETTINGS_PERM);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With real info (compared by reference with TrackInfo2.empty()), the title gains two line
     * breaks and the stream's song title when one is present, and the statistics block lists
     * online or offline status (non-zero status is online), current and unique listeners, peak,
     * maximum and bitrate, one per line. Example: item "T" with song "S" gives "T", two
     * separators, "S". Artist, album and year are always cleared, and the description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The lookup has ended: the next one starts afresh.
     */
    void clearPendingTrackInfo() {
        infoTask = null;
        pendingTrack = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup fields are cleared at once, and the dialog work is posted to the handler so it
     * runs on the main thread. The progress dialog is removed before the info dialog is filled and
     * shown, opening at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOOKING_UP);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Below API level 23 there is no per-app write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one reused Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present and joined by commas, adds
     * the URI after a space for remote items, uses the URI alone when there is no title, and wraps
     * the result in the listening_to string. Example: title "Song", album "B", artist "A", remote
     * URI "u" gives "Song (B, A) u" inside that string.
     */
    private String formatTrackText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String parens = title + " (";
                    if (hasAlbum) {
                        parens += album;
                        if (hasArtist) {
                            parens += ", " + artist;
                        }
                        if (hasYear) {
                            parens += ", " + year;
                        }
                    } else if (hasArtist) {
                        parens += artist;
                        if (hasYear) {
                            parens += ", " + year;
                        }
                    } else if (hasYear) {
                        parens += year;
                    }
                    parens += ")";
                    title = parens;
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * One tick of the position display: reads the service position, updates the bar and label (-1
     * shows 0:00), and reposts itself a second later only while the service is playing, so
     * pausing, stopping or onStop clearing seekBar ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    String currentText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        currentText = "0:00";
                    }
                    setTimeCurrent(currentText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
}
