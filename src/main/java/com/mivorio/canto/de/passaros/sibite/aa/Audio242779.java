/*
 * Runs a screen that lists a fixed set of audio tracks and plays them through a separately running
 * AudioService. AudioCacheService keeps offline copies, and a playlist manager service loads,
 * builds and saves the list as JSON. onCreate either builds the Playlist straight from four
 * resource arrays or asks the manager to load or build it; the manager's local broadcasts then
 * swap the finished list into the playlist field and the adapter. onStart binds both services and
 * registers three receivers, and onStop undoes each step, so calls on a service first check its
 * bound reference. Buttons, menus and list rows become intents to the audio service, and a chain
 * of permission checks ends in SetRingtoneService for ringtone, notification and alarm sounds.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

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
 * Implements both PlaylistAdapter callbacks: a row tap arrives in onItemClick, and a long press
 * arrives in onCreateContextMenu with the row position, which is then stored as the menu item id
 * so onContextItemSelected can read it back.
 */
public class Audio242779 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The ParentChecker is shared by every instance of this activity.
     */
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the fixed "material" argument.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady when it receives a background other than -1, then painted
     * onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText, stored even when the title view is missing. It goes
     * through the instance bundle under "StatusText", and several checks compare it with
     * R.string.no_track to decide whether the title still needs a real value.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef when the connection comes up and set to null in
     * onDestroy; serviceRef.get() can return null, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager: onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache connection reports connected, cleared on disconnect and in onStop;
     * onStart binds only when this and cacheServiceBinding are both false.
     */
    private boolean cacheServiceBound;
    // Set while a cache service bind request is registered, connected or not
    private boolean cacheServiceBinding;
    /**
     * Null until the cache connection is up and again after a disconnect or onStop. The download,
     * queue and delete menu actions fall back to starting AudioCacheService with an intent while
     * it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Broadcast manager for local broadcasts
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so no cache pass keeps running while the activity is
     * stopped.
     */
    private TrackCacheTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its text fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved from the live view, restored in
     * onCreate, applied after layout in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the track info dialog. fillTrackInfo writes them,
     * onPrepareDialog shows each non-empty one in its own section, and all of them travel through
     * the instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as "GettingTrackInfo"; a non-null value after
     * recreation makes onCreate treat the info as still wanted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared by showTrackInfo and clearTrackInfoCache when a fetch ends.
     */
    MetadataTask infoTask;
    /**
     * Stream address for which the last info fetch failed, compared in isNewStream before a new
     * fetch. Declared volatile so a write from another thread is seen by the UI thread that reads
     * it. Kept across recreation under "LastBad7Html".
     */
    volatile String lastFailedStream;
    // True when playlist takes some amount of time to create
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the audio service are available;
     * onServiceConnected and refreshAdapter each check it and reset it after acting. onCreate sets
     * it to false.
     */
    private boolean autoPlayPending;
    // Set while activity is being recreated
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only while needRefreshAction is true, otherwise null.
     * showRefreshAction puts a progress layout into its action view and hideRefreshAction removes
     * it.
     */
    private MenuItem refreshMenuItem;
    // Set to true when start progress called but refresh action not yet instantiated
    private boolean startProgressWhenReady;
    // When true, refresh action is revealed
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * listeners clear it, and it is saved so a recreated activity can prepare the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It is replaced when the playlist manager reports a loaded or built
     * list, and on service connection it can become the very object the service holds.
     */
    private Playlist playlist;
    private CacheLoader cacheConnectionHolder;
    /**
     * Looked up again on each updatePlaybackControls and nulled in onStop; the progress loop and
     * position broadcasts skip their seek bar updates while it is null.
     */
    private SeekBar seekBar;
    // Seek bar time labels
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrackAt and onStop null it, so the next setTrackTitleText finds it
     * again, and updatePlaybackControls takes a null value as a sign that the title must be
     * refreshed.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the play and pause buttons
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fetches it from AppLabels; the share actions use it for fallback
     * text when no track text can be built.
     */
    int labelId = -1;
    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, the same numbers
     * as the context menu groups and the permission request codes. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row whose sound assignment waits for a permission, paired with
     * pendingPermissionType; each dialog decline or cancel resets both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the shown one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint until applyThemeColors replaces it; accentColor is then derived from this
     * value.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService is called so onStart does not bind twice while a
     * connection is still pending; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Context menu and options menu features
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the blink runnable applies on its next tick; each tick flips it.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity, so its Runnables run on the main thread; info callbacks and error
     * paths post to it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, read only on a fresh creation
     * so a rotation does not replay it. -1 means none; it is consumed once by onServiceConnected
     * or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    // Handle audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; its get() may give null, and
            // the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();
            // A service that is already paused on our list gets the blinking time label back, so
            // the paused state shows after the activity reconnects.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // Reconciles the two lists: if the service already holds a non-empty list we may take
            // it over, otherwise the service gets ours without starting playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service playlist if it is an updated version of ours
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service hold the same Playlist object, so
                        // an index change made through either one is seen by the other, and the
                        // adapter is pointed at that object too.
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist in this class writes startIndex 0 and turns
                        // auto start off, so the hand-over does not begin playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so ours becomes its list; playback
                    // starts only through playTrackAt or the play button.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Because && binds tighter than ||, this plays when the service is stopped, or
                // when it is paused on a different list. Traced: stopped → plays; paused on our
                // list → left alone so the user's pause stands; paused on another list → plays;
                // playing anything → left alone. autoPlayTrack is cleared in every case, so the
                // request fires at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Update shuffle and loop indicators
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Same binder pattern as the audio connection; the cache calls below happen at once,
            // so they assume get() returned a live service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            // Opens the common cache file first and then calls mergeCache with this activity's own
            // cache file name, so the merge runs on an opened cache.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio242779_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing all three makes later menu actions take their intent-based fallbacks
            // instead of calling a service that is gone.
            cacheServiceBound = false;
            cacheConnectionHolder = null;
            audioCacheService = null;
        }
    };

    // Toggles the current time label while paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label between visible and invisible, and BlinkTimer decides
            // the pace. Starting with labelVisible false, the first tick hides the label, the
            // second shows it, and so on; stopIndicatorBlink ends the cycle with the label
            // visible.
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Polls the service about once a second while it plays. When isPlaying turns false the
            // runnable stops rescheduling itself, and updatePlaybackControls starts a new loop on
            // the next playing state.
            if (audioService != null) {
                if (seekBar != null) {
                    int playPosition = audioService.getPosition();
                    // -1 is the service's value for no position; the label then reads 0:00.
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTimeText(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(playPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reschedule poll of state
                        seekBar.postDelayed(Audio242779.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A title is extended with whatever of album, artist and
     * year exist, in that order and comma separated; a remote track then gets its uri after a
     * space; a track without a title uses its uri alone. Example: title "Song", no album, artist
     * "Band", year "Y" gives "Song (Band, Y)". The result is always passed through
     * R.string.listening_to.
     */
    private String buildTrackTitle(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String mainTitle = track.title;
            if (mainTitle != null && mainTitle.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only if at least one of the three parts is present, so
                // a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = mainTitle + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    mainTitle = details + ")";
                }
                // Remote tracks carry their uri so the shared text names the stream address as
                // well.
                if (track.isRemote()) {
                    trackTitle = (mainTitle.length() > 0 ? mainTitle + " " : mainTitle) + track.uri;
                } else {
                    trackTitle = mainTitle;
                }
            } else {
                // No title at all: the uri is used, or the text stays empty when the uri is empty
                // too.
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Stores the type and row first, because both the rationale dialog and the system permission
     * prompt finish later in other callbacks. Without storage permission it shows a rationale
     * dialog or asks at once, with the type code as request code; with permission it sets the
     * sound now and clears the pending pair.
     */
    private void checkPermissionForRingtone(int ringtoneType, int sourceItemIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = sourceItemIndex;
        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is asked to place the sound;
        // onRequestPermissionsResult continues with the stored row once the user answers.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due,
            // usually after an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener messageDialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as request code, so
                                        // onRequestPermissionsResult can map 1, 2 and 3 back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Audio242779.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio242779.this.pendingPermissionType);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair so a later activity
                                        // result or permission answer does not replay this
                                        // request.
                                        Audio242779.this.pendingPermissionType = -1;
                                        Audio242779.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog counts as declining.
                                Audio242779.this.pendingPermissionType = -1;
                                Audio242779.this.pendingTrackIndex = -1;
                            }
                        };

                showMessageDialog(getString(R.string.file_save_permission_request), messageDialogListener,
                        cancelListener);
                return;
            }
            // The permission request callback (onRequestPermissionsResult) will handle the rest
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Maps the internal codes to RingtoneManager types: 1 → TYPE_RINGTONE, 2 →
        // TYPE_NOTIFICATION, 3 → TYPE_ALARM; any other code does nothing.
        switch (ringtoneType) {
            case 1:
                setTrackAsSound(sourceItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(sourceItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(sourceItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The request is finished here, so the pending pair is reset for the next one.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist. maxAgeMillis is passed through as
     * given; callers use 86400000 (24 × 60 × 60 × 1000, one day) or 0. The outcome comes back
     * through PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts a rebuild.
     */
    private void loadPlaylistFromService(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.action.LOAD",
                null, this, Audio242779_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio242779_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog strings from a track and its fetched metadata. Only real metadata adds the
     * song title (after a blank line) and the status block; artist, album and year are emptied in
     * every case, so those dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo) {
        String shoutcastInfo;
        // The check against TrackInfo2.empty() is by reference, so only that exact instance counts
        // as empty.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Example: title "Station" with song title "Tune" gives "Station", two line breaks,
            // then "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? trackItem.title + lineSep + lineSep + trackInfo.getSongTitle()
                    : trackItem.title;
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + lineSep
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lineSep
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Cleared so onPrepareDialog hides these sections instead of showing text left over from
        // an earlier track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * The fetch has ended: a recreation does not restart it.
     */
    void clearTrackInfoCache() {
        infoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch at once by clearing the task and the pending item, so a recreation does not
     * start it again, then posts the dialog work to the main thread through handler.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // On the main thread the progress dialog 3 is removed, the strings are filled, the
            // scroll reset, and dialog 2 shown; onPrepareDialog then copies the strings into its
            // views.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in accentColor; SHUFFLE recolors the
     * current drawable with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to our list, then to the service's list, updates the icon, stores the
     * mode and shows an optional toast. Only SHUFFLE reorders anything; SEQUENTIAL just sets the
     * mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list may be a separate object from ours, so it receives the mode as well.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service playlist unless it already has our order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = false;
                if (playlist != null) {
                    sameOrder = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon is updated even with no playlist, because the stored preference is what later
        // getPlaylistMode calls read.
        updateShuffleIndicator(shuffleMode);
        // commit() writes synchronously, so the next getPlaylistMode call already sees the new
        // value.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the shuffle button passes an on or off message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView loopIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (loopIcon != null) {
            switch (repeatMode) {
                case OFF:
                    loopIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    loopIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    loopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    loopIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIcon.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    loopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    loopIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on our list, updates the icon and stores the
     * mode name under "REPEAT_MODE", which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which value,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its list is ours; in every other
     * case the play button shows. The views are looked up lazily and skipped if missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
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
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * service for the full path and checks the file on disk. TrackCacheTask calls this from its
     * background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the stream whose last info fetch failed; a null uri
     * gives false. onPrepareDialog uses this to skip a second fetch of a failing stream and shows
     * empty info instead.
     */
    private boolean isNewStream(String uri) {
        return uri != null && !uri.equals(lastFailedStream);
    }

    /**
     * Used from Android M on, when the app may not yet change system settings. It stores the
     * pending pair and asks the user; agreeing opens the system screen with request code 50, and
     * onActivityResult resumes the chain from there.
     */
    private void checkWriteSettingsPermission(int ringtoneType, int sourceItemIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = sourceItemIndex;
        DialogInterface.OnClickListener messageDialogListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // ACTION_MANAGE_WRITE_SETTINGS needs a package: uri naming this
                                // app so the settings screen opens on its entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                                Audio242779.this.startActivityForResult(intent, 50);
                                return;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than OK drops the pending request.
                                Audio242779.this.pendingPermissionType = -1;
                                Audio242779.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio242779.this.pendingPermissionType = -1;
                        Audio242779.this.pendingTrackIndex = -1;
                    }
                };

        showMessageDialog(getString(R.string.write_settings_permission_request), messageDialogListener,
                cancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newList) {
        // Callers assign the playlist field before calling, so playlist and newList are the same
        // object here. If the service plays some unrelated list the method returns without handing
        // over; otherwise the service's current track is located in the new list, the state is
        // copied, and the new list is handed over.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // When the service's list already matches ours no index work is needed; otherwise
                // it must at least be the same playlist as newList, or the service is left alone.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(newList)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched in newList, first as an
                    // object and then by uri. Example: the service plays index 3, but after a
                    // rebuild that track sits at index 5, so indexOf gives 5.
                    int currentTrackIndex = currentList.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.isSame(currentList.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrackIndex = newList.indexOf(currentTrackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newList.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's current index unchanged.
                    if (newList.isValidIndex(currentTrackIndex)) {
                        newList.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copying the state lets the new list report the same playing or paused state the
                // service had.
                newList.playbackState = audioService.getState();
            }
            // Handing over also happens when the service had no list at all.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // Created with empty text once; later calls only replace the text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the foreground from the toolbar_theme attribute; if that attribute resolves
     * to 0, primaryColor keeps its old value. accentColor is the theme's inactive variant of
     * primaryColor, or primaryColor itself without a theme. Buttons, title and times get
     * primaryColor; the shuffle and repeat indicators get accentColor.
     */
    private void applyThemeColors(int toolbarForeground) {
        if (toolbarForeground == -1) {
            int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchTheme != 0) {
                toolbarForeground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatchTheme));
                primaryColor = toolbarForeground;
            }
        } else {
            primaryColor = toolbarForeground;
        }
        // accentColor starts equal to primaryColor, so without toolbar_theme the indicators get
        // the same tint as the buttons.
        accentColor = primaryColor;
        int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, swatchTheme), primaryColor);
        }
        // Each view is optional, so every lookup is null checked before tinting.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage must be mounted, a playlist must exist, the row must hold
     * an item, live streams are refused, and a ringtone needs telephony. Any failure shows a long
     * toast naming the reason; success starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type, and SetRingtoneReceiver gets the result.
     */
    private void setTrackAsSound(int itemIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning shared storage can be read
        // and written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    trackItem = playlist.getItem(itemIndex);
                }
                if (trackItem != null) {
                    // A live stream has no finite file to use as a sound, so it is refused with
                    // the type name in the message.
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Fire the set-ringtone intent and wait for receiver
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder is sent along because the item's uri may be relative to it.
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM",
                                trackItem);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total time label on first use and skips the update while the layout lacks it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays a row. The row index is set as our current index, the item is read from the adapter
     * (adapter positions equal playlist indexes), and with both an item and a bound service our
     * list is handed over and a play intent sent. Nothing happens without the item or the service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Assumes the adapter is a PlaylistAdapter; refreshAdapter is what installs one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(position);
        }
        // The service takes our list before the play intent arrives, so TRACK_INDEX refers to this
        // list.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The intent goes through startService, so playback keeps running after the activity
            // unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitleText to look the view up again on its next call.
            trackTitleView = null;
            // If not bound yet, the same intent is used to bind; onServiceConnected then refreshes
            // the controls, so this return skips the direct refresh.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are valid; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is kept even when the view is missing, so the saved state and the no_track checks
     * see the latest title.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. An empty builder list with the stored modes and the class name as id is set as
     * the manager's current list first, so the rebuild has a target. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh progress stays visible until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio242779_PlaylistManager.class);
        // Same folder and id that onCreate uses for the resource-built list, so isSameAs
        // comparisons can match the two.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio242779/playlist_720932_688754_242779";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Must happen before startService, so the manager finds this list when it handles EXPAND.
        Audio242779_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio242779_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio242779_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio242779_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio242779_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio242779_playlist.json");
        // The rebuilt list is written to the same JSON file that loadPlaylistFromService reads.
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not created yet, this only remembers the request until
        // onCreateOptionsMenu runs.
        showRefreshAction();
    }

    /**
     * Installs the adapter on the first call and swaps its playlist later, scrolls to the row
     * saved by savePlaylistState, then runs the one-shot auto play. Without a recycler view it
     * does nothing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio242779));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" defaults to 0, so a first start shows the top of the list.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto play needs both the list and the service; without the service the request stays
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as onServiceConnected: play when the service is stopped, or paused on
                // another list; a pause on our list is kept.
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Neither an explicit track nor a pending start: nothing to play.
                if (!autoPlayPending) {
                    return;
                }
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed file name instead of getPreferences, so the stored shuffle and repeat modes are read
     * from the same file under that name wherever it is opened.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default. valueOf throws IllegalArgumentException if an
     * unknown name was stored. The fallbacks to the playlist, the service and OFF run only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            // Example: nothing stored yet gives "OFF", which maps to RepeatMode.OFF.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // Only reachable without preferences, since a found or default name always yields a mode.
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
     * Same pattern for shuffle: "PLAYLIST_MODE" with SEQUENTIAL as default, and the same throw on
     * an unknown stored name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row as "listIndex" for refreshAdapter, plus the playlist's
     * playback state name and current index. It runs on every onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list or a single row taller
            // than the screen; 0 is stored then.
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        // Stored by enum name, so renaming a PlaybackState value changes what is
                        // written here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only with a bound service whose playlist isSameAs ours.
     * Any broadcast or control refresh for another list is ignored through it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install time, so no runtime check is needed
     * and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false, which hides the ringtone entry and refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a phone reporting PHONE_TYPE_GSM gives true; a device reporting PHONE_TYPE_NONE
        // gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the progress layout is shown now; otherwise
     * startProgressWhenReady remembers the request and onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs seek bar, times, title and buttons with the service. With our list active the seek bar
     * is enabled and filled, a one-second progress loop starts while playing, and user drags seek
     * the service. Otherwise every control is reset to the no-track state and the list redrawn.
     */
    private void updatePlaybackControls() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if no title view is cached yet, no title was set,
                    // or it still reads no_track, so an error message set by a broadcast survives
                    // a refresh.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int playPosition = audioService.getPosition();
                    String positionLabel;
                    // -1 means the service has no position yet; the bar and label show zero.
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        positionLabel = TimeFormatter.format(playPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionLabel = "0:00";
                    }
                    setCurrentTimeText(positionLabel);
                    int endPositionMillis = audioService.getDuration();
                    // -1 means unknown duration, shown as 0:00.
                    setTotalTimeText(endPositionMillis != -1 ? TimeFormatter.format(endPositionMillis) : "0:00");
                    if (audioService.isPlaying()) {
                        // Start update loop (interval: 1 second)
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh; it reacts only to user drags, so
                // programmatic progress updates do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // While our list is not active the label still follows the drag, but the
                        // service is not moved.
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
            // No active list: every control is reset and blinking stopped, so a paused display
            // does not linger.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopIndicatorBlink();
            // Rows show play state, so the list is redrawn when the controls reset.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the list through the playlist manager to the JSON file that loadPlaylistFromService
     * reads; PLAYLIST_SAVED reports the end.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.action.SAVE",
                null, this, Audio242779_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio242779_playlist.json");
        // Cache playlist in memory
        Audio242779_PlaylistManager.setCurrentPlaylist(playlist);
        // Runs after setCurrentPlaylist, so the manager saves this list and not an older one.
        startService(intent);
    }

    // Stops the blinking and shows the current time label
    private void stopIndicatorBlink() {
        // Needs both the timer and the label; the label ends visible even if the last tick hid it.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id tells onContextItemSelected which action was chosen, and the item id
        // carries the row. Entries are added only for a valid row; the track info entry also needs
        // a non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Group 6 is track info, read back in onContextItemSelected.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1 to 3 match the sound type codes used by the permission chain; the ringtone
            // entry also needs telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Offline play, inline or background play, pause, stop and mark as unlistened, read
            // back under groups 11 to 19 in onContextItemSelected.
            if (trackItem != null && trackItem.isCacheable()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play_inline);
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_background);
            // Pause and stop are offered only on the row the service is playing from our list.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_mark_unlistened);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio242779_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the fixed "material" argument.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by checkWriteSettingsPermission. If the user allowed writing
        // settings and a request is still pending, the chain continues with the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set; a declined dialog has already reset them to -1.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionForRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands our list to the service and asks it to play our current index, or 0
            // without a list; without a bound service the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list must be set before the intent, so TRACK_INDEX refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // getCurrentIndex may give -1 when no track is current; the service receives
                    // that value unchanged.
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service plays our list it moves to the previous track; otherwise only our
                // own index moves and the rows redraw, without any playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves the local current index, which the adapter reads when the rows redraw.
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // The shuffle button toggles between the two modes based on the stored value, not
                // on the playlist's field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stored the row position as item id; -1 means the item did not come
        // from that menu.
        int sourceItemIndex = item.getItemId();
        if (sourceItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 run the permission chain: the write-settings permission first if it is
            // missing, then storage permission, and finally SetRingtoneService. The type code and
            // row travel through pendingPermissionType and pendingTrackIndex.
            case 1:
                if (ringtoneEnabled) {
                    // On Android M and later the settings permission is checked first, because the
                    // storage step assumes it.
                    if (canWriteSettings()) {
                        checkPermissionForRingtone(1, sourceItemIndex);
                    } else {
                        checkWriteSettingsPermission(1, sourceItemIndex);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionForRingtone(2, sourceItemIndex);
                    } else {
                        checkWriteSettingsPermission(2, sourceItemIndex);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionForRingtone(3, sourceItemIndex);
                    } else {
                        checkWriteSettingsPermission(3, sourceItemIndex);
                    }
                }
                return true;

            case 4:
                if (shareEnabled) {
                    // Stays null on any failure, so startActivity runs only for a built intent.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(sourceItemIndex);
                        if (trackItem != null) {
                            String textToShare = buildTrackTitle(trackItem);
                            // buildTrackTitle returns the formatted listening_to text, so the app
                            // label fallback applies only when that text is empty.
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Marks the item and opens progress dialog 3; onPrepareDialog for id 3 then starts the
            // fetch matching the item's kind.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(sourceItemIndex);
                    if (trackItem != null) {
                        // Stored before showDialog, because onPrepareDialog reads this field and
                        // not a parameter.
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download and play: the cache service gets a PendingIntent that later tells
            // AudioService to play this row, carrying the playlist id, the manager's action
            // prefix, the title and a second PendingIntent that reloads the playlist JSON first.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(sourceItemIndex);
                    // The menu only checks isCacheable, so live streams are filtered out here.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one, so fresh request codes from IdGenerator keep each download's
                        // extras separate.
                        int requestCode = IdGenerator.next();
                        String trackTitle = trackItem.title;
                        Intent autoplayIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                                sourceItemIndex);
                        autoplayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoplayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio242779_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio242779_PlaylistManager.createLoadIntent(this,
                                "Audio242779_playlist.json");
                        // FLAG_IMMUTABLE keeps the receiving service from changing the intent's
                        // contents.
                        autoplayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayPending = PendingIntent.getService(this, requestCode, autoplayIntent, PendingIntent.FLAG_IMMUTABLE);
                        // A null PendingIntent means the play request cannot be handed over, so
                        // the download is not started.
                        if (autoplayPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download starts directly; otherwise the
                        // service is started with a DOWNLOAD intent carrying the same autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.uri, false, true, autoplayPending);
                        } else {
                            // The application context is used so the started intent does not refer
                            // to this activity.
                            Intent downloadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT",
                                    autoplayPending);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 12: // Queue download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(sourceItemIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Queue download works like download and play but without autoplay, and
                        // likewise falls back to an intent while the cache service is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(sourceItemIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;

            // Inline and background play take the same path here.
            case 14:
            case 15: // Play
                playTrackAt(sourceItemIndex);
                return true;

            case 16: // Pause
                // Rechecked because playback may have moved to another track while the menu was
                // open.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(sourceItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(sourceItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Rewinds a track's saved position. If it is the track playing from our list, the
            // service also seeks to 0; the cache record's progress is set to 0 when the cache
            // service is bound. Rows redraw only if something changed.
            case 18: // Reset saved position
                if (audioService != null && playlist != null) {
                    boolean metadataChanged = false;
                    // Example: the row is current in our active list, so the service seeks to 0
                    // and, with the cache bound, progress is set to 0 too; for any other row only
                    // the cache record changes.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(sourceItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        // Without the cache service only the live seek happens; the stored
                        // progress stays.
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(sourceItemIndex), 0);
                        }
                        metadataChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(sourceItemIndex), 0);
                        metadataChanged = true;
                    }
                    if (metadataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete download calls the bound cache service, or starts it with a DELETE intent for
            // the track's uri.
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(sourceItemIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already set the content view, since the lookups below need the
        // layout.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio242779_activity_title);
        // The controls stub must be inflated before the buttons inside it can be found.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the root id of the music_controls
            // layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as click listener; onClick tells them apart by view id.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // No null check here, so audio_main must contain R.id.recycler; several methods call
        // recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fetched once per instance.
        if (labelId == -1) {
            labelId = AppLabels.getLabelId(this);
        }
        boolean reloadTrackItemInfo;
        // Restores the track info state. reloadTrackItemInfo becomes true if the dialog was
        // showing or a fetch was in progress, and that choice sets the load age passed below.
        if (savedInstanceState != null) {
            reloadTrackItemInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = reloadTrackItemInfo;
            lastFailedStream = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was cut off by the recreation; onPrepareDialog
            // for id 3 starts it again when the managed dialog comes back.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                reloadTrackItemInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once, so the controls do not flash no_track before the
            // service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            reloadTrackItemInfo = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not repeat the auto play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Reset on every creation.
        autoPlayPending = false;
        // If the manager is idle, this decides how to build the list. An expandable list is loaded
        // through the manager with the refresh action on; any other list is built now from the
        // resource arrays and shown. If the manager is busy, its broadcast delivers the list later
        // to the receiver registered in onStart.
        if (!Audio242779_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio242779_track_types,
                    R.array.Audio242779_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Fresh start without track info: 86400000 (one day). Track info showing or being
                // fetched: 0.
                loadPlaylistFromService(!showingTrackInfo && !reloadTrackItemInfo ? 86400000L : 0L);
            } else {
                // Same folder and id as expandPlaylist, and the stored modes, so the built list
                // matches what the service may already hold.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio242779/playlist_720932_688754_242779";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio242779_track_files,
                        R.array.Audio242779_track_titles,
                        R.array.Audio242779_track_descriptions,
                        R.array.Audio242779_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the flags come from the bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio242779_track_types, R.array.Audio242779_track_files);
            }
            // Only an expansion shows progress; a running load or save does not.
            if (Audio242779_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take colors from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
        // runs before every show. Id 2 is track info, id 3 the fetch progress.
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a recreation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3: {
                // Indeterminate, because a fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel task if it is executing
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated fresh and then pruned according to the flags below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar; with sharing off it is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a progress request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch so its callback does not reach a destroyed activity; unbinding
        // happens earlier, in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        // Drops the service reference.
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled;
        // Handled items return true; the rest go to the superclass.
        switch (item.getItemId()) {
            // Shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;

            // Saves the scroll position first, because the rebuilt list replaces the adapter's
            // data.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                actionHandled = true;
                break;

            // Repeat choices need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionHandled = true;
                    break;
                }
                actionHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionHandled = true;
                    break;
                }
                actionHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionHandled = true;
                    break;
                }
                actionHandled = false;
                break;

            // Share text comes first from the service's now-playing text, with the uri added for
            // remote tracks; else from our current item through buildTrackTitle; and last from the
            // app label.
            case R.id.share: {
                String workingMessage = "";
                // Only a service with a track is asked; a no_track text counts as nothing to
                // share.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        workingMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    // Remote tracks add their address after a space, or stand alone if there was
                    // no text.
                    if (trackItem != null && trackItem.isRemote()) {
                        if (workingMessage.length() > 0) {
                            workingMessage += " ";
                        }
                        workingMessage += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // -1 means no current item, so that case keeps the message empty.
                    workingMessage = buildTrackTitle(playlist.getCurrentItem());
                }
                // Example: with no service track and no current item the text is listening_to
                // filled with the app label.
                String textToShare = (workingMessage.length() == 0
                        ? getString(R.string.listening_to, AppLabels.getLabel(this, labelId)) : workingMessage);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                actionHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                actionHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                actionHandled = false;
                break;

            // Stop goes through startService, like the other transport commands.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                actionHandled = true;
                break;

            default:
                actionHandled = false;
                break;
        }
        if (!actionHandled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so a recreation or a manual refresh restores the scroll.
        savePlaylistState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance when the system is
        // about to recreate the activity.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the stored strings: each of artist, album, year, status and description
        // has a heading, a rule and a text view that appear only when the value is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Show artist and populate
                View infoView = trackInfoView.findViewById(R.id.artist_heading);
                View ruledivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A missing value hides the whole section, heading and rule included, so no empty
                // blocks remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Show album and populate
                infoView = trackInfoView.findViewById(R.id.album_heading);
                ruledivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // Show year and populate
                infoView = trackInfoView.findViewById(R.id.year_heading);
                ruledivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // Show shoutcast heading and data
                infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruledivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The status block appears only after a successful stream metadata fetch;
                // fillTrackInfo leaves it empty otherwise.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // Show description heading and data
                infoView = trackInfoView.findViewById(R.id.description_heading);
                ruledivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores the saved scroll, since its text is the
                // one that can run long.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (ruledivider != null) {
                        ruledivider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start async task to get track details
            final AudioItem trackItem = pendingTrackInfoItem;
            // No pending item, for example after a cancelled fetch, closes the progress dialog
            // with a toast.
            if (trackItem != null) {
                // Live streams use a separate fetch, skipped for the stream that failed last; that
                // stream gets empty info straight away.
                if (trackItem.type.isLiveStream()) {
                    // The pending item is set again, so a recreation during the fetch starts it
                    // anew.
                    if (isNewStream(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio242779StreamInfoCallback(this, trackItem));
                        infoTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // Empty info still opens dialog 2, with the title and description only.
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = trackItem;
                // Asset tracks are read from the APK's assets through a file descriptor.
                if (trackItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(new Audio242779AssetInfoCallback(this, trackItem));
                    infoTask = task;
                    try {
                        String filename = trackItem.uri;
                        // Without a playlist the default folder, the one used when building it, is
                        // taken.
                        String rootDirectory = playlist != null ? playlist.folder
                                : "Audio242779/playlist_720932_688754_242779";
                        // Example: folder "Audio242779/playlist_720932_688754_242779" and uri
                        // "a.mp3" give "Audio242779/playlist_720932_688754_242779/a.mp3"; an empty
                        // folder leaves "a.mp3".
                        String filePath = rootDirectory != null && !"".equals(rootDirectory)
                                ? rootDirectory + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException ex) {
                        // A missing asset ends the fetch and posts a runnable that shows the
                        // track's own info.
                        ex.printStackTrace();
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio242779ShowOwnInfo(this, trackItem));
                        }
                        return;
                    }
                }
                // Any other track is fetched by uri with RemoteInfoTask, through the same callback
                // class as assets.
                RemoteInfoTask task = new RemoteInfoTask(new Audio242779AssetInfoCallback(this, trackItem));
                infoTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }
            // No pending item, so the error toast runnable is posted.
            if (handler != null) {
                handler.post(new Audio242779InfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes before the menu
        // opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu modeMenu = menuItem.getSubMenu();
            if (modeMenu != null) {
                MenuItem subItem = modeMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu modeMenu = repeatItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default check; ONE_TRACK and ALL_TRACKS pick their own entries.
                int checkItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = modeMenu.findItem(checkItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by checkPermissionForRingtone.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, so nothing is set; the
                // pending pair is still cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached for every request code, the ones passed to super included, so the pending pair
        // is cleared after any answer.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists depend on the manager's status. EXPANDED starts a rebuild; SAVED
        // reloads the file with a one-day age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio242779_PlaylistManager.getStatus(this);
            // EXPANDED also goes through expandPlaylist, so the rebuild is also saved to the JSON
            // file.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Example: status SAVED leads to loadPlaylistFromService(86400000).
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Saved only while a fetch is pending; onCreate then treats the info as still wanted.
        if (pendingTrackInfoItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outBundle.putString("LastBad7Html", lastFailedStream);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise the key is
        // missing and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View initialScrollable = trackInfoView.findViewById(R.id.scrollview);
            if (initialScrollable != null) {
                trackInfoScrollY = initialScrollable.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Saved even when the dialog is closed, so a pending fetch or a reopened dialog has them.
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read anew on each start, so a preference change takes effect when the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once until onStop. The binding flag is set first, so a second onStart before the
        // connection arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the bind intent carries the START
            // action and player type 0.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection opens the cache files.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered through LocalBroadcastManager, so only broadcasts from inside this app
        // arrive; onStop unregisters each receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            // Filters include CATEGORY_DEFAULT, so the broadcasts must carry that category to
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // The checks against null after new always pass.
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the current state at once; onServiceConnected refreshes again when the service
        // arrives.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save playlist to disk if it is expandable
        if (playlistExpandable && !Audio242779_PlaylistManager.isSavingOrExpanding(this)) {
            // Runs only when the manager is not already saving or building, so an active write is
            // not started again.
            savePlaylist();
        }
        // The cache pass reads the services, which are unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is needed even if the connection never arrived, since bindService already
        // registered it.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // audioCacheService is also cleared, so later actions take their intent paths.
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled, so onStart registers it fresh.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is cleared; onCreate or onRestart asks again if a build is still
        // running.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int scrollingBg, int toolbarForeground) {
        // -1 means no background color; the foreground is still applied below.
        if (scrollingBg != -1) {
            toolbarColor = scrollingBg;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch's foreground replaces the theme colors, and -1 again means use the theme.
        applyThemeColors(toolbarForeground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout that onCreate searches for the controls stub, the recycler and
        // the ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives events from the set-ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives events from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decides before the swap whether the service plays the old list: false when the
            // service is missing or holds another non-null list. Because && binds tighter than ||,
            // a service with no list at all counts as using ours.
            boolean serviceUsesPlaylist = true;
            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Example: no service → false; service with our list → true; service with a
                // different list → false.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                // The stored modes are read before the swap and applied to the new list, so the
                // user's choices override the modes saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newList = Audio242779_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The loaded list becomes the shared field before syncServicePlaylist, which
                    // depends on that.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Moves the service onto the new list if it was playing the old one, keeping
                    // its current track.
                    syncServicePlaylist(playlist);
                    // Redraws rows with the new list and runs any pending auto play.
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the list back, with the stored modes applied.
                    savePlaylist();
                    // serviceUsesPlaylist is true only with a non-null audioService, so this call
                    // cannot reach a missing service.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    // Restart blinking if paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is built from the resource arrays instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same service check and swap as for a loaded list, but without saving, since
                // expandPlaylist asked the manager to save already.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newList = Audio242779_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The built list replaces ours, with the stored modes applied.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The build is over, so the refresh progress goes away.
                hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts pass this test; PLAYLIST_SAVED and other actions end here
            // without effect.
            if (!"com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        // A failed build ends the refresh progress; load and save errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives events from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives events from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every event is ignored unless the service plays our list, so another screen's
            // playback does not update these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as the enum name. valueOf throws NullPointerException if the
                // extra is missing and IllegalArgumentException for an unknown name.
                String state = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, and zeroes the bar,
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopIndicatorBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again because this can arrive after onStop cleared
                    // the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopIndicatorBlink();
                        // A stopped player blanks the title, but an existing no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopIndicatorBlink();
                        break;

                    // Paused keeps the position and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows show each track's state, so they redraw after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int playPosition = intent.getIntExtra(
                            "com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    setCurrentTimeText(TimeFormatter.format(playPosition));
                }
                return;
            }
            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
                // A stopped service with a real title gets an empty title, matching the Stopped
                // case; missing or empty text becomes no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // Example: an empty NOW_PLAYING_TEXT shows the no_track string.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            // Only ERROR passes this test; TRACK_CHANGED broadcasts fall through without effect.
            if (!"com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    final class TrackCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services the pass reads; it must be set before execute,
         * because doInBackground dereferences it.
         */
        Audio242779 activity;

        /**
         * Iterates the current playlist and updates the cache state of all items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads activity fields from a background thread; the two service references can
            // become null mid-pass if onStop runs meanwhile.
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per pass, so a settings change applies from the next run.
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the audio service bound, the pass also fixes play states; without it,
                    // only download flags are reconciled.
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When our list is not active, AudioItem.empty() is the comparison target, and
                    // currentItem is in any case combined with activePlaylist below.
                    AudioItem currentTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentItem = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded loses that flag if caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(enableCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists; otherwise it drops back to NONE.
                                    if (enableCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // This is the state read before the updates above, not the state
                                // they may have just written.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued cacheable non-live tracks start
                                // downloading; that does not set cacheChanged.
                                if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !currentItem)) {
                                    // A record still marked playing or streaming for a track that
                                    // is not playing from our list is set to STOPPED.
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The track the service plays from our list gets STREAMING, PLAYING or
                            // PAUSED to match the player.
                            if (activePlaylist && currentItem) {
                                CacheItem.CacheState playerState;
                                // Example: the service plays a stream → STREAMING; it plays a
                                // local copy → PLAYING; it is paused → PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    playerState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A stopped player leaves the current track's record
                                    // unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.updateStatus(uri, playerState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Audio service not connected, update cache state only
                    int trackCount = activity.playlist.size();
                    // Same flag rules as above, without any play state work.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Nothing to change when caching is on and the file exists.
                                if (cacheItem.downloaded) {
                                    if (enableCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadFlag(uri, false);
                                } else {
                                    // Only a DOWNLOADED state without the flag needs a fix; any
                                    // other state is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any record changed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after the pass.
            Boolean cacheChanged = (Boolean) result;
            // A cancelled or unchanged pass does not redraw; otherwise the rows update to show the
            // new cache states.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
