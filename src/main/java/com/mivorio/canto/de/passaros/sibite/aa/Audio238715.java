/*
 * Shows one playlist of audio tracks in a RecyclerView, with a player bar (play/pause,
 * previous/next, seek bar, shuffle and repeat) that drives a bound AudioService, and download
 * state kept in a bound AudioCacheService. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it, so the service fields are only reliable
 * between those two calls. A static playlist is built at once from resource arrays; an expandable
 * one is loaded or expanded by the PlaylistManager service, which returns it through a static slot
 * and a broadcast handled by PlaylistManagerReceiver. Context menu commands carry the track index
 * as the menu item id. They lead into the ringtone permission chain, sharing, downloads and a
 * metadata lookup whose result comes back through showTrackInfo. Shuffle and repeat modes persist
 * in a private preferences file and are copied into both this activity's playlist and the
 * service's.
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
 * The activity is its own click listener for the player buttons and the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls onItemClick and onCreateContextMenu with a row's
 * track index.
 */
public class Audio238715 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It must stay
     * distinct from the three ringtone request codes, which travel through pendingRequestCode
     * instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These three codes are used both as the storage permission request code and as the selector,
     * in runWithStoragePermission and onRequestPermissionsResult, that picks the RingtoneManager
     * type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog. They
     * share values with the request codes, but dialog ids and request codes are separate
     * namespaces.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Each context menu entry uses one of these as its group id while its item id holds the track
     * index; onContextItemSelected switches on the group. The play-in-background entry uses the
     * literal 15 and is handled together with CMD_PLAY.
     */
    private static final int CMD_SET_RINGTONE = 1;
    private static final int CMD_SET_NOTIFICATION = 2;
    private static final int CMD_SET_ALARM = 3;
    private static final int CMD_SHARE_TRACK = 4;
    private static final int CMD_TRACK_INFO = 6;
    private static final int CMD_PLAY = 14;
    private static final int CMD_PAUSE = 16;
    private static final int CMD_STOP = 17;
    private static final int CMD_RESET_TIME = 18;
    private static final int CMD_DOWNLOAD = 11;
    private static final int CMD_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int CMD_DOWNLOAD_CANCEL = 13;
    private static final int CMD_DELETE_DOWNLOAD = 19;

    /**
     * Name of the private SharedPreferences file holding the shuffle and repeat modes, read by
     * getShuffleMode and getRepeatMode and written by setShuffleMode and setRepeatMode.
     */
    private static final String MAIN_PREFS = "com.mivorio.canto.de.passaros.sibite.aa.AudioActivity";
    /**
     * Both keys store an enum constant's name() and are read back through valueOf, so renaming a
     * constant makes a previously saved value throw IllegalArgumentException on the next read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. The binding is
     * asynchronous, so nearly every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection and cleared on disconnect or in onStop. While it is null, the
     * download and delete commands send intents to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync that is still running stops early once the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track info dialog. onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset and text of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be rebuilt
     * after recreation without a new lookup. They are package-private, so other classes in this
     * package can reach them.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The track whose info is being looked up. It must be set before showDialog(DIALOG_PROGRESS),
     * because onPrepareDialog reads it to start the lookup; onSaveInstanceState stores it only
     * when it is non-null.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    MetadataTask pendingTask;
    /**
     * isNewStream compares stream urls with this value: a live stream whose url equals it gets no
     * station lookup. volatile makes a write from any thread visible to later reads on the main
     * thread.
     */
    volatile String lastFailedStream;

    /**
     * True when the track resources need the PlaylistManager to expand them. It decides whether
     * the playlist is loaded, expanded and saved through that service in onCreate, onRestart and
     * onStop, and it survives recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service are available; refreshList
     * and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item exists only after onCreateOptionsMenu. refreshAnimating remembers a refresh
     * animation requested before then, and onCreateOptionsMenu starts it once the item is there.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu at all; onCreate sets it for
     * expandable playlists and the bundle keeps it across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheLoader playbackHandle;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the label has not been looked up yet. onCreate fills it through AppLabels, and both
     * share paths use it for the fallback text.
     */
    int appLabelId = -1;
    /**
     * The ringtone action and track waiting on a permission, with -1 meaning none. They outlive
     * the permission dialog and the settings screen, and each grant, denial or cancel resets both
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text on the same toast
     * object instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Tints for the player bar. applyColorTheme recomputes both from the toolbar theme or from the
     * swatch color, and the shuffle and repeat icons switch between them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested records that bindService was called, so onStart does not bind twice, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries. They are checked both when the menu is built and
     * again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next blinker tick gives to the elapsed-time view; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is read only on a
     * fresh start, never on recreation, and is consumed by whichever of refreshList and
     * onServiceConnected first runs with both the playlist and the service present.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the player bar is refreshed, this playlist and the service's are reconciled, any
     * pending autoplay is started and the mode icons are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; the null checks further down cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The refresh runs before the playlist sync below, so the bar first reflects the
            // service as it was found on connect.
            refreshPlayerUi();

            // When the service holds this playlist paused, the elapsed time stops blinking and
            // stays shown.
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.stop();
                }
            }

            // Sync with the service's playlist
            if(playlist != null && audioService != null) {
                // A non-empty service playlist that isSameAs this one is adopted, so both sides
                // share one object with one current index and shuffle order, and the adapter is
                // pointed at it. A different non-empty service playlist is left untouched.
                Playlist svcPlaylist = audioService.getPlaylist();
                if(svcPlaylist != null && svcPlaylist.size() != 0) {
                    if(playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // This else pairs with the non-empty check, so a missing or empty service
                    // playlist is replaced by this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // This mirrors the autoplay rules in refreshList, because either method may be the
                // first to see both the playlist and the service. Example: AutoPlayTrack 3 while
                // the service plays something else, not paused, means nothing starts and
                // autoPlayTrack still becomes -1.
                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the saved preferences, which getShuffleMode and
            // getRepeatMode read before any other source.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays set, so onStart will not bind again, and onStop still unbinds
            // this connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service comes from the binder the same way as the audio service, and it is
            // used without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is opened first, and this screen's own cache file is then
            // merged into it.
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCache("Audio238715_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // With cacheService gone, the download and delete commands fall back to sending
            // intents.
            playbackHandle = null;
            cacheService = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. The blinker runs while
     * this playlist is not playing and is stopped on Playing, on Paused and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service every second through the seek bar's message queue. It reposts itself only
     * while the service reports playing, so it ends on its own once playback stops;
     * refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null && seekBar != null) {
                int timeInMilliseconds = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00.
                if (timeInMilliseconds != -1) {
                    seekBar.setProgress(timeInMilliseconds);
                    setCurrentTime(TimeFormatter.format(timeInMilliseconds));
                } else {
                    seekBar.setProgress(timeInMilliseconds);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text used for sharing: the title, then the non-empty album, artist and year in
     * parentheses joined by ", ", then a space and the uri for remote tracks. Without a title,
     * only the uri is used. Example: title T, artist A, no album or year, remote uri U gives "T
     * (A) U". The result always passes through the listening_to format, also when the item is
     * null.
     */
    private String describeTrack(AudioItem trackItem) {
        String shareText = "";

        if(trackItem != null) {
            final String title = trackItem.title;
            final String album = trackItem.album;
            final String artist = trackItem.artist;
            final String year = trackItem.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasTitle) {
                shareText = title;
                // Album, artist and year each appear only when non-empty, and the parentheses
                // appear only when at least one of them does, so no empty "()" is produced.
                if (hasAlbum || hasArtist || hasYear) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }

                // If this is a remote track then add the URL
                if(trackItem.isRemote()) {
                    if(shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += trackItem.uri;
                }
            }
            else {
                // If there is no title but we have a URL then return it.
                if(trackItem.uri != null && trackItem.uri.length() > 0) {
                    shareText = trackItem.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * The action and track are stored before anything is asked, because the answer arrives later
     * in onRequestPermissionsResult under the same request code. With the permission already
     * granted, setAsRingtone runs at once and the pending pair is cleared.
     */
    private void runWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionResult != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after an earlier denial, so an explanation comes first.
            // Its OK button requests the permission under pendingRequestCode, while Cancel or back
            // clears the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio238715.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // Without a rationale the system dialog is shown directly; the pending pair stays
                // set until onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Each request code maps to one RingtoneManager type; any other code falls through and
            // only clears the pending pair.
            switch(requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved playlist JSON, passing maxAgeMilliseconds
     * as its age limit. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.action.LOAD", null, this, Audio238715_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238715_playlist.json");
        playlistIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * The lookup has ended: the next one starts afresh.
     */
    void clearPendingTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a finished lookup. The pending pair is cleared right away, so a recreation after
     * this point does not save the track and restart the lookup. The dialog work is posted to
     * handler, which runs it on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem currentItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrack = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog from the managed set, so it is not
                    // restored after a recreation.
                    removeDialog(DIALOG_PROGRESS);
                    final String lineSeparator = System.getProperty("line.separator");
                    String shoutcast = "";

                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // counts as no info. With a song title, the dialog title becomes the item
                    // title, a blank line, then the song; for example "Station" and "Song" give
                    // "Station", an empty line, "Song".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String title = trackInfo.getSongTitle();
                        trackTitle = title.length() > 0 ? currentItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : currentItem.title;

                        // A status of 0 reads as offline and any other value as online. The five
                        // lines are status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        String statusText = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast = statusText + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = currentItem.title;
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked for every result, so onPrepareDialog
                    // hides those rows whenever the dialog is filled through this method.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = currentItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable, while SEQUENTIAL and any other
     * value also reset the drawable to the shuffle icon before dimming it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch (shuffle) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both this playlist and the service's. The service's playlist is reshuffled
     * only when its order differs from this one, or this one is missing, so a playlist object
     * shared by both sides is shuffled once. The mode is then persisted by name, and the toast
     * appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffle;
            // Example: both fields hold the same object; after playlist.shuffle() the orders
            // match, so svcPlaylist.shuffle() is skipped.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
     * drawable and differ only in their tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch (repeat) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service takes the repeat mode through setRepeatMode rather than through
     * a change to its playlist object; this playlist, the icon and the preferences follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if(playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click handler serves both buttons and tells them apart by which. Back or a tap outside
     * the dialog goes to cancelHandler instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause is shown only when playing is true
     * and the service holds this playlist, so a service playing another list still shows play.
     * Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(playing && isPlayingPlaylist()) {
            if(playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if(pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if(pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound or the path is null or empty; otherwise it checks
     * whether the file the cache service maps the uri to exists. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * A null url is never new; any other url is new unless it equals lastFailedStream, which
     * includes the case where lastFailedStream is null.
     */
    private boolean isNewStream(final String url) {
        return url != null && !url.equals(lastFailedStream);
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this package.
     * The result comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues
     * with the storage step using the pair saved here.
     */
    private void runWithWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri selects this app's entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match the current one but isSameAs the new one, the
        // service's current track is carried over. Its index is reused if the item there is still
        // the service's current item; otherwise the item is searched in the new playlist, then its
        // uri.
        if(audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null) {
                if(!svcPlaylist.matches(playlist)) {
                    if(!svcPlaylist.isSameAs(newPlaylist)) {
                        // A service playlist unrelated to both the old and the new list is left
                        // alone, and nothing is handed over.
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();
                    // Example: the service is at index 4 with item A but is playing B; B is
                    // searched in the new playlist, found at 2, and 2 becomes the current index.
                    // If neither the item nor its uri is found, index stays -1 and the current
                    // index is left unchanged.
                    if(index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service has a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // A missing service playlist also falls through to here, so the service then takes the
            // new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The toast is created once with empty text and then only has its text replaced; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no computed color, and the toolbar theme's text color is used instead; if no
     * toolbar theme resolves, activeColor keeps its previous value. The inactive color is derived
     * from the active one through the theme, or equals it. Buttons, title and times take the
     * active color; the shuffle and repeat icons start dimmed until their update methods retint
     * them.
     */
    private void applyColorTheme(int textColor) {
        if(textColor == -1) {
            // If we couldn't compute a color then just use the theme color, everything else will be tinted from here.
            final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;

        final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Apply the active color to the indicators and play/pause button icons
        ImageView indicator = (ImageView) findViewById(R.id.play);
        if(indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.pause);
        if(indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeColor);
        }

        indicator = (ImageView) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeTextView = (TextView) findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for TYPE_RINGTONE. Each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and it reports back
     * through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index of -1, such as a pending index already cleared, fails isValidIndex and
                // leads to the could-not-get-item toast.
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasTelephony is false only when the device reports PHONE_TYPE_NONE, so only
                    // such devices are refused a ringtone; notification and alarm sounds are still
                    // allowed there.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM",
                            track);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track current in this playlist, gives the playlist to the service and sends the
     * play action with the index. The item comes from the adapter, so an index the adapter cannot
     * resolve changes only the current index. With the service set but the connection flag false,
     * it binds, and onServiceConnected refreshes the UI instead.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Make sure we have something to play
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Starting the service with the play action makes it a started service, so playback
            // keeps running after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Setting this to null here will cause it to be looked up again.
            titleView = null;

            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws, so callers
     * must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int stringId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(stringId);
    }

    /**
     * statusText keeps the last text even when the view is missing. Other methods compare it with
     * the no_track string to decide whether the title still needs filling, and it is saved across
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds a playlist shell with folder, source, modes and id, places it in
     * Audio238715_PlaylistManager as the current playlist, then asks the service to fill it from
     * the four resource arrays and save the JSON afterwards. The shell is stored before
     * startService, so it is in place when the service handles the intent. PLAYLIST_EXPANDED later
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio238715_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio238715/playlist_720932_688754_238715";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is this class's name, the same id the static playlist gets in onCreate.
        builder.id = getClass().getName();
        Audio238715_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238715_track_files);
        playlistIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238715_track_titles);
        playlistIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238715_track_descriptions);
        playlistIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238715_track_types);
        playlistIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238715_playlist.json");
        playlistIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps the playlist in, then scrolls to
     * the saved row and handles any pending autoplay. Without a recycler view it does nothing, and
     * the autoplay request stays pending.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238715));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity's own preferences, written by
        // savePlaybackState, and not from MAIN_PREFS.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we were supposed to autoplay.
        if(playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or is paused on a different
            // playlist. A service that is playing is left alone. Either way the request
            // is consumed. With no service yet, it stays pending for onServiceConnected.
            if(autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                boolean willPlay = false;

                // Example: the service is paused on this same list, so willPlay stays false; a
                // playing service matches neither branch, so it also stays false.
                if(audioService.isStopped()) {
                    willPlay = true;
                }
                else if(audioService.isPaused()) {
                    willPlay = !isSame;
                }

                if(willPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                boolean willPlay = false;

                if(audioService.isStopped()) {
                    willPlay = true;
                }
                else if(audioService.isPaused()) {
                    willPlay = !isSame;
                }

                if(willPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * This private file holds the modes. The list position and play state go into
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored name, or OFF when nothing is stored, goes through valueOf, which never returns
     * null and throws on an unknown name. The fallbacks to the playlist, the service and OFF
     * therefore apply only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved name, defaulting to SEQUENTIAL, and the other sources
     * only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffle == null) {
            if(playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist
     * present, it also stores the playback state name and current index. Runs on each onPause and
     * before a manual refresh, and refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            // Save where we are scrolled to and the current playlist.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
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

    /**
     * True when the service's playlist is the same list as this one, whether or not anything is
     * playing. Player bar updates, prev/next routing and every service broadcast are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the check counts as passed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, the progress action view replaces the icon. Without it,
     * refreshAnimating is set, so onCreateOptionsMenu can start the animation once the item
     * exists; the flag is also saved across recreation.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears the field.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshAnimating = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. When the service is
     * missing or holds another playlist, the bar is disabled and zeroed, play is shown, both times
     * read 0:00, the title reads no_track and the time blinks. Otherwise maximum, position and
     * total time come from the service, and polling resumes while it plays.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title already on screen, such as an error message, is kept; only a missing
                    // view, missing text or the no_track placeholder is replaced with the
                    // now-playing text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    String timeText;

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    currentTime = audioService.getDuration();
                    setTotalTime(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each refresh. Only user drags count: they seek
                // the service when it holds this playlist, and the shown time follows the thumb in
                // every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Hands this playlist to the PlaylistManager through its static current playlist, then asks it
     * to write the same JSON file that loadPlaylist reads. The receiver takes no action on the
     * resulting PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.action.SAVE", null, this, Audio238715_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238715_playlist.json");
        Audio238715_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Nothing blinks until setCurrentTime has cached the time view, which is why callers set the
     * time before calling this; blinking starts from a visible view.
     */
    private void startTimeBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
    }

    /**
     * Nothing is added for an index outside the playlist. Track info appears only for a real item,
     * the ringtone entry also needs telephony, the download entries only appear for cacheable
     * items, and pause and stop only appear for the service's current track on this playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(CMD_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CMD_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CMD_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CMD_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CMD_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
            }
            if (currentItem != null && currentItem.isCacheable()) {
                menu.add(CMD_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CMD_DOWNLOAD_NO_AUTOPLAY, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(CMD_DOWNLOAD_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CMD_DELETE_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(CMD_PLAY, trackIndex, 0, R.string.audio_context_menu_play_inline);
            menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_background);
            if (isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                menu.add(CMD_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(CMD_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            menu.add(CMD_RESET_TIME, trackIndex, 0, R.string.audio_context_menu_mark_unlistened);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238715_activity_title);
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
     * Class names of the screens that count as this screen's parents, read from a resource array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here. The grant is checked through
     * canWriteSettings rather than resultCode; with it, the storage step runs with the saved pair,
     * and without it the pair is cleared. The superclass still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must still be set, because a cancelled dialog or a finished
                    // action resets them to -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch(v.getId()) {
                // Play hands this playlist to the service and starts it at the current index, or
                // at 0 when there is no playlist.
                case R.id.play:
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                // Pause and stop only send the action; the UI changes when the service's
                // STATE_CHANGED broadcast comes back.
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

                // With the service on this playlist, prev and next go through the service.
                // Otherwise only this playlist's current index moves and the list is redrawn;
                // nothing starts playing.
                case R.id.prev:
                    if(isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if(isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, using the mode
                    // read back from preferences.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Turn on shuffle
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                    // a toast naming the new mode.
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu. -1 is passed to the
        // superclass untouched.
        int trackIndex = item.getItemId();

        // Special case for an unknown item, just return
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id is the command chosen in onCreateContextMenu; each handled command returns
        // true, whether or not it could act.
        switch(item.getGroupId()) {
            // Only pendingTrack is set here. The lookup itself starts in
            // onPrepareDialog(DIALOG_PROGRESS), which reads it, so the order of these two lines
            // matters.
            case CMD_TRACK_INFO:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        pendingTrack = currentItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            // Write-settings access is checked first, then the storage permission. Without the
            // settings grant, the detour through the settings screen resumes in onActivityResult
            // with the same request code and track.
            case CMD_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    } else {
                        runWithWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    }
                }
                return true;

            case CMD_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    } else {
                        runWithWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    }
                }
                return true;

            case CMD_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_CODE_SET_ALARM, trackIndex);
                    } else {
                        runWithWriteSettingsPermission(REQUEST_CODE_SET_ALARM, trackIndex);
                    }
                }
                return true;

            // Shares describeTrack's text as plain text through ACTION_SEND; a missing playlist or
            // item shows a toast instead.
            case CMD_SHARE_TRACK:
                if(shareEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if(currentItem != null) {
                            String shareText = describeTrack(currentItem);
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;

            // Builds a play intent for AudioService carrying the index, the playlist id, the
            // manager's action prefix, the title, and a nested PendingIntent that reloads the
            // playlist JSON. That intent is wrapped in an immutable PendingIntent and given to the
            // cache service as the autoplay intent, directly or through a DOWNLOAD intent. Live
            // streams and non-cacheable items are skipped.
            case CMD_DOWNLOAD:
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // downloads whose intents differ only in extras do not resolve to one
                        // shared PendingIntent.
                        final int requestId = IdGenerator.next();
                        final PendingIntent pending;
                        Playlist pl = playlist;
                        final String title = currentItem.title;

                        Intent playIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE",
                                0);
                        if(pl != null) {
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio238715_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE",
                                    title);
                        }

                        Intent loadIntent = Audio238715_PlaylistManager.createLoadIntent(this, "Audio238715_playlist.json");
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        PendingIntent.FLAG_IMMUTABLE));

                        // FLAG_IMMUTABLE stops the holder of the PendingIntent from filling in or
                        // changing the wrapped intent.
                        pending = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if(pending != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(currentItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        break;
                    }
                }
                return true;

            // Downloads without autoplay: a direct call while the cache service is bound,
            // otherwise a DOWNLOAD intent with AUTOPLAY set to false.
            case CMD_DOWNLOAD_NO_AUTOPLAY:
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(currentItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", currentItem.uri);
                        downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // A download can only be cancelled while the cache service is bound; otherwise the
            // command does nothing.
            case CMD_DOWNLOAD_CANCEL:
                if(playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }
                return true;

            case CMD_PLAY:
            case 15:
                // Plays through the same path as a tap on the row.
                playTrack(trackIndex);
                break;

            // Pause and stop act only when the chosen row is the current track of this playlist in
            // the service; any other row is ignored.
            case CMD_PAUSE:
                if(audioService != null && playlist != null) {
                    final boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case CMD_STOP:
                if(audioService != null && playlist != null) {
                    final boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Marks a track unlistened. For the service's current track on this playlist it also
            // seeks to 0. The cache's stored progress for the uri goes to 0 whenever the cache
            // service is bound, and the list is redrawn only when something was done.
            case CMD_RESET_TIME:
                if(audioService != null && playlist != null) {
                    boolean processed = false;
                    final boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if(cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        processed = true;
                    }
                    else if(cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        processed = true;
                    }

                    // Refresh the display if something happened.
                    if(processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached file directly while the cache service is bound, or through a
            // DELETE intent otherwise.
            case CMD_DELETE_DOWNLOAD:
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(currentItem.uri);
                            return true;
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The order matters: the controls are inflated from the stub before their buttons are looked
     * up, and saved state is restored before the playlist decision, because an info dialog open at
     * recreation changes the load age. The playlist then either comes through the PlaylistManager
     * or is built from resources right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio238715_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // If inflating failed then just hide it.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean needTrackInfo = false;

        // Restores what onSaveInstanceState wrote; the bundle keys must match those in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStream = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running at save time makes needTrackInfo true, which below sets
            // the playlist load age to 0.
            needTrackInfo = pendingTrack != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch intent's autoplay request is honoured only on a fresh start; a recreated
        // activity never replays it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, it is not asked again. On a fresh
        // start the expandable flag is computed from the resource arrays, while on recreation it
        // comes from the bundle, and the refresh animation resumes if an expansion is under way.
        if (Audio238715_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238715_track_types,
                        R.array.Audio238715_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio238715_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238715_track_types,
                    R.array.Audio238715_track_files);

            if(playlistExpandable) {
                refreshNeeded = true;

                // Reload the playlist file if it's over 24 hours old, unless the activity is being recreated
                final boolean recreated = showingTrackInfo || needTrackInfo;
                // Example: a recreation with the info dialog open or a lookup pending gives 0 ms;
                // otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = recreated ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            } else {
                // The playlist is static so just create it right here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio238715/playlist_720932_688754_238715";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio238715_track_files,
                        R.array.Audio238715_track_titles,
                        R.array.Audio238715_track_descriptions,
                        R.array.Audio238715_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                // The static playlist is ready at once, so refreshList runs here; the expandable
                // path reaches it later through PlaylistManagerReceiver.
                playlist = trackBuilder.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorTheme use the toolbar theme's text color until onToolbarSwatchReady
        // supplies a computed color.
        applyColorTheme(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and OK or
     * cancel clears showingTrackInfo. Cancelling the indeterminate progress dialog cancels a
     * running lookup, drops the pending pair and removes the dialog, so it is built fresh the next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the action bar as an icon when shareMenuVisible is set, and removed
     * otherwise. Refresh stays only when refreshNeeded is set, and refreshItem is captured so an
     * animation requested earlier can start now. The superclass overload that takes the inflater
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) may interrupt a running lookup. Only the reference to the service is dropped
     * here; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean eventOccurred = false;

        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventOccurred = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expandPlaylist replaces the list, so
                // refreshList can scroll back to it.
                savePlaybackState();

                expandPlaylist();


                eventOccurred = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist and pass no message, so the change
                // shows through the check marks set in onPrepareOptionsMenu.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventOccurred = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventOccurred = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventOccurred = true;
                }
                break;

            // Prefers the service's now-playing text, plus the uri for a remote track, even when
            // the service plays another list. Without a service track it uses the playlist's
            // current item through describeTrack, and an empty result falls back to the app label.
            case R.id.share:
                String shareText = "";

                // Try to get title from audio service
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                // Just use the playlist index if we have it
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                eventOccurred = true;
                break;

            // The shuffle entries do not set eventOccurred, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                eventOccurred = true;
                break;

            default:
                break;
        }

        boolean result;
        if (!eventOccurred) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
            else {
                result = false;
            }
        }
        else {
            result = true;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and play state are written on every pause.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, artist, album, year, shoutcast and
     * description each show their heading, divider line and text only when non-empty, and an empty
     * title shows track_has_no_title. For the progress dialog, it starts the lookup for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the description's
                            // height is known and the saved offset can be reached.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_PROGRESS) {
            // The track is read once into a local, and pendingTrack is set again on each path that
            // starts a task.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // For a live stream the station info is fetched only when its url differs from
                // lastFailedStream. Otherwise the info dialog opens with empty info.
                if (track.type.isLiveStream()) {
                    if (isNewStream(track.uri)) {
                        pendingTrack = track;
                        LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(new Audio238715StreamInfoCallback(this, track));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }

                pendingTrack = track;

                // Assets are opened under the playlist folder, for example folder F and uri a.mp3
                // give F/a.mp3; an empty folder uses the uri alone. openFd throws IOException when
                // the asset cannot be opened as a descriptor, and then the item's own info is
                // posted instead.
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(new Audio238715AssetInfoCallback(this, track));
                    pendingTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder
                                : "Audio238715/playlist_720932_688754_238715";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Audio238715ShowOwnInfo(this, track));
                        }
                        return;
                    }
                }

                // Every other track is looked up by its uri, with the same callback type as
                // assets.
                RemoteInfoTask urlTask = new RemoteInfoTask(new Audio238715AssetInfoCallback(this, track));
                pendingTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }

            // With no track to look up, the progress dialog is removed with a toast. The removal is posted so
            // it runs after the dialog has finished being prepared and shown.
            if (handler != null) {
                handler.post(new Audio238715InfoErrorToast(this));
            }
        }
    }

    /**
     * The check marks are set from the saved modes each time the menu is about to be shown:
     * SEQUENTIAL checks off and SHUFFLE checks on, while ONE_TRACK, ALL_TRACKS and anything else
     * check single, all and off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the shuffle submenu item
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if(submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Find the "on" or "off" submenu item
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int submenuItemId = shuffle == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                // Set it to checked
                MenuItem submenuOption = submenu.findItem(submenuItemId);
                if (submenuOption != null) {
                    submenuOption.setChecked(true);
                }
            }
        }

        // Find the repeat submenu item
        submenuItem = menu.findItem(R.id.repeat_mode);
        if(submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if(submenu != null) {
                // Find the "off", "one song", ... submenu item
                int submenuItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        submenuItemId = R.id.repeat_mode_off;
                        break;
                }

                // Set it to checked
                MenuItem submenuOption = submenu.findItem(submenuItemId);
                if (submenuOption != null) {
                    submenuOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code selects the ringtone type, and the track comes from pendingTrackIndex saved
     * before the request. A denial, or an empty grantResults from an interrupted request, does
     * nothing visible. The pending pair is cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only expandable playlists react on return: a manager status of EXPANDED starts a new
     * expansion and SAVED reloads the file with a 24-hour limit, while other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio238715_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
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

    /**
     * Saves what onCreate restores. The lookup track is stored only when one is pending, and the
     * dialog's scroll offset is read from the live scroll view while the dialog is meant to be
     * shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastFailedStream);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action at most once, guarded by the two flags.
     * cacheBound takes bindService's return value, so a failed cache bind is tried again on the
     * next start. Each of the three receivers is registered only when not already present.
     * refreshPlayerUi then shows the no-track state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Create the service if it isn't running yet
        if(!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver hears the service's state, text, position, track and error broadcasts
        // through the local broadcast manager, so only broadcasts sent inside this app reach it.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver hears every result of the PlaylistManager, including saves and
        // errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters all receivers and forgets the seek bar
     * and title views, so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist as long as it is expandable
        if(playlistExpandable && !Audio238715_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding is released even when only bindRequested is set, because bindService was
        // already called with this connection.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 leaves the controls' background as it is; textColor, -1 included,
     * always goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * LOADED and EXPANDED both take the manager's current playlist, apply the saved modes, sync it
     * to the service and rebuild the list; LOADED also saves it and refreshes the player bar.
     * NOT_LOADED falls back to expansion. On ERROR, only ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced: the service counts as on this
                // playlist when it has none or holds the same list as the old one. Such a service
                // then gets the new playlist below even if syncServicePlaylist returned early.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio238715_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // The modes come from preferences, not from the loaded file, so a saved JSON
                    // cannot override the user's choice.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // savePlaylist.
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Now expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio238715_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must be a PlaylistStatus name; valueOf throws on any other
                    // string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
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
     * Every broadcast is dropped unless the service holds this playlist. STATE_CHANGED sets the
     * buttons, title and blinking for each state and redraws the list. POSITION_CHANGED moves the
     * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore any updates, the player is currently running another playlist.
            if(!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");

                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears a real title to an empty string but leaves the no_track
                    // placeholder in place.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole bar, which also restarts the progress polling,
                    // then stops the blink and leaves the time shown.
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    String timeStr = TimeFormatter.format(pos);
                    setCurrentTime(timeStr);
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. A real text that arrives while the service is stopped
                // and a real title is on screen becomes an empty string, matching the Stopped
                // handling.
                if((description == null || description.length() == 0)) {
                    description = getString(R.string.no_track);
                }
                else if((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    description = "";
                }

                setTrackTitle(description);
            }
            else if(!"com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks this playlist off the main thread and brings each track's cache record into line with
     * the files on disk and the player's state, then returns whether anything changed. It reads
     * the activity's fields directly, so activity must be set before execute, and the loop ends
     * early once cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio238715 activity;

        @Override
        protected final Object doInBackground(Object[] data) {
            Playlist playlist = activity.playlist;
            boolean dirty = false;
            if(playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();

                // See what the player is doing right now, if anything
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // svcTrack is the service's current item only when the service holds this
                    // playlist; otherwise AudioItem.empty() is what each track is compared with.
                    AudioItem svcTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int numTracks = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem currentTrack = activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String uri = currentTrack.uri;

                            final boolean isCurrentTrack = currentTrack.isSameAs(svcTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                // For each record: one marked downloaded whose file is missing, or
                                // with the cache off, is unmarked; one in state DOWNLOADED but
                                // unmarked is marked if the file exists, else reset to NONE.
                                // Example: state DOWNLOADED, unmarked and no file becomes NONE and
                                // sets dirty.
                                if (info.downloaded) {
                                    // There is no cached file so unpin it
                                    if (!(cacheEnabled && activity.cacheFileExists(uri))) {
                                        activity.cacheService.setDownloadFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(uri)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    }
                                    // The reported status is DOWNLOADED but there is no cached file so reset the status
                                    else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState status = info.state;
                                // With auto-download on, a queued track that is cacheable and not
                                // live starts downloading. A record still PLAYING or STREAMING
                                // that is not the service's current track on this playlist becomes
                                // STOPPED.
                                if (prefetch && status == CacheItem.CacheState.QUEUED) {
                                    if (currentTrack.isCacheable() && !currentTrack.type.isLiveStream()) {
                                        activity.cacheService.download(currentTrack.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; in any other state continue
                            // skips the update.
                            if (currentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.updateStatus(uri, playState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Same as the loop above, without a current track.
                    final int numTracks = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem currentTrack = activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String uri = currentTrack.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(uri)) {
                                        continue;
                                    }
                                    // There is no cached file so unpin it
                                    activity.cacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(uri)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    }
                                    // The reported status is DOWNLOADED but there is no cached file so reset the status
                                    else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }

            // The flag is returned boxed because this AsyncTask is raw and returns Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; the list is redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object data) {
            Boolean result = (Boolean) data;

            if(!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
