/*
 * Shows one audio playlist with music controls, and sends playback, download and ringtone requests
 * to background services. The playlist is either built in onCreate straight from resource arrays
 * or, when it is expandable, requested from Audio238755_PlaylistManager. That manager's LOAD,
 * EXPAND and SAVE intents answer through local broadcasts, which PlaylistManagerReceiver turns
 * into the playlist field. Clicks and context menu items become intents started on AudioService,
 * and its state comes back through AudioServiceReceiver broadcasts and a once-a-second position
 * poll. onStart binds AudioService and AudioCacheService and registers the receivers, and onStop
 * undoes all of it, so the service references are live only between those two calls.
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
 * The activity is its own click listener and both adapter listeners, so refreshList passes the
 * activity for the adapter's context and listener arguments.
 */
public class Audio238755 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
    {

    //--------------------------------------------------------------------------
    // Class variables
    //--------------------------------------------------------------------------

    private static boolean loggingEnabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    //--------------------------------------------------------------------------
    // Instance variables
    //--------------------------------------------------------------------------

    private LocalBroadcastManager broadcastManager;

    /**
     * Resolved once through AppLabels in onCreate. The label it names becomes the share text when
     * no track text is available.
     */
    int appLabelId = -1;

    /**
     * Last toolbar swatch handed to onToolbarSwatchReady; it is applied as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Holds which sound type (1 ringtone, 2 notification, 3 alarm) and which track a request is
     * for while permission dialogs or the settings screen are open, because those answers arrive
     * in separate callbacks. A value of -1 in either field means no request is pending, and every
     * outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Text of the track info dialog (dialog id 2), filled by setTrackInfo. It is written to the
     * saved state, so the dialog shows the same content after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog. It is read from the dialog's scroll view on save and
     * reapplied once the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be visible. onPrepareDialog fills nothing when it is
     * false, and a restored true value makes onCreate request the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track whose details are being fetched, from choosing the track-info context entry until the
     * result arrives. It is parcelled on save, and a restored value also counts as the info dialog
     * being open.
     */
    AudioItem pendingInfoItem;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Comparing it
     * with R.string.no_track decides whether service titles may overwrite the title line.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Metadata lookup in flight. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask infoTask;

    /**
     * Stream URL for which isNewStream refuses a new live-stream lookup. volatile makes a write
     * from any thread visible to the UI thread that reads it. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastFailedStream;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown by the adapter. It is replaced by the manager's loaded or expanded
     * playlist, or by the service's own instance when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Set when the activity hands over a non-configuration instance; cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when tracks come from Audio238755_PlaylistManager rather than being built straight from
     * resources. It decides whether the playlist is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built with a refresh entry, so spinner requests made before that are
     * deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * then shows it, and stopProgress clears the flag.
     */
    private boolean startProgressWhenReady;

    /**
     * These views are looked up lazily. onStop drops seekBar and titleView, so the next use
     * fetches them again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tints for the control icons and texts, recomputed from the theme by applyThemeColors. The
     * secondary colour marks the off state of shuffle and repeat.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;

    /**
     * serviceBindPending is set as soon as bindService is called, before onServiceConnected sets
     * serviceConnected. Checking both keeps onStart from binding twice, and onStop clears both
     * after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindPending = false;
    /**
     * Kept after a disconnect and cleared only in onDestroy, so code checks this field for null
     * rather than checking serviceConnected.
     */
    private AudioService audioService;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshList first has both the playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * These switches decide which context menu entries are added and whether their handlers act.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;

    /**
     * cacheBound holds the bindService result until the connection arrives. A failed bind leaves
     * it false, so the next onStart tries again.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each receiver is null while unregistered. onStart registers only the null ones, and onStop
     * unregisters and nulls them, so registrations never pile up.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled and dropped in onStop, so its loop does not outlast the activity's visible life.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility that the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, which is its main thread, so runnables
     * posted to it work on views from that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Mirrors AudioService broadcasts in the controls. Every action is ignored unless the service
     * is playing this activity's playlist, so playback started elsewhere leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
                // valueOf needs an exact constant name, so a null or unknown state extra throws
                // here.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing starts a new track from its beginning: progress and time go back
                    // to zero and any pause blink stops.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already reads the no-track text;
                        // that text stays on screen.
                        if (statusText != null
                                && !statusText.equals(getString(
                                        R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads duration, position and title from the service and
                        // restarts the once-a-second poll.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the current time blinking until playback resumes or stops.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the look of the playing row follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is unbound, that is between
                // onStop and the next updatePlaybackUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String title = intent.getStringExtra(
                        "com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no-track text. A real title is blanked when
                // the service is already stopped and the line does not show the no-track text,
                // which matches what the Stopped case leaves behind.
                if (title != null && title.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() ==
                                AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }
                setTitleText(title);
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the playlists produced by Audio238755_PlaylistManager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced. The service should switch to the
                // new list only when it is bound and holds either no playlist or the same playlist
                // as the one shown now.
                boolean serviceUsesPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceUsesPlaylist = false;
                }
                // The stored repeat and shuffle preferences override whatever modes the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // The result comes from the manager's static holder, not from the broadcast. A
                // null result means nothing new arrived, and the current list stays.
                Playlist loaded = Audio238755_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before the adapter is refreshed, so the service's current track index
                    // is carried into the new playlist first.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded playlist is written back at once through the SAVE action.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        // audioService is non-null here, because serviceUsesPlaylist stays true
                        // only while the service is bound.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // When the service has this playlist paused, the time keeps blinking under the
                    // redrawn controls.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was stored, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without the extra save, because
                // expandPlaylist already asks the manager to save after expanding. The spinner
                // stops even when no playlist came back.
                boolean serviceUsesPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist loaded = Audio238755_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgress();
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expansion failure needs the refresh spinner stopped; save and load
                // failures change nothing on this screen.
                String statusName = intent.getStringExtra(
                        "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws when the status name is not a PlaylistStatus constant.
                    PlaylistStatus code = PlaylistStatus.valueOf(statusName);
                    switch (code) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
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
     * Adopts the bound AudioService and aligns its playlist with the one shown here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            // The binder carries a reference to the service; audioService is null-checked below
            // before its playlist is touched.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            updatePlaybackUi();
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases. If the service already holds a non-empty playlist that is the same as
            // ours, the service's instance replaces ours so its current index and state are shown.
            // If it holds none or an empty one, it is given ours. A different playlist is left
            // playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Auto-start is switched off so that handing over the playlist does not by
                        // itself begin playback.
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // && binds tighter than ||, so the launch track plays when the service is stopped,
                // or when it is paused on some other playlist. A playing service, or one paused on
                // this same list, is left alone, and the request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Mode indicators are redrawn now that the service can also answer for the modes.
            updateModeIndicators();
        }

        // Called when the connection with the service disconnects
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService itself is kept until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Binds the download cache that the context menu actions and CacheSyncTask use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is opened first, and the activity's own cache file is then
            // merged into it.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio238755_cache.dat");
        }

        // Called when the connection with the service disconnects
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With the reference gone, the context menu falls back to starting AudioCacheService
            // with intents.
            cacheBound = false;
            pendingDownload = null;
            audioCacheService = null;
        }
    };

    private CacheLoader pendingDownload;

    /**
     * While playback is paused, each tick flips the current-time view between visible and
     * invisible. stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so pausing or stopping ends the chain. It reads the seekBar field on every
     * run, so after onStop clears that field the next tick returns without rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int i = audioService.getPosition();
            // A position of -1 means the service has none, and the time text then reads 0:00.
            if (i != -1) {
                seekBar.setProgress(i);
                setCurrentTimeText(TimeFormatter.format(i));
            }
            else {
                seekBar.setProgress(i);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the text shared for a track inside the listening_to format. With title "Dawn", artist
     * "Ana" and year "1999" but no album, the description is "Dawn (Ana, 1999)", and a remote
     * track appends a space and its URI. With no title the URI alone is used; a null track or a
     * missing URI leaves the description empty inside the format.
     */
    private String getTrackDescription(AudioItem track) {
        String description = "";
        if (track != null) {
            //
            // Track title
            //

            String title = track.title;
            if (title != null && title.length() > 0) {
                //
                // Artist, album, and year information
                //

                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the fields that are present are listed, comma-separated, so no empty
                // parentheses or doubled commas appear.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                //
                // URL
                //

                if (track.isRemote()) {
                    // title is non-empty in this branch, so a single space always separates it
                    // from the URI.
                    description = (title.length() > 0 ? title + " " : title) + track.uri;
                }
                else {
                    description = title;
                }
            }
            else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    //--------------------------------------------------------------------------
    // Lifecycle methods
    //--------------------------------------------------------------------------

    // OnCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay inside this app's process, and every receiver below is registered
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238755_activity_title);
        // Inflate the music controls

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music controls layout. NO_ID leaves the layout's own root id
        // on the inflated view.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Cached buttons are reused, and each control gets this activity as its click listener;
        // onClick tells them apart by view id.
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because savePlaylistState and refreshList save and
        // restore the scroll position through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app label as not yet resolved.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        // True when the info dialog was open or a lookup was running before recreation. Either
        // case forces a max age of 0 for the playlist request below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastFailedStream = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(
                                "StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Read only on a fresh launch, so a recreated activity does not replay the launch track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // If the manager is already working, its broadcast will deliver the playlist, and only the
        // flags are set here. Otherwise an expandable playlist is requested from the manager,
        // while a fixed one is built in place from the resource arrays and shown at once.
        if (!Audio238755_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio238755_track_types,
                        R.array.Audio238755_track_files);
            if (playlistExpandable) {
                // 86,400,000 ms is 24 hours. The value goes to the manager as the
                // MAX_AGE_MILLISECS extra.
                long maxAge = (showingTrackInfo || wasShowingTrackInfo) ?
                        0L    :
                        86400000L; // Daily refresh
                needRefreshAction = true;
                startPlaylistLoad(maxAge);
            } else {
                // The class name serves as the playlist id, the same id expandPlaylist gives the
                // playlist it builds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio238755/playlist_720932_688754_238755";
                builder = builder.fromResources(this,
                        R.array.Audio238755_track_files,
                        R.array.Audio238755_track_titles,
                        R.array.Audio238755_track_descriptions,
                        R.array.Audio238755_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModePref();
                builder.repeatMode = getRepeatModePref();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // After recreation both flags come from the saved state; only a fresh launch computes
            // them.
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio238755_track_types, R.array.Audio238755_track_files);
            }
            // An expansion that is already running gets the refresh spinner now, or once the menu
            // exists.
            if (Audio238755_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no accent colour is known yet. Colours come from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a lookup is pending; on restore, a present item counts as the info
        // dialog being open.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStream);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the music playback service
        if (!serviceConnected && !serviceBindPending) {
            serviceBindPending = true;
            Intent startIntent = new Intent(
                    "com.mivorio.canto.de.passaros.sibite.aa.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            bindService(
                    startIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound, which leaves cacheBound
        // false so the next start retries.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver matches only the listed actions in the default category.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter =
                    new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // Draws the controls now. Before the service connects this shows the disabled no-track
        // state, and onServiceConnected draws them again.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and playback state each time the screen goes to the
        // background.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return. An EXPANDED status expands again,
        // a SAVED status reloads with a 24-hour max age, and any other status leaves the list as
        // it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio238755_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No SAVE request is sent while the manager reports a save in progress.
        if (playlistExpandable && !Audio238755_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBindPending also covers a bind whose connection never arrived, since every
        // bindService call needs a matching unbindService.
        if (serviceConnected || serviceBindPending) {
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes the progress poll stop at its next tick and forces fresh view
        // lookups after a restart.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and its track dropped together with the service reference;
        // the blink timer is stopped last.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows the refresh spinner as the refresh item's action view. Without the item, the request
     * is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void updateRefreshMenuItem() {
        boolean postpone;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            postpone = false;
        } else {
            postpone = true;
        }
        startProgressWhenReady = postpone;
    }

    /**
     * Removes the spinner and drops any deferred spinner request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share entry is always shown in the bar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for manager-backed playlists. A spinner requested earlier
        // is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the stored preferences, so the submenus agree with the indicator
        // buttons after changes made with those buttons.
        MenuItem parentMenu = menu.findItem(R.id.shuffle_mode);
        if (parentMenu != null) {
            SubMenu subMenu = parentMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = subMenu.findItem(
                    getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        parentMenu = menu.findItem(R.id.repeat_mode);
        if (parentMenu != null) {
            SubMenu subMenu = parentMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                // OFF, and any value not listed, checks the off entry.
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is stored before the playlist is rebuilt, so refreshList can
            // restore it afterwards.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            case R.id.repeat_mode_all:
                // A repeat change needs a playlist; without one the item goes on to the
                // superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share: {
                // With a bound service that holds a track, the text is listening_to with the
                // now-playing title, plus a space and the URI for a remote item. Without that, the
                // shown playlist's current item is described through getTrackDescription, and when
                // both give nothing the app label fills the format.
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = getTrackDescription(playlist.getCurrentItem());
                }
                String shareText = trackText.length() == 0
                        ? getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabelId))
                        : trackText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.stop:
                // Stop is sent to the running service as its stop action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // Items not handled above, or handled with a false result, go to the superclass.
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track-info entry. Groups 1 to 4 come from onCreateContextMenu,
            // and groups 11 to 19 are handled below. In every group the item id carries the track
            // position, and an id of -1 is passed to super.
            if (groupId != 6) {
                // shareIntent is used only by group 4, and didAction only by group 18.
                Intent shareIntent = null;
                boolean didAction = false;
                // The label lets the inner switch leave the outer one; every path that leaves this
                // way ends at the return true below.
                contextMenu:
                switch (groupId) {
                    case 1:
                        // Ringtone, notification and alarm share one chain. With write access to
                        // settings, the storage permission is checked next; otherwise the system
                        // settings screen is opened first, and onActivityResult resumes the chain.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Shares the chosen track's description. Failures are shown as toasts, and
                        // the item still counts as handled.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String text = getTrackDescription(track);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                                AppLabels.getLabel(this, appLabelId))
                                            : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download and play. A PLAY intent for AudioService is wrapped in a
                            // PendingIntent and given to the cache service as its autoplay intent.
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras and share
                            // a request code are reused by the system.
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isRemote() &&
                                            !track.type.isLiveStream()) {
                                        int nextKey = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent(
                                                "com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra(
                                                "com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                                                itemId);
                                        playIntent.putExtra(
                                                "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE",
                                                0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra(
                                                    "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra(
                                                "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio238755_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra(
                                                    "com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE",
                                                    title);
                                        }
                                        // The PLAY intent also carries a PendingIntent that asks
                                        // the manager to load the saved playlist file, next to the
                                        // playlist id and the manager prefix.
                                        Intent loadIntent =
                                                Audio238755_PlaylistManager.createLoadIntent(
                                                        this, "Audio238755_playlist.json");
                                        playIntent.putExtra(
                                                "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                        PendingIntent autoplayIntent =
                                                PendingIntent.getService(this, nextKey, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                        // When the cache service is bound it takes the request
                                        // directly; otherwise it is started with a DOWNLOAD intent
                                        // carrying the same data. Both breaks leave the inner
                                        // switch and reach return true.
                                        if (autoplayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(
                                                        track.uri,
                                                        false,
                                                        true,
                                                        autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra(
                                                    "com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI",
                                                    track.uri);
                                            downloadIntent.putExtra(
                                                    "com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra(
                                                    "com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Shown only when no PendingIntent could be created.
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Local tracks and live streams cannot be downloaded; the item is
                                // still consumed.
                                break contextMenu;
                            // Download only: AUTOPLAY is false, and the request goes directly to
                            // the bound service or through a start intent.
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isRemote() &&
                                            !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(track.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI",
                                                track.uri);
                                        downloadIntent.putExtra(
                                                "com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            // Cancelling needs the bound cache service; otherwise nothing happens.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            // Both play entries start the track the same way, through playTrack.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop act only on the row that is current in the playlist
                            // the service is playing, the same condition under which
                            // onCreateContextMenu offers them.
                            case 16:
                                if (audioService != null && playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break contextMenu;
                            case 17:
                                if (audioService != null && playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break contextMenu;
                            // Mark as unlistened. The stored progress for the track's URI goes to
                            // 0, and if the track is the one playing, playback also jumps to its
                            // start. Rows are redrawn only when something changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                                        }
                                        didAction = true;
                                    }
                                    else if (audioCacheService != null) {
                                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                                        didAction = true;
                                    }
                                    if (didAction) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break contextMenu;
                            // Deletes the cached file, directly through the bound service or
                            // through a DELETE start intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCacheFile(track.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra(
                                                "com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI",
                                                track.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        return true;
                }
            }
            else if (playlist != null) {
                // Track info: the track is stored and the progress dialog (id 3) is shown.
                // onPrepareDialog for that dialog starts the lookup.
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // An item id of -1 carries no position and goes to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog is called, while
        // onPrepareDialog runs before every show, so the content is filled in there.
        switch (id) {
            case 2:
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so a later save
                                // does not restore it as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request creates it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // A missing or empty title shows the no-title text instead.
                titleTextView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (heading, divider and text) is shown only when its text is non-empty,
            // and set to GONE otherwise so empty sections take no space.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // The lookup is chosen by track type. Live streams use LiveStreamInfoTask, asset files
            // use AssetMetadataTask on an asset descriptor, and everything else uses
            // RemoteInfoTask on the URI.
            AudioItem track = pendingInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // For a live stream the details are fetched only when its URL differs from
                    // lastFailedStream. The same URL again shows an empty info dialog.
                    if (isNewStream(track.uri)) {
                        pendingInfoItem = track;
                        Audio238755StreamInfoCallback callback = new Audio238755StreamInfoCallback(this, track);
                        LiveStreamInfoTask streamTask = new LiveStreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    // A null URL, or the URL stored in lastFailedStream, skips the lookup and
                    // shows the dialog with empty stream data.
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                pendingInfoItem = track;
                Audio238755AssetInfoCallback callback = new Audio238755AssetInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    infoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        // Asset path example: folder "Audio238755/playlist_720932_688754_238755"
                        // and uri "a.mp3" give "Audio238755/playlist_720932_688754_238755/a.mp3".
                        // A null or empty folder uses the uri alone.
                        String folderName = playlist != null
                                ? playlist.folder
                                : "Audio238755/playlist_720932_688754_238755";
                        String assetPath = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + fileName
                                : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio238755ShowOwnInfo(this, track));
                        }
                        return;
                    }
                }
                RemoteInfoTask metaRetriever = new RemoteInfoTask(callback);
                infoTask = metaRetriever;
                metaRetriever.execute(new String[]{track.uri});
                return;
            }
            // Without a pending track, the posted runnable shows an error toast.
            if (handler != null) {
                handler.post(new Audio238755InfoErrorToast(this));
            }
        }
    }

    /**
     * Stores the first fully visible row (with -1 mapped to 0), plus the playlist's playback state
     * name and current index, in the activity's own preferences. commit writes synchronously,
     * before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Fills the track info fields from the item and the stream metadata
    private void setTrackInfo(AudioItem track, TrackInfo2 info) {
        String shoutcastText;
        // Compared by identity with the shared empty instance. For a track "Radio X" playing song
        // "Song Y", the title becomes "Radio X", a blank line, then "Song Y". A status of 0 reads
        // as offline and any other value as online.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? track.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : track.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so their sections stay hidden; only the
        // title, the stream data and the track's description are shown.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * The lookup has ended: the next request starts afresh.
     */
    void clearPendingTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once and posts the dialog work to the handler, so the work runs
     * on the activity's thread whichever thread calls this. The order matters: the progress dialog
     * goes, the fields are filled, the scroll resets, and showingTrackInfo is set before
     * showDialog because onPrepareDialog fills nothing without it.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL stored as lastFailedStream.
     */
    private boolean isNewStream(String url) {
        return url != null && !url.equals(lastFailedStream);
    }

    /**
     * False while the cache service is unbound or for an empty path; otherwise it checks that the
     * file at the cache path for that name exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the bound service. If the service holds a playlist that does not
        // match the shown one and is not the same as the new one, the service keeps its own
        // untouched. Otherwise the current track is located: the service's index is reused when
        // its item is the one playing, or else the playing item is searched by equality and then
        // by URI. Example: playing URI "b", found at index 4, makes index 4 current.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int i = currentPlaylist.getCurrentIndex();
                    if (i == -1 ||
                            !AudioItem.isSame(
                                    currentPlaylist.getItem(i),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = newPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The service's playback state is copied whenever it already had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks the track current. Only when the adapter has an item at that index and the service
     * exists is the playlist handed over and PLAY sent with the index; a null audioService means
     * only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleView lets updatePlaybackUi write the new track's title.
            titleView = null;
            // After a disconnect the service is bound again with the play intent, and
            // onServiceConnected then redraws the controls.
            if (!serviceConnected) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Second step of the sound chain. Without the storage permission the system is asked, after a
     * rationale dialog when the platform says one is due, and onRequestPermissionsResult
     * continues. With the permission, codes 1, 2 and 3 set the track as ringtone, notification and
     * alarm sound.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons come here. Positive asks the system using
                                // the stored code; negative and anything else drop the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio238755.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * First step of the sound chain. It explains the need and opens the system write-settings
     * screen for this package with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Dismissing
     * by back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when the bound service's playlist is the same as the shown one; most control
     * updates depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match the context menu groups. An empty result array, as from an
        // interrupted request, sets nothing, and the pending request is dropped in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Write access is checked again directly, not through resultCode. When it is granted and a
        // request is still recorded, the chain moves on to the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) no special access is needed to write settings, so the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isCellularPhone() {
        TelephonyManager telManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; a phone type of NONE does not.
        return telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a track that is not a
     * live stream and, for ringtones only, a phone; each failure shows a toast. SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM",
                            item);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    // Updates the cache state of every track to match the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because every pass reads the playlist and both services
         * through it.
         */
        Audio238755 activity;

        /**
         * Walks the shown playlist track by track, stopping early when cancelled, and returns
         * whether any cache record changed. With the player bound it also aligns play states with
         * the service; without it, it only checks downloaded flags against the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist listCopy = activity.playlist;
            boolean updated = false;
            if (listCopy != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean startNextQueuedDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentlyPlaying tells whether the service plays the shown playlist. When it
                    // does not, AudioItem.empty() is what each track is compared with.
                    boolean currentlyPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentlyPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int fileCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem currentTrack = activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String key = currentTrack.uri;
                            boolean isCurrentTrack = currentTrack.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A downloaded flag survives only while caching is enabled and its
                                // file exists. A DOWNLOADED state without the flag gains the flag
                                // when the file is there, and falls back to NONE when it is not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadFlag(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(key, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, a queued remote track that is not a
                                // live stream starts downloading. A track still marked PLAYING or
                                // STREAMING that is not the one playing is set to STOPPED.
                                if (startNextQueuedDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (currentTrack.isRemote() &&
                                            !currentTrack.type.isLiveStream()) {
                                        activity.audioCacheService.download(currentTrack.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!currentlyPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.updateStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The playing track's record is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves the record as it is.
                            if (currentlyPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int fileCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem currentTrack = activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String key = currentTrack.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // Same flag and file reconciliation as above. The continue
                                // statements skip records that need no change, so those do not set
                                // updated.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(key, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes Objects.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only after a completed pass that changed something, and only
            // while the list exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.action.LOAD",
                null, this, Audio238755_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio238755_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio238755_PlaylistManager.class);
        // A playlist built without the resource arrays, carrying the fixed folder, id and current
        // modes, is put in the manager before the EXPAND request, which itself carries only
        // resource ids and the file name.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio238755/playlist_720932_688754_238755";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModePref();
        playlistBuilder.repeatMode = getRepeatModePref();
        playlistBuilder.id = getClass().getName();
        Audio238755_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra(
                "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238755_track_files);
        expandIntent.putExtra(
                "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238755_track_titles);
        expandIntent.putExtra(
                "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238755_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238755_track_types);
        expandIntent.putExtra(
                "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio238755_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        expandIntent.putExtra(
                "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // Shows the refresh spinner until PLAYLIST_EXPANDED or an expansion error arrives.
        updateRefreshMenuItem();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.action.SAVE",
                null, this, Audio238755_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio238755_playlist.json");
        // The SAVE intent carries only the file name, so the playlist to save is first put in the
        // manager's static holder.
        Audio238755_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        //
        // Create the list adapter
        //

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist,
                R.layout.audio_list_row_audio238755));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position stored by savePlaylistState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int startIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startIndex);
            }
        }
        // Launch auto-play uses the same rule as onServiceConnected: the track starts if the
        // service is stopped or paused on another playlist, and the request is consumed either
        // way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !match) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !match) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Redraws the controls from the service. When the service plays this playlist, the seek bar is
     * enabled and set to the duration and position, and the poll starts if it is playing.
     * Otherwise everything returns to the disabled no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when the title view must be looked up
                    // again or the line is empty or shows no-track, so other text such as an error
                    // message stays.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every call. Only user drags move the time text, and
                // they seek only while this playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so that no row keeps the look of a playing track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Leaves the time visible, so a pause that ends mid-blink does not hide it. Nothing happens
     * while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    private void setTotalTimeText(String durationText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationText);
        }
    }

    private void setCurrentTimeText(String seekPositionText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(seekPositionText);
        }
    }

    /**
     * statusText is updated even without a view, so checks against it follow what the title should
     * read.
     */
    private void setTitleText(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Pause shows only while this playlist is playing; otherwise play shows, and the other button
     * is GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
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

    /**
     * Repeat and shuffle modes live in this named preferences file, separate from the activity's
     * own preferences that hold the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws if the stored name is not a constant.
     * The playlist, the service and OFF are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme for shuffle, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the shown playlist and reshuffles it when shuffle is turned on. The
     * service's playlist gets the mode too, and is reshuffled only when its order differs from the
     * shown one, so one shared instance is not shuffled twice. The mode is stored under
     * PLAYLIST_MODE, and a non-empty description is toasted: the button passes one, the menu
     * passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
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
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it in the secondary colour; SHUFFLE keeps the
     * icon and tints it in the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    //
                    // Shuffle is off
                    //

                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    //
                    // Shuffle is on
                    //

                    color = primaryIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the playlist, the indicator and the stored REPEAT_MODE are updated in that
     * order; the toast rule is the same as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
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
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both left tinted primary by the filter set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    //
                    // Repeat is off
                    //

                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    //
                    // Repeat current track if set
                    //

                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    //
                    // Repeat all tracks in list if set
                    //

                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Builds a row's context menu. Each entry uses its group as the action code and the row
     * position as its item id, and onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that count as phones, matching the check
            // in setAsRingtone.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Offline play, inline or background play, pause, stop and mark as unlistened, read
            // back under groups 11 to 19 in onContextItemSelected.
            if (track != null && track.isCacheable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play_inline);
            menu.add(15, position, 0, R.string.audio_context_menu_play_background);
            // Pause and stop are offered only for the row that is current in the playlist the
            // service plays.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_mark_unlistened);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the shown playlist to the service and plays its current index, or index 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise they
                // only move the shown playlist's current track and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle and toasts the new state.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238755_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Names of the classes accepted as parents come from the activity_000_classes resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load also refills the content ad slot.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentColor) {
        // -1 means no swatch, which keeps the current controls background; the accent colour is
        // applied either way.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicView != null) {
                musicView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * The primary colour is the given accent, or the toolbar theme's text colour when -1 is
     * passed; if no toolbar theme resolves, it stays as it was. The secondary colour is the
     * theme's inactive variant of the primary, or equal to it without a theme. Play, pause, prev,
     * next and the texts get the primary colour; shuffle and repeat start with the secondary one
     * until their indicators are redrawn.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // Without a given icon color, use the toolbar theme's text color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryIconColor = accentColor;
            }
        } else {
            primaryIconColor = accentColor;
        }
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }
}
