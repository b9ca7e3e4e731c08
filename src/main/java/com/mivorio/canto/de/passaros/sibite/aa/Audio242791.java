/*
 * Runs a screen that lists audio tracks above a bar of player controls (play, pause, previous,
 * next, shuffle, repeat and a seek bar). Playback is done by a bound AudioService and downloads by
 * a bound AudioCacheService, and the activity keeps both up to date through local broadcasts and
 * direct calls. The `playlist` field is built straight from resource arrays, or it is loaded or
 * expanded by Audio242791_PlaylistManager, whose results come back as PLAYLIST_* broadcasts. Most
 * UI updates first check isPlayingPlaylist, which asks whether the service holds this same
 * playlist. onStart binds the services and registers the receivers, and onStop undoes both, so
 * service events only reach the screen between the two. Shuffle and repeat modes are stored in
 * shared preferences and copied into both the local playlist and the service's playlist.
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

import com.mivorio.canto.de.passaros.sibite.aa.Playlist.AdvanceReason;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistBuilder;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistSource;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.RepeatMode;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Main UI (user interface) Activity.
 *
 */
public class Audio242791 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The list of tracks. The layout manager is also read by savePosition and used by
     * updateAdapter to scroll back to the row saved under "listIndex".
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until onCreateOptionsMenu finds it or while refresh is removed.
     * When a spinner is asked for while it is null, startProgressWhenReady records the request,
     * and onCreateOptionsMenu carries it out later.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set when the resource
     * arrays make an expandable playlist, and it is saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be open. The dialog's OK and cancel
     * listeners clear it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast can replace it,
     * and onServiceConnected can swap it for the service's own object when isSameAs matches.
     */
    private Playlist playlist;
    /**
     * When true, onServiceConnected and updateAdapter start track 0 and clear the flag again.
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * they go through the bundle so a recreated activity can rebuild the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is set before showDialog(3), read by
     * onPrepareDialog to start the task, and cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that onDestroy or cancelling the progress dialog can stop
     * it.
     */
    MetadataTask infoTask;
    /**
     * URI of a live stream whose status lookup failed; isNewUrl compares stream URIs with it. It
     * is volatile, so a write is visible across threads, and it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;

    /**
     * True when the resource arrays describe a list that the manager must expand. It picks between
     * a manager-loaded list and one built from resources, and it gates the reload in onRestart and
     * the save in onStop.
     */
    private boolean playlistExpandable;

    private static boolean defaultFlag = true;
    int appLabelId = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A no-argument Handler is tied to the looper of the thread that creates the activity, the
     * main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * The pending set-as-sound request, kept while a permission dialog or the system settings
     * screen is open. Codes 1, 2 and 3 mean ringtone, notification and alarm, and -1 in either
     * field means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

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

    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio242791_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A vibrantDark of -1 means the swatch has no colour, so the controls keep their background.
     * The foreground value is passed on to applyThemeColors, which treats -1 the same way and
     * falls back to the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantDark, int foreground) {
        if (vibrantDark != -1) {
            toolbarColor = vibrantDark;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(foreground);
    }

    /**
     * Builds the share text for an item. The title comes first, then the non-empty album, artist
     * and year in brackets, joined by ", ", and remote items get their URI added after a space.
     * For example, title "T", album "A", artist "B" and no year give "T (A, B)". With no title
     * only the URI is used, and a null item gives an empty description.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumFlag = (album != null && album.length() > 0);
                boolean artistFlag = (artist != null && artist.length() > 0);
                boolean yearFlag = (year != null && year.length() > 0);
                // The brackets are added only when at least one of the three parts has text, so a
                // bare title never ends in "()".
                if (albumFlag || artistFlag || yearFlag) {
                    desc = title + " (";
                    if (albumFlag) {
                        desc += album;
                        if (artistFlag) {
                            desc += ", " + artist;
                        }
                        if (yearFlag) {
                            desc += ", " + year;
                        }
                    } else if (artistFlag) {
                        desc += artist;
                        if (yearFlag) {
                            desc += ", " + year;
                        }
                    } else if (yearFlag) {
                        desc += year;
                    }

                    desc += ")";
                } else {
                    desc = title;
                }
                // Remote items also carry their address, so the person receiving the share can
                // open the stream.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // An empty description still goes through the listening_to format. Callers check length,
        // but the formatted result is never empty unless the format string is, so their fallback
        // to the app label depends on that string.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three types, as setAsSound's callers do.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * The last text given to setTrackTitle, whether or not the view exists. Several places compare
     * it with the no_track string to decide whether the title may be replaced, and it is saved in
     * the bundle.
     */
    private String statusText;

    /**
     * Views are looked up lazily by their setters. onStop resets titleView and seekBar, and
     * playTrack resets titleView, so the next use looks them up again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * One toast is reused so that a new message replaces the text of the one on screen rather than
     * stacking another.
     */
    private Toast toast = null;
    /**
     * Both colours are set by applyThemeColors. The active colour tints the controls and the
     * switched-on indicators, and the inactive colour tints indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * The background of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Each tick flips the current-time label between shown and hidden. The blinker starts when
     * playback is paused. stopBlinking stops it and leaves the label visible, and blinkVisible
     * flips after every tick, so the two states alternate.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks that arrive before the time view is looked up do nothing, and they leave
            // blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the UI thread because it is posted through seekBar. It copies the service position
     * into the bar and the time label, then posts itself again after 1000 ms while the service is
     * playing. A pause or stop ends the loop, and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position yet, so the label shows "0:00" and is
                    // not formatted.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling only while playing is what stops the loop. Without this check
                    // it would keep waking up every second after playback ended.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested marks
     * a bindService call whose connection has not arrived yet, so onStart and playTrack do not
     * bind twice. onStop clears both after one unbindService.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context menu entries are added and whether the matching selections
     * are acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Which visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation read in onCreate, or -1 when no display was found.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or updateAdapter uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's local broadcasts. It is registered in onStart and
     * unregistered in onStop. When the service is busy with another playlist, every broadcast is
     * ignored, so the controls only follow this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final Audio242791 activity = Audio242791.this;
            if (!activity.isPlayingPlaylist())
                return;

            // A state change redraws the controls and then the list rows.
            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                // string state will be one of the AudioService.PlaybackState
                // enumeration values
                String stateName = intent
                        .getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");

                // Enum.valueOf throws for a null or unknown name, so the extra must hold one of
                // the PlaybackState names.
                switch (AudioService.PlaybackState
                        .valueOf(stateName)) {
                    // updatePlayerUi also restarts the one-second progress loop, because the
                    // service now reports playing.
                    case Playing:
                        activity.updatePlayerUi();
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();
                        break;

                    // The title comes from the service, and the bar and time go back to zero until
                    // the new track reports a position.
                    case Preparing:
                        if (activity.audioService != null)
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();

                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        break;

                    // A paused track makes the elapsed time blink, and the next Playing or
                    // Preparing state stops it.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it may need looking up again before it
                        // can be reset.
                        if (activity.seekBar == null)
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        activity.stopBlinking();
                        // The title is blanked unless it already shows the no-track text, which
                        // stays as it is.
                        if (statusText != null && !statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so that they reflect the new state.
                // recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();

            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (activity.seekBar != null) {
                    // The new position comes in the extra, and 0 is used when it is missing.
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. A stopped service gets a blank title
                // instead, unless the title already shows no_track, which matches the Stopped case
                // above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                activity.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title. A broadcast without
                // a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Stores the bound service, refreshes the controls, resumes blinking if this playlist is
        // paused, and then settles which playlist object both sides use. A service with no
        // playlist or an empty one takes this screen's list. A service already holding the same
        // list keeps it, and this screen and its adapter switch to the service's object, so both
        // work on one list.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keep a reference to the bound service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            final Audio242791 activity = Audio242791.this;
            updatePlayerUi();
            if (activity.audioService != null && activity.isPlayingPlaylist()) {
                if (activity.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The list is handed over with autostart off, so nothing plays until a play
                    // intent is sent.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist; // use the service's playlist
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter must be pointed at the service's object too, or the rows
                        // would keep drawing the old one.
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track asked for by the starting intent plays as soon as the service is
                // available, if the service is stopped or paused on another playlist. It is reset
                // to -1 so that later reconnects do not start it again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        activity.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    activity.playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service.
            activity.updateShuffleIndicator(activity.getPlaylistMode());
            activity.updateRepeatIndicator(activity.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, and onDestroy is the
            // only place shown that sets it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheLoader pendingCacheRequest;

    /**
     * Connection to the cache service. On connect it opens "audio_cache.dat" first and then calls
     * mergeCache with this screen's file, so the merge always runs on an open cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keep a reference to the bound cache service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCache("Audio242791_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes the context menu actions fall back to sending intents
            // to AudioCacheService.
            cacheBound = false;
            pendingCacheRequest = null;
            cacheService = null;
        }
    };

    /**
     * Does nothing if the time view was never looked up. Otherwise it stops the ticks and leaves
     * the label visible, whichever state the last tick left.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the first fully visible row in this activity's private preferences, with the
     * playlist's playback state name and current index when a playlist exists. When no row is
     * fully visible, for example with an empty list, 0 is stored. commit writes at once, before
     * onPause returns.
     */
    private void savePosition() {
        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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

    /**
     * The check most UI updates rely on. It is true only when both objects exist and the service
     * holds this same playlist by isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return (null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds an empty playlist with this screen's folder, modes and class-name id, places it in
     * the manager, and asks the manager to fill it from the four resource arrays and save it to
     * the JSON file. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio242791_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Audio242791/playlist_720932_688754_242791";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        // The manager's current playlist is set before the intent is sent.
        Audio242791_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio242791_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio242791_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio242791_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio242791_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242791_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not built yet, the spinner request is remembered and onCreateOptionsMenu
        // starts it.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved JSON playlist and passes on the given age limit in
     * milliseconds. The reply is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which leads to
     * expandPlaylist) or ERROR.
     */
    private void loadPlaylist(long maxTimeSinceLastSave) {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.action.LOAD", null, this, Audio242791_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242791_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeSinceLastSave);
        startService(intent);
    }

    /**
     * Places the current list in the manager's static holder before sending SAVE, so the manager
     * has the current list when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.action.SAVE", null, this, Audio242791_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242791_playlist.json");
        Audio242791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Preferences file for shuffle and repeat modes. It is separate from the per-activity
     * preferences that savePosition writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Reads the stored shuffle mode name, with SEQUENTIAL as the default. Enum.valueOf throws for
     * a stored name that is not a ShuffleMode. The fallback through the playlist, the service and
     * SEQUENTIAL is used only when no mode was read.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Same scheme as getPlaylistMode for the repeat mode, with OFF as the default and the same
     * fallback order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Replaces the refresh item's view with the progress layout. Without an item it sets
     * startProgressWhenReady, and onCreateOptionsMenu starts the spinner when the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Puts the plain refresh icon back and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and hands later lists to the existing one. It then
     * scrolls to the row savePosition stored and, once both playlist and service exist, acts on a
     * pending auto-play track or refresh request.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity serves as the adapter's click listener and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio242791));
        } else {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Row index from savePosition, or the top row when nothing was saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistEqual = playlist.isSameAs(audioService.getPlaylist());
                // As in onServiceConnected, a paused track of this very playlist is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play track and no refresh request there is nothing to start.
                if (!pendingRefresh)
                    return;
                boolean playlistEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistEqual)) {
                    playTrack(0);
                }
            }

            // Cleared only when both playlist and service exist. Otherwise the request waits for
            // onServiceConnected, which checks it again.
            pendingRefresh = false;
        }
    }

    /**
     * Picks the active colour from the given foreground, or from the toolbar theme's text colour
     * when -1 is passed. The inactive colour is derived from it through the same theme. All
     * controls are tinted, and shuffle and repeat start with the inactive colour until their
     * update methods recolour them for their mode.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor != -1) {
            activeColor = foregroundColor;
        } else {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        // If the theme cannot be resolved, inactive and active colours are the same.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null)
            titleLabel.setTextColor(activeColor);
        TextView timeCurrentLabel = (TextView) findViewById(R.id.time_current);
        if (timeCurrentLabel != null)
            timeCurrentLabel.setTextColor(activeColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalLabel = (TextView) findViewById(R.id.time_total);
        if (totalLabel != null)
            totalLabel.setTextColor(activeColor);
    }

    /**
     * Looks up the seek bar again, because onStop drops it. While the service plays this playlist,
     * the bar gets the duration as its maximum and the current position, the labels are filled,
     * and the one-second loop starts if playing. Otherwise everything is reset to zero with the
     * no-track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (null != audioService && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration in the service's own units, so
                    // progress values and seekTo use those same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it shows no_track, so
                    // text set by a broadcast, such as an error, stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist. The time
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn so none of them still shows the earlier playback state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates statusText even when the view cannot be found, so saved state and later comparisons
     * match what was asked for.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * A null URI counts as already failed, so the info dialog opens empty at once for it.
     */
    private boolean isNewUrl(String streamUrl) {
        return (streamUrl != null && !streamUrl.equals(lastFailedUrl));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service that is on another playlist still shows the play button here, in line
        // with AudioServiceReceiver, which ignores other playlists.
        if (isPlaying && !isPlayingPlaylist())
            isPlaying = false;

        // Exactly one of play and pause is visible: pause while playing, play otherwise.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores null or empty text and reuses one Toast, changing its text each time.
     */
    private void showToast(String toaster) {
        if (toaster != null && toaster.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toaster);
                toast.show();
            }
        }
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs a grant the user gives on a
     * settings screen. On earlier versions it is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a device that reports
     * PHONE_TYPE_NONE counts as having none, which hides the ringtone entry and refuses ringtone
     * requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Remembers the request and asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult picks the request up again
     * there. Cancel, the negative button or dismissing the dialog clears the stored request.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener is given to both buttons, so it tells them apart by `which`.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Step two of set-as-sound. Without storage permission it asks for it, first showing a
     * rationale dialog when the system says one is needed, and the answer arrives in
     * onRequestPermissionsResult under the same code. With permission it applies the sound at
     * once: code 1 for ringtone, 2 for notification, 3 for alarm. Any other code applies nothing,
     * and the request is cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The stored field is used because this callback runs after the
                                // method has returned.
                                ActivityCompat.requestPermissions(Audio242791.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after applying so a later settings result cannot apply the sound a second
            // time.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and telephony exists for a ringtone. Each failure gives
     * a long toast. On success the item, folder and type are sent to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType) {
        String sdState = android.os.Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem selectedItem = null;
                if (list.isValidIndex(index))
                    selectedItem = list.getItem(index);

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio242791.this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio242791.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", list.folder);
                        ringtoneIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio242791.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio242791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio242791.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always moves the playlist's current index. Play starts only when the adapter has an item at
     * the index and the service is bound: the list goes to the service, a play intent with the
     * index is sent, and the service is then bound if needed or the controls are refreshed at
     * once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            // Nothing happens when the adapter has no item at this index or the service is not
            // bound, apart from the index set above.
            AudioItem selectedItem = (AudioItem) playlistAdapter.getItem(index);
            if (selectedItem != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // The action and class come from the bound instance, so the intent reaches the
                // same service.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index);

                startService(playIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                if (!serviceBound) {
                    // bindRequested stops onStart from binding a second time before this
                    // connection arrives.
                    bindRequested = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * The order is: broadcast manager, controls, list, restored state, auto-play extra, then the
     * playlist source. When the manager is not busy, an expandable list is loaded through it and
     * any other list is built from resources and shown at once. When the manager is busy, its
     * broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio242791_activity_title);

        // The controls bar is a stub inflated from music_controls. An inflated id of -1 leaves the
        // inflated layout's own id on it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This field holds the value from AppLabels.getLabelId, which is later passed to
        // AppLabels.getLabel for fallback share text.
        if (appLabelId == -1)
            appLabelId = AppLabels.getLabelId(this);

        // True when the info dialog was open or a lookup was pending when state was saved. It
        // makes the JSON load below use an age limit of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title goes back into the view straight away, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // These flags are restored so the menu and spinner come back as they were.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotating the screen does not start
        // the track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingRefresh = false;
        // While the manager is loading, no second load is started, because its PLAYLIST_LOADED
        // broadcast will deliver the list.
        if (!Audio242791_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio242791_track_types, R.array.Audio242791_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog passes 24 * 60 * 60 * 1000 = 86,400,000
                // ms, and a restore with the dialog open or a lookup pending passes 0.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0);
            } else {
                // A list that needs no expanding is built at once from the four resource arrays,
                // with the same folder and id that expandPlaylist uses.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.folder = "Audio242791/playlist_720932_688754_242791";
                PlaylistBuilder configured = builder.fromResources(this,
                        R.array.Audio242791_track_files,
                        R.array.Audio242791_track_titles,
                        R.array.Audio242791_track_descriptions,
                        R.array.Audio242791_track_types);
                configured.source = PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getPlaylistMode();
                configured.repeatMode = getRepeatMode();
                configured.id = getClass().getName();
                playlist = configured.build();
                updateAdapter();
            }
        } else {
            // After recreation these flags were already restored from the bundle above.
            // They are only worked out again on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio242791_track_types, R.array.Audio242791_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is still expanding puts the refresh spinner back.
            if (Audio242791_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is one of Surface's ROTATION_* constants, and -1 stays when no display is
        // found.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the theme colours until a toolbar swatch arrives.
        applyThemeColors(-1);
}

    /**
     * Local broadcasts reach only receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Hands a reloaded list to the service while keeping its place. When the service list does not
     * match this screen's old list and is not the same as the new one, the method returns without
     * touching the service. Otherwise the current index is worked out again for the new list, the
     * service's playback state is copied onto it, and the service takes it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Example: the service index is 4, but item 4 is not the service's current
                    // item. The current item is then looked up in the new list, first as an item
                    // and then by URI. If both give -1, the index check below rejects it and the
                    // new list keeps its own index.
                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.isSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            idx = newPlaylist.indexOf(currentItem);
                            if (idx == -1)
                                idx = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx))
                        newPlaylist.setCurrentIndex(idx);
                }
                // Copied so savePosition stores the state the service actually has.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the manager's results, which arrive only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistLoaded = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This has to be computed before `playlist` is replaced below. It is true when
                    // the service has no playlist yet, or when it holds the one this screen showed
                    // before the reload. Only in that case is the service switched to the reloaded
                    // list below.
                    playlistLoaded = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // The stored modes override whatever the loaded file held, so the user's last
                // choice wins.
                RepeatMode defaultRepeatMode = getRepeatMode();
                ShuffleMode defaultShuffleMode = getPlaylistMode();
                // The result is read from the manager's static holder, not from the intent.
                Playlist newPlaylist = Audio242791_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load, the result is written back at once. The PLAYLIST_EXPANDED path
                    // does not save here, because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();

                    // playlistLoaded can only be true when audioService is non-null, so the calls
                    // here are reached only with a service.
                    if (playlistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (null != audioService && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, a fresh list is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same check as in PLAYLIST_LOADED, but it is false when the service is
                // not bound. In that case the expanded list is not pushed below.
                boolean playlistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode defaultRepeatMode = getRepeatMode();
                ShuffleMode defaultShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio242791_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not the manager delivered a list.
                stopRefreshSpinner();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, or valueOf throws. Of the
                // listed errors, only a failed expansion changes the UI, by stopping the spinner.
                String errorCode = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the results of setting a ringtone.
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

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings request from requestSettingsPermission. If the grant is
        // now present, the stored request goes on to the storage-permission step. Otherwise it is
        // dropped. Both stored values must be set for the request to continue.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 are the storage requests from setSoundWithPermission. An empty grantResults
     * array, which the system sends when a request is interrupted, counts as refused. The stored
     * request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs only for expandable playlists. The manager's stored status decides the reload: EXPANDED
     * expands the list again, and SAVED loads the file with a one-day limit of 86,400,000 ms. Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio242791_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxTimeSinceLastSave = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxTimeSinceLastSave);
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
    protected void onPause() {
        super.onPause();
        // The visible row is stored each time the screen loses focus, so updateAdapter can scroll
        // back to it.
        savePosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Stays true until the next onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the dialog only while it is showing. Otherwise onCreate
        // falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action and player type 0 unless it is already bound or a
     * bind is pending, binds the cache service, registers the three local receivers once each, and
     * refreshes the controls. The service may connect later, and onServiceConnected then refreshes
     * them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when binding fails. cacheBound then stays false, and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep registration to one per receiver, and onStop sets them back to
        // null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Until the service connects this shows the empty, no-track state.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views and stops the spinner.
     * Later broadcasts and service callbacks do not reach the screen until onStart runs again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio242791_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is released too, which is why bindRequested also leads to
        // unbindService.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }


        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the views are looked up again in whatever layout onStart finds.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any info lookup, stops the blink ticks and drops the pending item and service
     * reference before the base class is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Loads the content ad again into the same layout once a delayed load is allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 with no list. Pause
     * and stop send the service's actions. Previous and next go to the service only while it plays
     * this list. Otherwise they move the local selection and redraw the rows. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Unlike playTrack, play does not switch autostart off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent
                            .putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist
                                            .getCurrentIndex() : 0);
                    playIntent
                            .putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE",
                                    0);
                    startService(playIntent);

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // When the service is on another list, the button only moves this screen's
                // selection and plays nothing.
                if (isPlayingPlaylist())
                {
                    Intent previousIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                }  else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }  else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Modes are read from preferences, so the toggle follows the stored value even
                // before a playlist exists.
                ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The lookup has ended: the next one starts afresh.
     */
    static void resetTrackInfo(Audio242791 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    static void showTrackInfoViews(Audio242791 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then does all dialog work through the handler, so it runs
     * on the main thread whatever thread calls this. It removes the progress dialog, fills the
     * fields for the info dialog from the stream data or from the item alone, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String data;
                    // info is compared with TrackInfo2.empty() by reference, not with equals.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String NEWLINE = System.getProperty("line.separator");

                        // A song title from the stream goes below the item title after a blank
                        // line.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status of 0 reads as offline, and any other value as online.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        data = status
                                + NEWLINE
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + NEWLINE
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + NEWLINE
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + NEWLINE
                                + getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        data = "";
                    }
                    // The stream lookup gives no album, artist or year, so those sections are
                    // hidden.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = data;
                    trackInfoDescription = item.description;
                    // The dialog opens at its top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Dialog 2 shows track info through an inflated view that is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and closing it either way clears showingTrackInfo.
     * Dialog 3 is the progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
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
                break;
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog(3)
                // creates it anew and onPrepareDialog starts a fresh lookup.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, the title and each section are filled from the saved fields, and a section's
     * heading, line and text show only when its field has text. For dialog 3, the lookup for
     * pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleLabel = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleLabel != null) {
                    String title;
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleLabel.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistLabel != null) {
                        artistLabel.setText(trackInfoArtist);
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumLabel != null) {
                        albumLabel.setText(trackInfoAlbum);
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearLabel != null) {
                        yearLabel.setText(trackInfoYear);
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastLabel = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setText(trackInfoShoutcast);
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionLabel != null) {
                        descriptionLabel.setText(trackInfoDescription);
                        descriptionLabel.setVisibility(View.VISIBLE);

                        // The scroll runs in a posted runnable so it happens after the text is
                        // laid out. It runs only when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams use LiveStreamInfoTask unless their URI failed before. Assets are
            // opened as file descriptors and read by AssetMetadataTask. Anything else goes to
            // RemoteInfoTask with the URI. Each task reports back through a callback holding this
            // activity and the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose status page could not be read last time is not queried
                    // again. The empty info dialog is shown at once.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        LiveStreamInfoTask task = new LiveStreamInfoTask(
                                new Audio242791StreamInfoCallback(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(
                                new Audio242791AssetInfoCallback(this, item));
                        infoTask = task;

                        try {
                            String assetPath = item.uri;
                            // Example: folder "F" and URI "a.mp3" give "F/a.mp3". An empty or null
                            // folder leaves the URI as it is.
                            String folder = playlist != null ? playlist.folder
                                    : "Audio242791/playlist_720932_688754_242791";
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;

                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio242791ShowOwnInfo(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(new Audio242791AssetInfoCallback(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed with a toast that no info came.
                if (handler != null) {
                    handler.post(new Audio242791InfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes. The repeat entry
     * falls back to the OFF item when no case matches.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem plMode = menu.findItem(R.id.shuffle_mode);
        if (plMode != null) {
            SubMenu plSubMenu = plMode.getSubMenu();
            if (plSubMenu != null) {
                ShuffleMode shuffleMode = getPlaylistMode();
                MenuItem plModeItem = plSubMenu
                        .findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (plModeItem != null) {
                    plModeItem.setChecked(true);
                }
            }
        }
        MenuItem rModeItem = menu.findItem(R.id.repeat_mode);
        if (rModeItem != null) {
            SubMenu rModeSubMenu = rModeItem.getSubMenu();
            if (rModeSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int rmSelector = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        rmSelector = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        rmSelector = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        rmSelector = R.id.repeat_mode_all;
                        break;
                }
                MenuItem rmSelectedItem = rModeSubMenu.findItem(rmSelector);
                if (rmSelectedItem != null) {
                    rmSelectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, mode choices, refresh, current track and share. Repeat choices need a playlist
     * and shuffle choices do not. Share uses the service's now-playing text, adding the URI for a
     * remote track, then the local current item, and finally the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Shuffle choices leave handled false, so the base class also sees them. The method
            // then returns false only if the base class does.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String msgText = "";
                // Now-playing text equal to the no-track message is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msgText.length() > 0)
                            msgText += " ";
                        msgText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msgText = describeItem(playlist.getCurrentItem());
                }
                // With nothing else to say, the share names the app through its label.
                if (msgText.length() == 0)
                    msgText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    /**
     * When enabled, share is shown as an always-visible action with its icon. Refresh stays only
     * when needRefreshAction is set, and a spinner asked for before the menu existed starts here.
     * The three-argument super call belongs to the base activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mInflater = getMenuInflater();
        mInflater.inflate(R.menu.audio_list_options_menu, menu);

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
        // refreshItem must be set before startRefreshSpinner, which uses it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mInflater, menu, false);
    }

    /**
     * Nothing is added without a playlist or for an invalid row. Download entries appear only for
     * cacheable items, and pause and stop only for the row the service is currently playing from
     * this list.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group ids are 6 for track info, 1 for ringtone, 2 for notification, 3 for
                    // alarm, 4 for share and 11 to 19 for download and playback. Each item id is the row
                    // position.
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, pos, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
                if (item != null && item.isCacheable()) {
                    menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, pos, 0, R.string.audio_context_menu_download);
                    menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, pos, 0, R.string.audio_context_menu_delete_download);
                }
                menu.add(14, pos, 0, R.string.audio_context_menu_play_inline);
                menu.add(15, pos, 0, R.string.audio_context_menu_play_background);
                if (isPlayingPlaylist() && playlist.isCurrentIndex(pos)) {
                    menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, pos, 0, R.string.audio_context_menu_mark_unlistened);
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0)
            return;
        playTrack(itemIndex);
    }

    /**
     * The item id carries the row index and the group id carries the action. Id -1 is not one of
     * these entries and goes to the base class. Sound groups go to the storage step when settings
     * may be written, and to the settings dialog first otherwise. A known group that breaks out of
     * the switch still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, index);
                    else
                        requestSettingsPermission(1, index);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, index);
                    else
                        requestSettingsPermission(2, index);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, index);
                    else
                        requestSettingsPermission(3, index);
                    return true;
                }
                break;
            // Dialog 3 is shown, and its onPrepareDialog starts the lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msgText = describeItem(audioItem);
                            if (msgText.length() == 0)
                                msgText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                        } else {
                            Toast.makeText(Audio242791.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio242791.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row the service is playing from this same
                    // list.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService
                                .getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService
                                .getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Both play entries go through playTrack, so they behave the same here.
            case 14:
            case 15:
                playTrack(index);
                break;
            // Resetting the current row of the playing list also seeks the service to 0. For other
            // rows only the cache's stored progress is reset, which needs the cache service. The
            // rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(index), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            // Builds an immutable PendingIntent that starts AudioService playing this row,
            // carrying the playlist id, the manager prefix, the title and a nested PendingIntent
            // for the manager's load intent. It then hands it to the cache download as the
            // completion action, or sends a DOWNLOAD intent when the cache service is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents from
                        // being matched to earlier ones with equal intents.
                        int requestCode = IdGenerator.next();

                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX", Audio242791_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
                        Intent loadIntent = Audio242791_PlaylistManager.createLoadIntent(this, "Audio242791_playlist.json");
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent onCompletion = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (onCompletion != null)
                        {
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, onCompletion);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", onCompletion);
                                startService(downloadIntent);
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only. Live streams and items that cannot be cached are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri);
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service, because there is no intent fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCacheFile(audioItem.uri);
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets the mode on the local list and shuffles it when switching on. The service's list gets
     * the same mode and is shuffled only when hasSameOrder says its order differs from the local
     * one. The mode is then drawn and stored, and a non-empty text is shown as a toast.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, stores the mode
     * name for getRepeatMode, and toasts any non-empty text.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Off shows the shuffle icon in the inactive colour, and on keeps the icon with the active
     * colour. Unknown values are treated as off.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;
        int color = inactiveColor;

        switch (mode) {
            default:
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = activeColor;
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Picks the icon for the mode, and the tint applied after the switch decides the final colour.
     * For example, ONE_TRACK shows the repeat-one icon in the active colour, and OFF shows the
     * plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;
        int color = inactiveColor;

        switch (mode) {
            default:
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with playback. It
     * fixes download flags, starts queued downloads, marks records that are no longer playing as
     * stopped, and sets the current item's state. It returns whether the rows need redrawing.
     * `activity` must be set before execute, because it is used without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio242791 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshChildren = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is an empty item, so
                    // no row counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null)
                            continue;

                        String mediaUrl = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(mediaUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                            // A record flagged downloaded whose file is gone loses the flag. A
                            // DOWNLOADED record without the flag gets it when the file exists, and
                            // falls back to NONE when it does not.
                            if (cacheItem.downloaded) {
                                if (!cacheFileExists(cacheItem, cacheEnabled)) {
                                    activity.cacheService.setDownloadFlag(mediaUrl, false);
                                    refreshChildren = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheFileExists(cacheItem, cacheEnabled))
                                    activity.cacheService.setDownloadFlag(mediaUrl, true);
                                else
                                    activity.cacheService.updateStatus(item.uri, CacheItem.CacheState.NONE);
                                refreshChildren = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items start downloading if they can be
                            // cached and are not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                activity.cacheService.updateStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                refreshChildren = true;
                            }
                        }

                        // The current item's record follows the service: streaming or playing
                        // while it plays, paused while it is paused.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.updateStatus(mediaUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.updateStatus(mediaUrl, CacheItem.CacheState.PLAYING);
                                }
                                refreshChildren = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.updateStatus(mediaUrl, CacheItem.CacheState.PAUSED);
                                refreshChildren = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null)
                            continue;

                        String mediaUrl = item.uri;
                        if (activity.cacheService.hasItem(mediaUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                            if (cacheItem.downloaded) {
                                if (!cacheFileExists(cacheItem, cacheEnabled)) {
                                    activity.cacheService.setDownloadFlag(mediaUrl, false);
                                    refreshChildren = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheFileExists(cacheItem, cacheEnabled))
                                    activity.cacheService.setDownloadFlag(mediaUrl, true);
                                else
                                    activity.cacheService.updateStatus(item.uri, CacheItem.CacheState.NONE);
                                refreshChildren = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(refreshChildren);
        }

        /**
         * Returns false whenever caching is disabled, even if the file is present. The checks
         * above then clear the flag of every downloaded record.
         */
        private boolean cacheFileExists(CacheItem cacheItem, boolean cacheEnabled) {
            return cacheEnabled && activity.cacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRedraw = (Boolean) result;
            if (!isCancelled()) {
                if (needsRedraw.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
