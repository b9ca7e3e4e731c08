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
 * Activity for one playlist screen; the playlist adapter calls back into onItemClick and
 * onCreateContextMenu, and the control buttons call onClick.
 */
public class Audio242797 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;

    /**
     * One checker shared by every instance of the class; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker =
        new MivorioActivity.ParentChecker();

    /**
     * True if playlist contents are loaded from arrays.xml.
     */
    private boolean playlistExpandable;

    /**
     * True if this activity is still referenced by a retained instance.
     */
    private boolean retainingInstance;

    /**
     * True when the first track should be played once the service is available.
     */
    private boolean autoPlayPending;

    /**
     * True if supposed to start rotating refresh indicator when it becomes available.
     */
    private boolean startProgressWhenReady;

    /**
     * True if we will have a refresh action item in the app bar.
     */
    private boolean needRefreshAction;

    /* Rotation when the activity was created. */
    private int rotation = -1;

    /* Main content views. */
    protected RecyclerView playlistView;
    /**
     * Used by refreshPlaylistView to scroll back to the saved row and by savePlaybackState to
     * record the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /* AppBar control. */
    private MenuItem refreshMenuItem;


    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null before the first connection,
     * so every use below checks it first.
     */
    private AudioService audioService;
    /**
     * Non-null only while the cache service is bound: onStop and onServiceDisconnected both clear
     * it, and download actions fall back to explicit intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheLoader cacheBinding;
    /* True if audio cache service is bound. */
    private boolean cacheBound;

    /**
     * The list shown in the RecyclerView; it is built in onCreate, replaced by
     * PlaylistManagerReceiver after a load or expansion, or swapped for the service's own instance
     * when both describe the same list.
     */
    private Playlist playlist;

    /* Local broadcasts from service. */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The receiver fields are null while unregistered; onStart registers a receiver only when its
     * field is null and onStop unregisters and nulls it, so no receiver is registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; every receiver here is registered with it, so they only see broadcasts
     * sent inside this app through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means not yet chosen; onCreate fills it from AppLabels.getLabelId, and the share actions
     * pass it to AppLabels.getLabel for the fallback share text.
     */
    int accentColor = -1;

    /* Status of current playing track on toolbar. */
    private String statusText;

    /**
     * The pending pair holds which sound type and which row a ringtone, notification or alarm
     * request is for while permission dialogs or the system settings screen are open; -1 in either
     * means nothing is pending, and every way out of that flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast so that a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /* Colors for activity-specific part of theme. */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat indicators when off; applyToolbarTheme recomputes it from the
     * toolbar theme and the active color.
     */
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called; onStart checks both so a bind still in flight is not
     * repeated, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * The show flags are all true in this class and gate which entries onCreateContextMenu adds
     * and whether a matching selection in onContextItemSelected is acted on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Flips on every blink tick, so the current time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeTextVisible = false;
    /**
     * Created with the activity on its thread; showTrackInfo and onPrepareDialog post work through
     * it so dialog changes run there even when a metadata callback arrives from a background
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop so a background sync does not keep working after the screen
     * is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True if track info should be shown on activity restart.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog; onSaveInstanceState reads it from the live dialog
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the track info dialog; showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across restarts, and onPrepareDialog hides any
     * section whose string is empty or null.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * The item whose info lookup is running or about to run; onPrepareDialog for DIALOG_WAIT reads
     * it, and it is saved under "GettingTrackInfo" so a restart shows the wait dialog and retries.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so cancelling the wait dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask metadataTask;

    /**
     * The field is volatile, so a write from a background thread is seen by the main thread;
     * isDifferentUrl skips a new live stream lookup when the URL equals this value.
     */
    volatile String lastFailedUrl;

    /**
     * Row to play taken from the launching intent extra "AutoPlayTrack"; -1 means none, and it is
     * reset to -1 after the first attempt so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * The seek bar and text views are looked up lazily; onStop nulls seekBar and titleView so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    /**
     * Exactly one of the two buttons is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Codes 1 to 3 name the sound type and double as the runtime permission request codes, so
     * onRequestPermissionsResult can tell which type was asked for; 50 marks the return from the
     * system write settings screen in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_SAVE_RINGTONE_SETTING = 1;
    private static final int REQUEST_PERMISSION_SAVE_NOTIFICATION_SETTING = 2;
    private static final int REQUEST_PERMISSION_SAVE_ALARM_SETTING = 3;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * -1 means no track; it is also compared against service positions and durations, which are
     * treated as unknown when they equal it.
     */
    private static final int INVALID_TRACK = -1;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /* Preference file and entry names. */
    private static final String PREFS_NAME = "com.mivorio.canto.de.passaros.sibite.aa.AudioActivity";

    /**
     * listIndex, currentTrack and playerState go to the activity's own getPreferences file, while
     * the two mode keys go to the named file from getPrefs.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";

    /**
     * Context menu group ids name the action, while the item id of each entry carries the playlist
     * row, so onContextItemSelected gets both from one MenuItem.
     */
    private final static int CONTEXT_MENU_RINGTONE = 0x01;
    private final static int CONTEXT_MENU_NOTIFICATION = 0x02;
    private final static int CONTEXT_MENU_ALARM = 0x03;
    private final static int CONTEXT_MENU_SHARE = 0x04;
    private final static int CONTEXT_MENU_INFO = 0x06;
    private final static int CONTEXT_MENU_CACHE_WIFI = 0x0b;
    private final static int CONTEXT_MENU_CACHE_EITHER = 0x0c;
    private final static int CONTEXT_MENU_CACHE_CANCEL = 0x0d;
    private final static int CONTEXT_MENU_PLAY_INLINE = 0x0e;
    private final static int CONTEXT_MENU_PLAY_BACKGROUND = 0x0f;
    private final static int CONTEXT_MENU_PAUSE = 0x10;
    private final static int CONTEXT_MENU_STOP = 0x11;
    private final static int CONTEXT_MENU_SET_UNLISTENED = 0x12;
    private final static int CONTEXT_MENU_CACHE_DELETE = 0x13;

    /**
     * Runs the hand-over between this activity and the audio service each time the binding
     * connects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service hands out its instance through serviceRef. Every later use below
            // checks audioService for null rather than assuming the lookup succeeded.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // If the service is already paused on this playlist when the screen reconnects, the
            // time text starts blinking at once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already has a matching playlist, use the service's
            // copy; otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0) {
                    // With an equal list, the activity adopts the service's instance so both share
                    // one object and the adapter shows the service's current row; a different
                    // non-empty service list is left alone, so the service keeps playing it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist takes ours, with autostart off so the
                    // hand-over does not start playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested through the launching intent wins over autoPlayPending.
                // Both are cleared after one attempt, so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    // The requested row plays only if nothing is running on another list; for
                    // example, with the service paused on this same playlist the request is
                    // dropped and the paused track stays as it is.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed last, after the service may have supplied the playlist
            // whose modes they show.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; the audioService reference is left as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cache lookups work only after openCache; the second file is then merged into the
            // opened cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio242797_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
            audioCacheService = null;
        }
    };

    /* Toggles the current time display while playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows the time text if timeTextVisible was true and hides it otherwise, then
        // flips the flag; starting from false, the first tick hides the text and the second shows
        // it again.
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (timeTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text, then reposts itself after 1000 ms only while the service
     * is playing; a stop, an unbind or onStop clearing seekBar ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }
            if (Audio242797.this.seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // An unknown position shows "0:00" instead of formatting -1.
            if (position != INVALID_TRACK) {
                Audio242797.this.seekBar.setProgress(position);
                Audio242797.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Audio242797.this.seekBar.setProgress(position);
                Audio242797.this.setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                Audio242797.this.seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Looks the view up only once and does nothing when the current layout has no such view.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration text.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The lookup has ended: the next one starts afresh.
     */
    void clearPendingTrackInfo()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fill in the track info fields from an item and its stream info, then show
     * the track info dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info)
    {
        // Clearing the lookup state first lets a new lookup start even while the dialog is still
        // being shown.
        metadataTask = null;
        pendingItem = null;

        // The dialog work is posted so it runs on the handler's thread even when this is called
        // from a metadata task's callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The wait dialog is removed before the info dialog is shown, so the two never
                    // overlap.
                    removeDialog(DIALOG_WAIT);

                    String shoutcastString;

                    // No stream info, or the shared empty TrackInfo2, gives the plain title and no
                    // stream section.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastString = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        // A stream song title goes below the item title after a blank line; for
                        // example item "Radio" with song "Tune" gives "Radio", two line breaks,
                        // then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol +
                                             info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        shoutcastString =
                            getString(
                              info.status != 0 ? R.string.metadata_status_online
                                               : R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                          info.currentListeners, info.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners,
                                          info.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners,
                                          info.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate,
                                          info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastString;

                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections for every info lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A freshly filled dialog always opens at the top; only a restored dialog
                    // keeps its earlier scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once and then runs onPrepareDialog, which
                    // copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Picks icon and tint for the shuffle button from a mode: SEQUENTIAL gets the inactive tint,
     * SHUFFLE keeps the current icon with the active tint, and any other mode shows the inactive
     * icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        int tint;

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    tint = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.
                        setColorFilter(inactiveColor,
                                       PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service playlist, then updates the
     * indicator, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local list every time, even if it was already
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle service playlist if it has different shuffle.
                boolean shuffle = true;

                if (playlist != null) {
                    // When the service list already has the local list's order, for instance
                    // because it is the same object just shuffled above, it is not shuffled again;
                    // shuffling it twice would give the two lists different orders.
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences s = getPrefs();
        if (s != null) {
            SharedPreferences.Editor editor = s.edit();
            if (editor != null) {
                // The mode is stored by enum name and read back with valueOf in getShuffleMode, so
                // a stored name must match an existing constant.
                editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks icon and tint for the repeat button: ONE_TRACK uses the repeat-one icon, OFF and
     * ALL_TRACKS the plain repeat icon, with the inactive tint only for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator =
            (ImageView) findViewById(R.id.indicator_repeat);
        int tint;

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.
                            setColorFilter(ThemeUtils.resolveColor(this,
                                                                   R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.
                        setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the local playlist, so playback
     * follows the mode even when the local list is not the service's list; then updates the
     * indicator, stores the mode by name and shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences s = getPrefs();
        if (s != null) {
            SharedPreferences.Editor editor = s.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by the button id;
     * dismissing with back or outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when the service is playing and its list is this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OK opens the system screen where the user lets this package write settings; the result
     * returns to onActivityResult with REQUEST_PERMISSION_WRITE_SETTINGS. Any other button drops
     * the pending request.
     */
    private DialogInterface.OnClickListener permissionQuestionMarkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                    startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
            }
        }
    };

    /**
     * OK asks for the storage permission with pendingRequestCode as the request code, which tells
     * onRequestPermissionsResult which sound type to set; any other button drops the pending
     * request.
     */
    private DialogInterface.OnClickListener saveSettingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio242797.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingRequestCode);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
            }
        }
    };

    /**
     * Cancel handler for storage permission request dialogs.
     */
    private DialogInterface.OnCancelListener saveSettingsCancelListener = new DialogInterface.OnCancelListener()  {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };

    /**
     * Dismissing the write settings question drops the pending request, like the cancel button.
     */
    private DialogInterface.OnCancelListener writeSettingsCancelListener = new DialogInterface.OnCancelListener()  {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };

    /**
     * Check if URL is valid but different.
     * @param url If null, return false. Otherwise, compare to the last failed URL.
     * @return True if URL should be tried.
     */
    private boolean isDifferentUrl(String url)
    {
        // For example, when lastFailedUrl is null any non-null URL returns true; when it equals
        // the URL, the lookup is skipped and empty info is shown.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True if the cached file with the given name exists.
     */
    private boolean cacheFileExists(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file is checked at the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Stores the pending request before asking, because the answer comes later: the dialog leads
     * to the settings screen, then onActivityResult calls saveTrackWithPermission with these
     * stored values.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                             permissionQuestionMarkListener,
                             writeSettingsCancelListener);
    }

    /**
     * Bring the given playlist in line with the service's playlist and hand it
     * to the service.
     */
    private void syncServicePlaylist(Playlist savePlaylist)
    {
        if (audioService != null && savePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service list does not match the activity's playlist but is the same
                // list as savePlaylist, the service's current row is copied into savePlaylist; a
                // service list that is a different list makes the method return without handing
                // anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(savePlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when the item at that index
                    // is the item the service is playing; otherwise the playing item is searched
                    // in savePlaylist, first as an item and then by URI. For example, a service at
                    // index 3 whose item now sits at index 5 gives 5.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == INVALID_TRACK ||
                        !AudioItem.isSame(servicePlaylist.getItem(serviceTrackIndex),
                                          audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceTrackIndex = savePlaylist.indexOf(item);
                            if (serviceTrackIndex == INVALID_TRACK) {
                                serviceTrackIndex = savePlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceTrackIndex = INVALID_TRACK;
                        }
                    }

                    // An item that was not found gives INVALID_TRACK, which is not a valid index,
                    // so savePlaylist keeps its own current row.
                    if (savePlaylist.isValidIndex(serviceTrackIndex)) {
                        savePlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Save service's state in local playlist.
                savePlaylist.playbackState = audioService.getState();
            }
            // startIndex is zeroed after every hand-over, so the service does not resume at an
            // offset that belonged to the previous playlist object.
            audioService.setPlaylist(savePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Cancelling the wait dialog cancels the lookup, allowing interruption, and clears the pending
     * item so it is not saved and retried after a restart.
     */
    private DialogInterface.OnCancelListener progressDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                pendingItem = null;
                Audio242797.this.removeDialog(DIALOG_WAIT);
            }
        }
    };

    /**
     * Empty or null text is ignored; the toast is created lazily on first use and then reused.
     */
    private void showToast(String text)
    {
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
     * The parameter shadows the field accentColor, and the field is not changed here. -1 means
     * take the text color of the toolbar theme; if that theme cannot be resolved, activeColor
     * keeps its previous value.
     */
    private void applyToolbarTheme(int accentColor)
    {
        // Without a given color, take it from the toolbar theme.
        if (accentColor == -1) {
            int resId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor =
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant of the active color when the toolbar theme resolves.
        inactiveColor = this.activeColor;

        int resId =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            inactiveColor =
                ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId),
                                            this.activeColor);
        }

        // Play, pause, skip buttons, title and both time texts take the active color; the shuffle
        // and repeat indicators take the inactive color until their own update methods run.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.
                    setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.
                    setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.activeColor);
        }

        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(this.activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.
                    setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.
                    setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.
                    setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.
                    setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView endTextView = (TextView) findViewById(R.id.time_total);
        if (endTextView != null) {
            endTextView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row has an item,
     * the item is not a live stream and, for ringtones, the device has a phone; the first failed
     * check shows a toast and stops. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                      getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request first, because the rationale dialog and the permission result
     * both read it later. With permission already granted the sound is set at once and the request
     * cleared; other request codes than the three sound codes do nothing but clear it.
     */
    private void saveTrackWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case REQUEST_PERMISSION_SAVE_RINGTONE_SETTING:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SAVE_NOTIFICATION_SETTING:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SAVE_ALARM_SETTING:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        } else {
            // The rationale dialog is shown only when the platform says an explanation is due; its
            // OK button asks for the permission with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                                     saveSettingsListener,
                                     saveSettingsCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult() with requestCode.
                ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            }
        }
    }

    /**
     * Makes a row current in the local list and asks the service to play it; nothing is sent when
     * the adapter has no item for the row or the service has not connected yet.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service always gets this playlist before the play intent, so TRACK_INDEX refers
            // to a row of this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes updateControls take the title from the service instead of
            // keeping the old one.
            titleView = null;
            // With no live binding the same intent is used to bind, and updateControls then runs
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service; the seek bar is looked up
     * again on every call. When the service is not playing this playlist, everything is reset to
     * the no-track state.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // Only take the title from the service if none is shown yet.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeStr;
                    if (position != INVALID_TRACK) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != INVALID_TRACK ? TimeFormatter.format(duration) : "0:00");

                    // Playing starts the progress chain; when paused or stopped the seek bar keeps
                    // the position just read.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; the service is asked to seek only while it plays this
                // playlist, but the time text follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser)
                        {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                /* Update play/pause buttons */
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this playlist: disable seeking, zero both times, show the no-track title
            // and stop blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // make sure playing track is not highlighted
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * statusText changes even when the layout has no title view, because onSaveInstanceState and
     * the broadcast handlers read it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The playlist is passed through the manager's static holder before the service starts, so it
     * is already there when the SAVE action runs; the reply comes as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio242797_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                        "Audio242797_playlist.json");
        Audio242797_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop the blink timer and leave the current time visible.
     */
    private void stopBlinking()
    {
        // Does nothing if the time view was never looked up, since then it was never hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and time text without touching the total time or title.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved under listIndex, 0 when none is stored.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio242797));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same rule as in onServiceConnected: a requested row plays only if the service is stopped
        // or paused on another list, and each request is tried once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatchesService =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatchesService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatchesService =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatchesService)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named file shared by every activity that opens the same name, unlike getPreferences, which
     * is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF when none is stored; valueOf never returns null, so the
     * fallback to the playlist or service runs only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences s = getPrefs();
        Playlist.RepeatMode mode = null;
        if (s != null) {
            mode =
                Playlist.RepeatMode.valueOf(s.
                    getString(PREFERENCE_REPEAT_MODE,
                              Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences s = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (s != null) {
            mode =
                Playlist.ShuffleMode.valueOf(s.
                    getString(PREFERENCE_PLAYLIST_MODE,
                              Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current row; nothing is saved when the layout manager is missing.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            SharedPreferences sp;

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.
                            putString(PREFERENCE_PLAYER_STATE,
                                      playlist.playbackState.name());
                        editor.
                            putInt(PREFERENCE_CURRENT_TRACK,
                                   playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to build the full list from the four resource arrays into a
     * skeleton playlist carrying folder, source, stored modes and the class name as id, and to
     * save the result; the answer comes as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
     * runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio242797_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Asset folder that track file names are relative to; onPrepareDialog joins it to an
        // item's URI when opening asset files.
        builder.folder = "Audio242797/playlist_720932_688754_242797";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio242797_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio242797_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio242797_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio242797_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio242797_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                        "Audio242797_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshProgress();
    }

    /**
     * The age limit is passed on as MAX_AGE_MILLISECS: onCreate and onRestart pass 86400000, which
     * is one day, and onCreate passes 0 while track info is shown or pending. The answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxCacheAge)
    {
        Intent intent =
            new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio242797_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                        "Audio242797_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxCacheAge);
        startService(intent);
    }

    /**
     * Gates the playback controls and service broadcasts: they apply only when the service's list
     * is the same list as this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Granted automatically below API 23; from API 23 on the user must grant it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; a device reporting PHONE_TYPE_NONE gets
     * no ringtone menu entry and no ringtone assignment.
     */
    private boolean hasPhone()
    {
        TelephonyManager t =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return t == null ||
            t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Return the name of a type of sound in the current language.
     * @param soundType One of the sound codes used by RingtoneManager.
     * @return "Ringtone", "Notification sound", or "Alarm sound"
     */
    private String getSoundTypeName(int soundType)
    {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Builds the share text from title, artist, album and year, adding the URI for remote items.
     * For example title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; an item
     * without title uses its URI alone. The label is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String label = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                label = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";

                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) label += ", " + album;
                        if (hasYear) label += ", " + year;
                    } else {
                        if (hasAlbum) {
                            label += album;
                            if (hasYear) label += ", " + year;
                        } else {
                            if (hasYear) label += year;
                        }
                    }
                    label += ")";
                }

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Handles playback broadcasts from the audio service; each is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
                // The state arrives as an enum name and must match an AudioService.PlaybackState
                // constant.
                AudioService.PlaybackState s =
                    AudioService.PlaybackState.valueOf(stateName);

                switch (s) {
                    // Preparing already shows the pause button and a zero position, so the
                    // controls react before playback has started.
                    case Preparing:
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
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the controls, which also restarts the progress chain.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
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

                // Every state change redraws the list so the highlighted row follows the playing
                // track.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                    intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while stopped, a new text is blanked if a
                // title other than no-track is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action) &&
                       "com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is received but changes nothing
                // here. An error message replaces the title.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the playlist field,
     * a missing saved list triggers expansion, and errors stop the refresh spinner where they
     * concern expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service holds our old list is decided before the playlist field is
                // replaced, because afterwards the comparison would use the new list.
                // matchesService is false when the service is not connected, which also keeps the
                // later setPlaylist call from running without a service.
                boolean matchesService = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSameAs(playlist))) {
                    matchesService = false;
                }
                // The stored modes are read first and override whatever modes the loaded list
                // carries.
                Playlist.RepeatMode oldMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio242797_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A newly loaded list is saved again at once; the expansion branch below does
                    // not do this, since its request already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved or it was too old, so the list is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesService = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSameAs(playlist))) {
                    matchesService = false;
                }
                Playlist.RepeatMode oldMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio242797_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after an expansion even when the manager returned no playlist.
                stopRefreshProgress();
            } else if (!"com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                       "com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                    intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect here, stopping the spinner.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up controls and list, restores saved state, then either builds the playlist directly or
     * starts an asynchronous load; the service bindings follow later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio242797_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout, which onToolbarSwatchReady looks up
            // as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView: it is used without a null check here and in
        // several later methods.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, the last failed URL, the status text and the
        // refresh flags saved by onSaveInstanceState; a saved pending item counts as a running
        // lookup.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The auto-play row is read only on a fresh start, so a rotation or other restart does not
        // play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Don't start actual playlist loading if the playlist manager is
        // already loading.
        if (!Audio242797_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio242797_track_types,
                            R.array.Audio242797_track_files);

            // An expandable list is loaded asynchronously and the refresh action becomes
            // available; otherwise the playlist is built at once from the resource arrays with the
            // stored modes.
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio242797/playlist_720932_688754_242797";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.fromResources(this,
                                              R.array.Audio242797_track_files,
                                              R.array.Audio242797_track_titles,
                                              R.array.Audio242797_track_descriptions,
                                              R.array.Audio242797_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so results arrive later through
            // PlaylistManagerReceiver; a restored instance keeps its saved flags instead of
            // recomputing them.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Audio242797_track_types,
                                          R.array.Audio242797_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio242797_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts with theme colors; onToolbarSwatchReady may later call applyToolbarTheme again
        // with real swatch colors.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action button with its own icon; the refresh item is kept
        // only for expandable playlists, and a spinner requested before the menu existed starts
        // now.
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the info lookup, stops the blink timer and drops the service reference before
        // the superclass tears the activity down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles option items; repeat items need a playlist, shuffle items call setShuffleMode but
     * stay unhandled so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String message = null;
        boolean handled = false;
        Playlist.RepeatMode mode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text plus the URI of a remote
                // current item; without a service track it comes from the playlist's current item;
                // when both give nothing, the app label is used.
                String metadata = "";
                if (audioService != null &&
                    audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        metadata =
                            getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (metadata.length() > 0) {
                            metadata += " ";
                        }
                        metadata += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != INVALID_TRACK) {
                    metadata = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareString;

                if (metadata.length() == 0) {
                    shareString =
                        getString(R.string.listening_to,
                                  AppLabels.getLabel(this, accentColor));
                } else {
                    shareString = metadata;
                }

                Intent share =
                    new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            // Stop goes to the service as an intent; nothing is sent when the service is not
            // connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (mode != null) {
            setRepeatMode(mode, message);
            handled = true;
        } else if (shuffleMode != null) {
            // Shuffle changes still go on to the superclass.
            setShuffleMode(shuffleMode, message);
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * On return to an expandable playlist, an EXPANDED status re-runs expansion and a SAVED status
     * loads the saved list with a one-day age limit; other statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state =
                Audio242797_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the same keys onCreate reads back; the dialog scroll is taken from the live scroll
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                                          trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.
            putBoolean("StartProgressWhenActionReady",
                       startProgressWhenReady);
        savedInstanceState.
            putBoolean("NeedRefreshAction",
                       needRefreshAction);
        savedInstanceState.
            putBoolean("PlaylistIsExpandable",
                       playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a binding exists or is already
     * requested, binds the cache service, registers the three local receivers once each, then
     * refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent =
                new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null,
                           this,
                           AudioService.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService reports whether the binding was accepted; that result becomes cacheBound
            // so onStop unbinds only what was bound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.
                    registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.
                    registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.
                    registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views; this undoes what
     * onStart set up.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio242797_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.
                unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.
                unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.
                unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Start animating or flag need to start animating refresh button in action bar.
     */
    private void updateRefreshProgress()
    {
        // Without a menu item yet, the flag stays set so onCreateOptionsMenu starts the spinner
        // once the menu exists.
        boolean start = true;

        if (refreshMenuItem != null) {
            start = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }

        startProgressWhenReady = start;
    }

    /**
     * Stop the progress animation of the refresh button in app bar.
     */
    private void stopRefreshProgress()
    {
        // Removes the spinner view, if any, and clears the pending start flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio242797_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Back from the write settings screen: a granted permission resumes the stored request through
     * saveTrackWithPermission, which then checks storage permission; a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control buttons; play hands this playlist to the service and plays its current
     * row, 0 without a playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Skipping goes to the service only while it plays this playlist; otherwise just the
            // local current row moves and the list is redrawn, with nothing played.
            if (this.isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            Playlist.ShuffleMode currentMode = getShuffleMode();

            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode currentMode = getRepeatMode();

            switch (currentMode) {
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

    /**
     * Builds a row's menu with the action as group id and the row as item id, all with order 0 so
     * entries appear in the order added; rows outside the playlist get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_INFO, position,
                             0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position,
                             0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position,
                             0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_ALARM, position,
                             0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE, position,
                             0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for cacheable items, and pause and stop only for the
            // row the service is currently playing from this playlist.
            if (item != null && item.isCacheable()) {
                menu.add(CONTEXT_MENU_CACHE_WIFI, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_CACHE_EITHER, position, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(CONTEXT_MENU_PLAY_INLINE, position, 0, R.string.audio_context_menu_play_inline);
            menu.add(CONTEXT_MENU_PLAY_BACKGROUND, position, 0, R.string.audio_context_menu_play_background);
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(CONTEXT_MENU_SET_UNLISTENED, position, 0, R.string.audio_context_menu_mark_unlistened);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the playlist position and group ids carry the action, as set up in
        // onCreateContextMenu. An id of -1 is passed to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            // The info request only stores the item and opens the wait dialog; onPrepareDialog for
            // DIALOG_WAIT starts the actual lookup.
            if (groupId == CONTEXT_MENU_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                return true;
            }

            switch (groupId) {
                case CONTEXT_MENU_RINGTONE:
                    // Each sound type first needs write settings access, then storage permission;
                    // with settings access missing, the user is asked to grant it through the
                    // settings screen before anything else.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_PERMISSION_SAVE_RINGTONE_SETTING, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_PERMISSION_SAVE_RINGTONE_SETTING, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_PERMISSION_SAVE_NOTIFICATION_SETTING, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_PERMISSION_SAVE_NOTIFICATION_SETTING, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_PERMISSION_SAVE_ALARM_SETTING, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_PERMISSION_SAVE_ALARM_SETTING, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (showShareMenu) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String metadata = buildNowPlayingText(audioItem);
                                if (metadata.length() == 0) {
                                    metadata =
                                        getString(R.string.listening_to,
                                            AppLabels.getLabel(this, accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, metadata);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_WIFI:
                    // Download the track, then play it.
                    if (playlist != null) {
                        AudioItem source = playlist.getItem(trackIndex);
                        if (source != null && source.isRemote() && !source.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so a
                            // later download does not replace the play intent of an earlier one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String nowPlaying = source.title;

                            // Intent the cache service fires after the download to play this row,
                            // carrying the playlist id, the manager action prefix and the title so
                            // the service can find or reload the list.
                            Intent playIntent =
                                new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
                                           null,
                                           this,
                                           AudioService.class);
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.
                                    putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
                                             currentPlaylist.id);
                            }
                            playIntent.
                                putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                                         Audio242797_PlaylistManager.getActionPrefix());
                            if (nowPlaying != null && !nowPlaying.isEmpty()) {
                                playIntent.
                                    putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE",
                                             nowPlaying);
                            }

                            // Intent that reloads the playlist for the service.
                            Intent loadIntent =
                                Audio242797_PlaylistManager.
                                    createLoadIntent(this, "Audio242797_playlist.json");
                            playIntent.
                                putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                                         PendingIntent.getService(this,
                                                                  IdGenerator.next(),
                                                                  loadIntent,
                                                                  PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                                         requestCode,
                                                         playIntent,
                                                         PendingIntent.FLAG_IMMUTABLE);

                            if (pendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise the same request goes through a DOWNLOAD intent with
                                // autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(source.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent =
                                        new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", source.uri);
                                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                return true;
                            }
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_EITHER:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                            // Plain download without autoplay, through the bound service or a
                            // DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent intent =
                                new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(),
                                           AudioCacheService.class);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI",
                                            audioItem.uri);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_CANCEL:
                    // Cancelling needs the bound cache service; without it the selection falls
                    // through to the final return true with nothing done.
                    if (playlist != null &&
                        audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_INLINE:
                case CONTEXT_MENU_PLAY_BACKGROUND:
                    playTrackAt(trackIndex);
                    return true;
                // Pause and stop apply only to the current track of the playlist the service is
                // playing. Zeroing startIndex and turning off auto-resume first keeps the
                // service from picking the track up again.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass()));
                        return true;
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass()));
                        return true;
                    }
                    break;
                case CONTEXT_MENU_SET_UNLISTENED:
                    if (audioService != null && playlist != null) {
                        boolean positionCleared = false;

                        // For the row the service is playing, playback seeks to 0 as well; in both
                        // cases the cached progress for the row's URI is reset when the cache
                        // service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            positionCleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            positionCleared = true;
                        }

                        if (positionCleared) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                                return true;
                            }
                            Intent intent =
                                new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE",
                                           null, getApplicationContext(),
                                           AudioCacheService.class);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI",
                                            audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // A recognised group whose conditions failed still ends here, so the selection counts
            // as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Creates each managed dialog once; later showDialog calls reuse it and only onPrepareDialog
     * runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                           setView(trackInfoView).
                           setPositiveButton(android.R.string.ok,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(
                                       DialogInterface dialog,
                                       int which)
                                   {
                                       // Both OK and cancel clear showingTrackInfo so a restart
                                       // does not reopen the dialog.
                                       showingTrackInfo = false;
                                   }
                               }).
                           setOnCancelListener(
                               new DialogInterface.OnCancelListener() {
                                   @Override
                                   public void onCancel(DialogInterface dialog)
                                   {
                                       showingTrackInfo = false;
                                   }
                               }).
                           create();
            case DIALOG_WAIT:
                // Indeterminate wait dialog; cancelling it stops the lookup through
                // progressDialogCancelListener.
                ProgressDialog dialog =
                    new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.
                    setOnCancelListener(progressDialogCancelListener);
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, copies the stored strings into the views; for the wait dialog, starts
     * the lookup for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                    (TextView) trackInfoView.
                        findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title =
                            getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View label =
                    trackInfoView.findViewById(R.id.artist_heading);
                View rule =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.
                                          findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown together or hidden together; for
                // example an empty artist from showTrackInfo hides all three artist views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView.
                                               findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView.
                        findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView.
                        findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                label =
                    trackInfoView.findViewById(R.id.description_heading);
                rule =
                    trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView =
                    (TextView) trackInfoView.
                        findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's layout has given the
                        // scroll view its height.
                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(
                                new Runnable()
                                {
                                   @Override
                                   public void run()
                                   {
                                       scrollView.
                                           scrollTo(0, trackInfoScrollY);
                                   }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT) {
            // Start looking up info for the pending item, or drop the
            // progress dialog if there is none.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried only when their URL differs from the last failed one; a
                // repeat of that URL shows the dialog with empty stream info instead.
                if (item.type.isLiveStream()) {
                    if (isDifferentUrl(item.uri)) {
                        pendingItem = item;
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio242797StreamInfoCallback(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(new Audio242797AssetInfoCallback(this, item));
                        metadataTask = task;
                        try {
                            String itemFile = item.uri;
                            String folder = playlist != null ? playlist.folder
                                : "Audio242797/playlist_720932_688754_242797";

                            // Asset items live under the playlist folder, or the default folder
                            // without a playlist; an empty folder leaves the URI as the asset
                            // path.
                            if (folder != null && !"".equals(folder)) {
                                itemFile = folder + "/" + itemFile;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(itemFile)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.
                                    post(new Audio242797ShowOwnInfo(this, item));
                            }
                        }
                    } else {
                        // Other non-asset items are queried remotely by URI and report through the
                        // same asset info callback type.
                        RemoteInfoTask task = new RemoteInfoTask(new Audio242797AssetInfoCallback(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing is pending, for example after a restart that saved no item. The wait
                // dialog is removed in a posted task instead of while it is still being prepared,
                // with a toast that no info came.
                if (handler != null) {
                    handler.
                        post(new Audio242797InfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem i = subMenu.findItem(id);
                if (i != null) {
                    i.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem i = subMenu.findItem(id);
                if (i != null) {
                    i.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the stored row as the requested sound type when storage permission was granted; the
     * pending request is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSION_SAVE_RINGTONE_SETTING: {
                if (grantResults.length > 0
                    && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SAVE_NOTIFICATION_SETTING: {
                if (grantResults.length > 0
                    && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SAVE_ALARM_SETTING: {
                if (grantResults.length > 0
                    && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged; the accent is passed on as
     * given, so -1 there again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor,
                                               int newAccentColor)
    {
        if (newToolbarColor != -1) {
            this.toolbarColor = newToolbarColor;
            LinearLayout layout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(newAccentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        // The same shared checker decides for every instance, using the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Brings the cache state of each playlist track in line with the files on
     * storage and with the current playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before the task runs, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio242797 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread and reads the activity's fields directly.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The cache settings are read once per run and used for every track.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Off this playlist, AudioItem.empty() is compared instead of the service's
                    // item, and the status rules below also require playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A track flagged as downloaded loses the flag when caching is off
                                // or its file is gone; an unflagged track whose state says
                                // DOWNLOADED gets the flag if the file exists and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks are downloaded here only when automatic
                                // downloading is allowed and the track is remote and not live; a
                                // PLAYING or STREAMING state on any track other than the playing
                                // one becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) &&
                                           (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other service
                            // state the track is skipped.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.updateStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download flags are reconciled with the
                    // files on storage, using the same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // The result reports whether any cache entry was changed; onPostExecute redraws the
            // list only then, and only if the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
