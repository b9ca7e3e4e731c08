/*
 * Runs playlist loading, expansion and saving on the background worker thread of an IntentService,
 * driven by LOAD, EXPAND, SAVE and CANCEL action intents, and reports results through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can read the last status through the static getters without
 * binding to the service. The loaded or expanded playlist sits in a static field: EXPAND works on
 * whatever that field holds, so a successful LOAD or a setCurrentPlaylist call must come first,
 * and SAVE writes that same playlist to a file. CANCEL is handled in onStartCommand on the main
 * thread, which flags the loader and builder that the worker thread checks between steps.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio242801_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; getPrefix exposes it so receivers can build matching
     * filter strings.
     */
    private final static String PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio242801.PlaylistManager.";
    /**
     * Name of the preferences file; only the STATUS key is written to it.
     */
    private final static String PREFERENCES_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio242801.PlaylistManager";
    // Extras use a prefix without the "Audio242801." part.
    private final static String EXTRA_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.";

    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
     * and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    // ACTION constants.
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = PREFIX + "action.SAVE";

    // BROADCAST constants.
    private final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // EXTRA constants
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // STATUS constants
    private final static String STATUS = "STATUS";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio242801_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio242801_PlaylistManager() {
        super("Audio242801_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the file is stale, missing, fails to load or the loader is cancelled.
     * Every case sets a status except cancellation, which leaves LOADING for onHandleIntent to
     * detect.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Load the playlist from a file. Fail silently.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeNow - loader.timestamp;
                    // Staleness applies only when maxAgeMillis is positive. With the one-day limit
                    // of 86400000 and a file saved 90000000 ms ago, the age exceeds the limit, so
                    // the status is STALE and null is returned. A negative age (timestamp in the
                    // future) is also treated as stale.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent publishes it and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
     * file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a loader gives it the save routine. Storing it in the shared
        // field lets CANCEL reach it, while onDestroy leaves it alone because the status is
        // SAVING.
        loader = new com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent doneIntent = new Intent();
            doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            doneIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(doneIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so broadcastError can read it. commit writes synchronously, so
     * getStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(STATUS, newStatus.name());
        editor.commit();
    }

    /**
     * Callers set the status before calling this, so EXTRA_STATUS names the reason for the
     * failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service. It returns UNKNOWN when no status has been stored, and valueOf relies on values
     * written by setStatus through name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here too, since an expansion may end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isPending()) || (loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread, one intent at a time, in the order the intents arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Get the filename. The maximum age defaults to one day.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 × 60 × 60 × 1000, one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist from the file. Throw-away if cancelled.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Covers a CANCEL that arrived before or during the load, and also a builder cancelled
            // by an earlier EXPAND.
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result covers several cases: STALE, NOT_FOUND or ERROR_LOADING (also set when
            // a loader failed without throwing). EXTRA_STATUS tells receivers which one it was.
            if (playlist == null) {
                Intent loadErrorIntent = new Intent();
                loadErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
                loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(loadErrorIntent);
                return;
            }
            if (playlist != null) {
                // Tell everyone that the playlist has been loaded.
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is updated before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(playlistLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;

            // Expand the current playlist, if there is one.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so failure broadcasts can still name the playlist.
            String playlistId = playlist.id;

            // Expand the current playlist, using arrays with the full details on tracks.
            Playlist expandedPlaylist = null;
            // The resource ids come from the caller and default to 0 when missing.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. If saving is requested, savePlaylist then rejects
            // the null name with ERROR_SAVING after the expansion succeeds.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // A cancellation that is already pending skips the resource lookups and the build.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the current playlist's id and title and copies
                        // its other metadata below. Only the tracks come from the string arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.artist = playlist.artist;
                            expander.category = playlist.category;
                            expander.folder = playlist.folder;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
            }
            // Catches a cancel that onStartCommand or onDestroy made on the builder while it was
            // building.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before the static field is replaced
                // and the broadcast is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Tell everyone that the playlist has been expanded.
            if (expandedPlaylist != null) {
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the loaded playlist, so a later SAVE or EXPAND works on the expanded
                // version.
                currentPlaylist = expandedPlaylist;
                doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(doneIntent);
            }

            // Save the expanded playlist.
            if (saveAfterExpanding) {
                // Runs only after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or the error.
                savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here before the null checks in savePlaylist, so isSavingOrExpanding reports the
            // save as soon as the intent is picked up.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Already done in onStartCommand. Here as a reminder.
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly marks the loader cancelled; loadPlaylist and
                    // onHandleIntent check this after load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
