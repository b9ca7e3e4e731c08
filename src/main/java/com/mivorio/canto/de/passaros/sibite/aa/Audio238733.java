/*
 * Runs the screen for one fixed playlist of audio tracks. It lists the tracks, drives playback
 * through a bound AudioService, and offers per-track actions: setting a ringtone, notification or
 * alarm sound, sharing, downloading to a cache, and showing track info. On creation the playlist
 * is either built straight from resource arrays or requested from Audio238733_PlaylistManager;
 * that answer arrives later as a local broadcast that swaps the playlist in, syncs it into the
 * service and redraws the list. onStart binds the audio and cache services and registers the
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters, so those fields are
 * only filled between the two calls. User commands reach the audio service as started intents,
 * while its state comes back as local broadcasts and through direct calls on the bound instance;
 * shuffle and repeat modes live in shared preferences and are copied into both playlists whenever
 * they change.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the adapter's row-click and context-menu listener as well as the click listener for
 * every playback control, so row taps, long presses and button presses all land in this class;
 * refreshList hands this same instance to the adapter in all three roles.
 */
public class Audio238733 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Context menu group IDs. Each entry is added with one of these as its group and the track
     * index as its item ID, so onContextItemSelected switches on the group and reads the track
     * from the item ID. The inline-play entry uses the literal 14 as its group and is handled
     * together with MENU_PLAY.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACKINFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE_CACHE_FILE = 19;

    /**
     * IDs passed to showDialog and removeDialog; onCreateDialog builds the dialog for each one and
     * onPrepareDialog fills it in before every showing.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The first three codes serve both as storage-permission request codes and as
     * pendingRingtoneType values, so onRequestPermissionsResult can map the code straight back to
     * a sound type. REQUEST_CODE_WRITE_SETTINGS is kept separate because it travels through
     * startActivityForResult and comes back in onActivityResult instead.
     */
    private static final int SAVE_RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private static final int SAVE_ALARM_SOUND_PERMISSIONS_REQUEST = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Folder given to every playlist this activity builds, and the fallback asset folder when a
     * track info lookup runs while no playlist is loaded.
     */
    private static final String PlaylistId = "Audio238733/playlist_720932_688754_238733";

    /**
     * File in which the playlist manager saves and loads this activity's playlist; every load,
     * save and expand intent carries this name.
     */
    private static final String PlaylistFilename = "Audio238733_playlist.json";

    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate. Every receiver registered in onStart and unregistered in onStop goes
     * through it, so all of these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    // Controls
    private TextView titleView, totalTimeView, currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    private int toolbarColor;
    /**
     * Translucent white until applyThemeColor derives the real colors from the toolbar theme or
     * the toolbar swatch. primaryColor tints the main controls and texts, iconColor the shuffle
     * and repeat indicators while they are inactive.
     */
    private int primaryColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Stays -1 unless onCreate can read the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Last text handed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved with the instance state, and comparing it with the no_track string tells
     * updatePlaybackUi and the receivers whether a real title is showing.
     */
    private String statusText;

    /**
     * Filled in onServiceConnected and cleared only in onDestroy, so after a disconnect it can
     * still hold the last instance while serviceBound is false.
     */
    private AudioService audioService;  // The service that plays the audio
    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound once the
     * connection arrives. onStart checks both so a bind still in flight is not repeated, and
     * onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Stream URL that differsFromLastBad compares against before a live-stream info request; a
     * matching URL skips the network call and shows empty info. It survives recreation through the
     * instance state, and volatile makes a write from any thread visible to the others.
     */
    volatile String lastFailedStream;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Replaced by the service's own instance in onServiceConnected when both hold the same list,
     * and by a freshly loaded one in PlaylistManagerReceiver, so code keeping an older reference
     * may hold a different object than this field.
     */
    private Playlist playlist;

    // Used to show progress indicator
    private boolean refreshing;
    private boolean needRefresh;
    private MenuItem refreshItem;

    /**
     * State of the track info dialog. The strings are filled by fillTrackInfo or restored from the
     * saved bundle and read by onPrepareDialog, and trackInfoScrollY brings back the scroll
     * position. pendingTrackInfoItem is the item being looked up and metadataTask the lookup in
     * progress; both return to null when the lookup ends or is cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    MetadataTask metadataTask;

    private boolean retainingInstance;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Sound type and track index carried across a permission dialog or the system settings screen;
     * -1 in either means no request is pending. Every path that ends a request, whether granted,
     * declined or cancelled, sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // The view used in the dialog box that shows track info. Pre-inflated because it needs to be accessed
    // from within two methods.
    private View trackInfoView;

    // The list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Resolved once in onCreate; the share actions fall back to this app label when no track text
     * is available.
     */
    int appLabelId = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * cacheService is non-null only while the cache connection is up. cacheBound takes
     * bindService's result in onStart and is cleared in onStop and on disconnect. Most context
     * menu download actions call the service directly when it is bound and fall back to a started
     * intent otherwise.
     */
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * Switches for the per-track menu entries and the toolbar share action; all start true and the
     * shown code only reads them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flips on every blink tick; false means the next tick hides the current time.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    // When loading or expanding a playlist, the first track is only played if requested.
    private boolean autoPlayFirst;
    private boolean playlistExpandable;
    private int autoPlayTrack = -1;

    // This service connection is used to display the play/pause buttons and seek progress. Playlist items
    // are only played directly, and the AudioService is stopped using an intent.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only carries a reference to the service; the null checks on audioService
            // below cover the case where that reference yields no instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times and title reflect the service before any playlist
            // handoff below changes which list is active.
            updatePlaybackUi();

            // A service already paused on this playlist gets the current time blinking, as a
            // Paused broadcast would.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without starting playback. When
                // both hold the same playlist, the activity adopts the service's instance and
                // gives it to the adapter, so index and state changes made by the service show up
                // in the list. A service on a different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's instance of the playlist so both stay in sync
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts. If the service is playing anything, or paused on this same playlist,
                // nothing plays. Either way the request is cleared so it never fires again, and
                // autoPlayFirst is dropped with it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Reads both modes back from preferences so the indicators match what was stored, not
            // what the service's playlist carries.
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // This service connection is used to enqueue downloads and show the progress of a download in
    // progress.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache index is opened first, then this activity's own cache file is
            // merged into it.
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCache("Audio238733_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops every cache reference so later menu actions fall back to started intents.
            cacheLoader = null;
            cacheService = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run updates the seek bar and current
     * time and reposts itself only if the service is still playing, so the chain ends by itself on
     * pause or stop. A position of -1 means none is known and is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A title gets any non-empty album, artist and year
     * appended in brackets, in that order and comma separated: title Song with album Calls and
     * artist Bird gives Song (Calls, Bird). A remote item also gets its URI after a space. With no
     * title only the URI is used, and with neither the text is empty; the result always goes
     * through the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    // For a remote track titled Song with URI u this gives Song u; the separating
                    // space is left out only when the title is empty.
                    listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    listeningText = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                listeningText = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Records the request first so it outlives a permission dialog. Without storage permission it
     * asks for it, directly or after a rationale dialog, and returns with the request still
     * pending for onRequestPermissionsResult to finish. With permission already granted it applies
     * the sound at once and clears the pending state.
     */
    private void setTrackAs(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        int writeExternalPermissionCheck = ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE");

        if (writeExternalPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the sound type stored just before, which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio238733.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining, or any button other than OK, drops the pending
                                    // request.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            // Without a rationale to show, the system permission dialog is requested straight away
            // with the sound type as its code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        switch (requestType) {
            case SAVE_RINGTONE_PERMISSIONS_REQUEST:
                applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SAVE_ALARM_SOUND_PERMISSIONS_REQUEST:
                applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. The answer arrives later in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion from the resource arrays instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.action.LOAD",
            null, this, Audio238733_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and any stream info. With stream info the title
     * becomes the item title, a blank line and the stream's song title when it has one, and the
     * stream section lists online or offline status (a non-zero status counts as online), current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always cleared, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo2) {
        String shoutcastText;

        // TrackInfo2.empty() is compared by reference, so only the object it returns counts as no
        // info.
        if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
            String br = System.getProperty("line.separator");
            trackInfoTitle = trackInfo2.getSongTitle().length() > 0
                ? item.title + br + br + trackInfo2.getSongTitle() : item.title;
            String status = getString(trackInfo2.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText = status + br + getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) +
                br + getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) +
                br + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) +
                br + getString(R.string.metadata_bitrate, trackInfo2.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * The lookup has ended: the next one starts afresh.
     */
    void clearPendingTrackInfo() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    /**
     * Called when a lookup finishes. The task fields are cleared at once, while the dialog work is
     * posted to the handler created with the activity, so it runs on the thread that built the
     * activity. The progress dialog is removed before the info dialog opens at its top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and only tints it with primaryColor; every other mode
     * puts back the shuffle drawable in the inactive iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each when the
     * mode is SHUFFLE. It then updates the icon and stores the mode name under PLAYLIST_MODE,
     * which loadShuffleMode reads back; commit writes synchronously. A null or empty message, as
     * the options menu passes, changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist only if it does not share its tracks with ours
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in iconColor; ONE_TRACK swaps in the repeat-one drawable
     * and ALL_TRACKS keeps the plain one, both tinted with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on this playlist, then updates the icon and stores
     * the name under REPEAT_MODE for loadRepeatMode. As with shuffle, a null message changes it
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal by back press or touching outside, which fires neither button.
     */
    private void showChoiceDialog(String prompt,
                                  DialogInterface.OnClickListener positiveNegativeListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, positiveNegativeListener).
            setNegativeButton(android.R.string.cancel, positiveNegativeListener).setOnCancelListener(cancelListener).create().show();
    }

    // Shows the pause button while this activity's playlist is playing, otherwise the play button
    private void updatePlayButtons(boolean playing) {
        // While another activity's playlist is playing, this screen still shows the play button,
        // since showPause also needs this playlist to be active.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the cache
     * maps that path to exists on disk.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * A null URL gives false, so it is treated like the last failed stream.
     */
    private boolean differsFromLastBad(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastFailedStream);
    }

    /**
     * Keeps the request pending and, on OK, opens the system screen where the user can let this
     * package change system settings. onActivityResult picks the request up again with
     * REQUEST_CODE_WRITE_SETTINGS when the user returns.
     */
    private void requestWriteSettings(int requestType, int index) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its playback position. When the
     * service has no playlist the new one is simply set. When the service's playlist neither
     * matches this one nor is the same as the new one, the service is on another list and is left
     * untouched. Otherwise the current index is carried over, the service's playback state is
     * copied into the new list, and the service gets the new list starting from index 0.
     */
    private void syncWithPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If current index is available, try to use it
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 5 but its item at 5 is not the one
                    // playing. The code then looks for the playing item in the new list, then for
                    // its URI, and uses the result only if it is a valid index there; with no
                    // playing item the index stays -1 and nothing is set.
                    if (currentIndex == -1 ||
                        !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                        // If not available, see if we can use the actual current item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to position to the playing item using a matching item, then to the URL
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing; the Toast is created once on first use.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive primaryColor from the text color of the toolbar theme; if that
     * theme attribute is missing, primaryColor keeps its earlier value. iconColor is then an
     * inactive shade of primaryColor under the same theme, or primaryColor itself without one.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        iconColor = primaryColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), primaryColor);
        }
        // The play, pause, previous and next buttons and the title and time texts get
        // primaryColor, while the shuffle and repeat indicators get iconColor.
        ImageView internalIcon = (ImageView)findViewById(R.id.play);
        if (internalIcon != null) {
            internalIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        internalIcon = (ImageView)findViewById(R.id.pause);
        if (internalIcon != null) {
            internalIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        internalIcon = (ImageView)findViewById(R.id.prev);
        if (internalIcon != null) {
            internalIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        internalIcon = (ImageView)findViewById(R.id.next);
        if (internalIcon != null) {
            internalIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        internalIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (internalIcon != null) {
            internalIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        internalIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (internalIcon != null) {
            internalIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    // Set the item as the audible sound for the specified type of system event
    private void applySound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can only be set if the device has a phone
                    if (hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The index is a list position: it becomes the playlist's current index and picks the item
     * through the adapter. Nothing plays unless the adapter has that item and a service reference
     * exists. The play intent carries the index, and clearing titleView makes the next
     * updatePlaybackUi write the new track's title instead of keeping the old one.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // A service reference without a live binding is bound again with the play intent, and
            // onServiceConnected repaints the controls once it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws
     * IllegalArgumentException; every caller here passes one of the three.
     */
    private String getSoundName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // Updated even when the view cannot be found, so the saved state always holds the latest
        // title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist with folder, source, stored modes and this class name as its id is placed in the
     * manager first, then the EXPAND intent names the four resource arrays and asks for the result
     * to be saved. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio238733_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PlaylistId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();

        Audio238733_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio238733_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio238733_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio238733_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio238733_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // Refresh the list's data structure
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238733));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Try to keep the current scrolled position on the list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto play only happens once both the playlist and the service exist; if the service
        // connects later, onServiceConnected handles the same requests.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean inSync = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is stopped, or when
                // it is paused on a playlist that does not match ours. A playing service is never
                // interrupted here.
                if (audioService.isStopped() || audioService.isPaused() && !inSync) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean inSync = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !inSync) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes. The scroll position uses
     * getPreferences instead, a separate file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException if the stored
     * name is not a RepeatMode. The fallbacks to the playlist, the service and finally OFF only
     * apply when no preferences are available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, so refreshList can
     * scroll back to it; the playlist's playback state and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Whether the playlist shown here is the one loaded in the audio service
    private boolean isPlaylistActive() {
        // The service's playlist must be the same as this one; a null service or playlist counts
        // as inactive.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23, changing system sound settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a phone, so only a device that reports no phone
     * type loses the ringtone option.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Change the icon of the refresh menu item so it starts or stops the refresh progress indicator
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        refreshing = refreshItem == null;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshing = false;
    }

    // Update the currently playing item's title, current time, and seek bar position
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values and positions
                    // share the same unit and can be passed between service and bar unchanged.
                    seekBar.setMax(audioService.getDuration());
                    // If we just connected, don't overwrite any title from another activity
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Listen for seeks
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed in the manager before the SAVE intent is sent; the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.action.SAVE", null, this,
            Audio238733_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Audio238733_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        // Starts the timer even when the current time view is missing; the tick itself checks for
        // the view.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Forces the time visible again so stopping mid-cycle cannot leave it hidden. Without a
        // current time view the timer is not stopped here.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshModeIndicators() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu at all. Track info needs a non-null item, the download
        // entries a cacheable item, and pause and stop appear only for the current track of a
        // playlist the service is playing.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set the ringtone context menu item only if the device has a phone
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable()) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_DELETE_CACHE_FILE, index, 0, R.string.audio_context_menu_delete_download);
            }
            // Group 14 is the inline-play entry; onContextItemSelected treats it the same as
            // MENU_PLAY.
            menu.add(14, index, 0, R.string.audio_context_menu_play_inline);
            menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play_background);
            if (isPlaylistActive() && playlist.isCurrentIndex(index)) {
                menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
            }
            menu.add(MENU_RESET, index, 0, R.string.audio_context_menu_mark_unlistened);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238733_activity_title);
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
        // Asks the shared parentChecker, with the "material" key, whether this activity's parent
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write settings screen: with the grant the pending request is replayed
        // through setTrackAs, which still has to pass the storage permission check; without it the
        // request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setTrackAs(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle the music control buttons
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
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
                // When the service is not playing this playlist, previous and next only move the
                // playlist's current index and redraw the list; nothing starts playing.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistActive()) {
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
                // Toggles between the two shuffle modes based on the stored value, not on what the
                // icon shows.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with
                // a toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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

    // Handle the popup menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Items whose ID is -1 carry no track index and go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The group picks the action and the item ID is the track index. Each track case returns
        // true even when its switch is off, so the selection is always consumed.
        switch (groupId) {
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs two grants: write settings first, asked through the
                    // system screen, then storage, asked inside setTrackAs.
                    if (canWriteSettings()) {
                        setTrackAs(SAVE_RINGTONE_PERMISSIONS_REQUEST, itemId);
                    } else {
                        requestWriteSettings(SAVE_RINGTONE_PERMISSIONS_REQUEST, itemId);
                    }
                }
                return true;
            case MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST, itemId);
                    } else {
                        requestWriteSettings(SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST, itemId);
                    }
                }
                return true;
            case MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(SAVE_ALARM_SOUND_PERMISSIONS_REQUEST, itemId);
                    } else {
                        requestWriteSettings(SAVE_ALARM_SOUND_PERMISSIONS_REQUEST, itemId);
                    }
                }
                return true;
            case MENU_TRACKINFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item must be stored before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);
                            String text;
                            if (0 == listeningText.length()) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            } else {
                                text = listeningText;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case MENU_DOWNLOAD_AND_PLAY:
                // Download the remote track to the cache and play it once the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote tracks that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each download gets its own request code. PendingIntent.getService
                        // matches an existing PendingIntent by request code and intent without
                        // looking at extras. It keeps the old extras, so a shared code
                        // could play the wrong track after a download.
                        int requestId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent is wrapped in a PendingIntent handed to the download,
                        // naming the track index, player type, playlist id, the manager's action
                        // prefix and the title when there is one.
                        Intent playIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio238733_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
                        }

                        // Attach the Intent to load the current playlist in case our process is restarted
                        Intent loadIntent = Audio238733_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                        // The load PendingIntent gets a fresh request code of its own, for the
                        // same reason as the play one.
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service receives the download directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true starts the service and passes the
                        // play PendingIntent along.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Plain download: the started-intent fallback sets AUTOPLAY false, so
                        // nothing plays when it finishes.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; with none, the selection is consumed
                // without effect.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case MENU_PLAY:
                playTrack(itemId);
                return true;
            case MENU_PAUSE:
                // Pause and stop act only when the service plays this playlist and the track is its
                // current one.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case MENU_RESET:
                boolean clear = false;
                // For the current track of an active playlist the service also seeks back to 0. In
                // both branches the stored progress for the track's URI is set to 0 when the cache
                // service is bound, and the list is redrawn whenever a branch ran. Without a
                // service or playlist nothing happens.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        clear = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        clear = true;
                    }
                    if (clear) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_DELETE_CACHE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes to the bound service when there is one, otherwise through
                        // a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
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
        // Sets things up in this order: the inflated playback controls and their click listeners,
        // the list, restored dialog and refresh state, the auto-play request, then the playlist
        // itself, followed by the volume stream, ad, display rotation and theme colors.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio238733_activity_title);

        // Setup the playback UI
        ViewStub placeHolder = (ViewStub)findViewById(R.id.music_controls);
        if (placeHolder != null) {
            placeHolder.setLayoutResource(R.layout.music_controls);
            placeHolder.setInflatedId(View.NO_ID);
            if (placeHolder.inflate() == null) {
                // Hide it if we fail to inflate
                placeHolder.setVisibility(View.GONE);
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
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when still unset, so a value already present is kept.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Restore any current dialog or pending activity
        boolean trackInfoActive;
        // A restored lookup item counts as an active track info dialog, which makes the playlist
        // load below pass a max age of 0 instead of a day.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastFailedStream = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreation after rotation does
        // not replay it; autoPlayFirst always starts off.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        // If the manager is not already loading, an expandable playlist is requested
        // asynchronously and a plain one is built here from the resource arrays and shown at once.
        // If it is loading, the activity waits for its broadcast and only shows the spinner when
        // an expansion is running.
        if (!Audio238733_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238733_track_types,
                R.array.Audio238733_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PlaylistId;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio238733_track_files,
                    R.array.Audio238733_track_titles, R.array.Audio238733_track_descriptions,
                    R.array.Audio238733_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets needRefresh and playlistExpandable to the same
                // result.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238733_track_types,
                    R.array.Audio238733_track_files);
            }
            if (Audio238733_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACKINFO:
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag keeps a later save from recording the dialog as
                            // open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next request
                // builds a fresh one; with no lookup running, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon, or removed when sharing is
        // off.
        if (shareActionEnabled) {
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
        // The refresh item is kept only for playlists that need it; a spinner deferred by
        // startRefreshProgress starts now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup and stops the blink timer before the superclass tears the activity
        // down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // There is no jump to a current track here; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can restore it when
                // the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String listeningText = "";
                // The share text prefers whatever the service is playing, skipping the no_track
                // placeholder and appending the URI for remote items. Otherwise it uses the
                // playlist's current item, and with no text at all it names the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                String text;
                if (0 == listeningText.length()) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                } else {
                    text = listeningText;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            // Each section of the dialog, namely artist, album, year, stream info and description,
            // shows its heading, rule and text when its field is non-empty and hides all three
            // otherwise; a missing title becomes track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText;
                    if (trackInfoTitle != null && 0 < trackInfoTitle.length()) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && 0 < trackInfoArtist.length()) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && 0 < trackInfoAlbum.length()) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && 0 < trackInfoYear.length()) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && 0 < trackInfoShoutcast.length()) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && 0 < trackInfoDescription.length()) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description has been laid out.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Starts the lookup for the item stored by the track info menu entry: live streams
            // query the stream, assets read metadata from the bundled file, and anything else is
            // fetched from its URI. Each task is kept in metadataTask so cancelling the progress
            // dialog can stop it.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL equals lastFailedStream skips the network request and
                    // shows empty stream info. A null URL never differs, so it also goes straight
                    // to empty info.
                    if (differsFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, item);
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    metadataTask = task;
                    try {
                        String fileName = item.uri;
                        // Example: with the playlist folder equal to PlaylistId and a track file
                        // song.mp3, the asset path is PlaylistId followed by /song.mp3; an empty
                        // or null folder uses the file name alone.
                        String folder = playlist != null ? playlist.folder : PlaylistId;
                        // If the folder path is present, use it to look up the track
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                metadataTask = task;
                task.execute(item.uri);
                return;
            }
            // With no item to fetch, the progress dialog is closed with a toast and no track info is
            // shown.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries matching the stored modes each time the menu is shown; any
        // repeat value other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {
        // The request code is the sound type set by setTrackAs, and pendingTrackIndex still holds
        // the chosen track. A denied or empty result applies nothing, and the pending request is
        // cleared in every case.
        switch (requestCode) {
            case SAVE_RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SAVE_NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SAVE_ALARM_SOUND_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: EXPANDED status rebuilds it from
        // resources, SAVED reloads the file with a one-day max age, and any other status leaves it
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio238733_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStream);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is open; otherwise no
        // scroll value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Register to receive notification that the service state has changed
    @Override
    protected void onStart() {
        super.onStart();

        // Reread on every start so a changed preference applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the music service (we bind only to get its state)
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this,
                AudioService.class);
            bindIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Holds bindService's result, so a failed bind is tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so every start after a stop registers it afresh.
        if (audioReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service has not connected yet this shows the idle state, and onServiceConnected
        // repaints it.
        updatePlaybackUi();
    }

    // Unregister from receiving notification that the service state has changed
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it came through the manager and no save is already
        // running.
        if (playlistExpandable && !Audio238733_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false; // May get fired asynchronously, so set it to false here
            serviceBinding = false;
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

        // Views cached by the setters are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {
        // -1 leaves the controls' background as it is; the text color goes to applyThemeColor,
        // where -1 means derive it from the theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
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
            if (!"com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives the broadcasts of Audio238733_PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or the same one
                boolean playNow = false;
                // playNow is decided against the playlist about to be replaced: the service takes
                // the new list only if it had none or held the same one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playNow = true;
                    }
                }
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio238733_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position is carried into the new list before the list is
                    // shown, the file is saved again, and the service receives the list only when
                    // playNow allows it.
                    syncWithPlaylist(playlist);
                    refreshList();
                    refreshModeIndicators();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playNow = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio238733_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlaylist(playlist);
                    refreshList();
                    refreshModeIndicators();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Intentionally empty
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only an expansion error needs action here, which is to stop
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages from a service started by a different activity
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the pause button with the new title and resets time and bar;
                // Stopped resets them, shows play and blanks any real title; Playing repaints
                // everything; Paused shows play and blinks the time. The list is redrawn after
                // every state change.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions pushed by the service update the bar and time without waiting for
                    // the once-a-second poll; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title while the service is stopped
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                // The service's error message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cache files and the playback
    final class CacheSyncTask extends AsyncTask {
        Audio238733 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Reconciles cache state with the files and the playback in the background and returns
            // whether anything changed; without a playlist or cache service nothing is checked.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, each track goes through these checks: a downloaded flag whose
                // file is gone, or set while caching is off, is cleared; a DOWNLOADED state gets
                // its flag set when the file exists or drops to NONE; a QUEUED remote, non-live
                // track is downloaded when auto download is on; and PLAYING or STREAMING on any
                // track but the current one becomes STOPPED.
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another playlist the current item is AudioItem.empty(), so no track here
                    // counts as current.
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFile(url)) {
                                        activity.cacheService.setDownloadFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(url)) {
                                        activity.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSameList || !isCurrentItem)) {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track then gets the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state its
                            // status is left as it is.
                            if (isSameList && isCurrentItem) {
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
                                activity.cacheService.updateStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and the DOWNLOADED state are
                    // reconciled with the files; play states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFile(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(url)) {
                                        activity.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task ran to completion and changed some cache
            // state.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
