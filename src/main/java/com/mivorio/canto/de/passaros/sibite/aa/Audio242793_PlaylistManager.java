/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is also written to shared
 * preferences, so readStatus and the is... helpers can poll it without a service instance. A load
 * accepts a saved playlist only within the maximum age, hands it to AudioService and keeps it in
 * the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * resource string arrays and may then save it; a save writes currentPlaylist. A cancel intent is
 * caught in onStartCommand, which flags the running loader or builder before the queue reaches it.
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

public class Audio242793_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio242793.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * EXTRA_PREFIX lacks the "Audio242793." segment that ACTION_PREFIX has, so extra keys must be
     * built from these constants rather than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * The preferences file name is ACTION_PREFIX with its trailing dot removed.
     */
    private static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; the same holds for cancelled, store and expander.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; expand and save both read it and report an
     * error while it is null.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Max age 0 makes loadPlaylist accept a saved playlist of any age, so a load started from this
     * intent never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio242793_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the saved playlist is stale, missing, unreadable, cancelled or failed. On
     * cancel no new status is set here; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long millisecs = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long timestampMillisecs = store.timestamp;
                    long ageMillisecs = millisecs - timestampMillisecs;
                    // A max age of 0 or less skips the check. Otherwise, with the one-day default,
                    // a playlist saved 1,000 ms ago has age 1,000 and loads as FRESH. One saved
                    // two days ago, or stamped in the future (negative age), becomes STALE and
                    // gives null.
                    if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returning inside the try means the setStatus below runs only after a caught
                // exception: NOT_FOUND for a missing file, ERROR_LOADING for other I/O errors.
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, which
     * carries the filename only when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a loader stored in the field lets onStartCommand reach it;
        // onDestroy leaves it alone while status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failure status first;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN until a status has been stored; otherwise it maps the stored name back to
     * the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // Public accessor for ACTION_PREFIX
    public static String getActionPrefix() { return ACTION_PREFIX; }
    // Accessors for currentPlaylist
    static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    /**
     * These checks read the persisted status, not a service field, so they work from any context
     * while no request is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {return readStatus(ctx) == PlaylistStatus.EXPANDING;}
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio242793_PlaylistManager() {
        super("Audio242793_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a pending or running loader is marked CANCELLED; a pending
        // or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once and leaves the status unchanged.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is validated, so pollers see activity at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after the load and wins even when a playlist came back,
            // although loadPlaylist has already passed that playlist to AudioService.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Loading was cancelled by the user or the stop/destroy of the service
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist without cancellation gets the not-loaded broadcast and leaves
            // currentPlaylist unchanged.
            if (playlist == null) {
                Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status explains the missing playlist: STALE, NOT_FOUND or ERROR_LOADING.
                messageIntent.putExtra(EXTRA_STATUS, status.name());
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(messageIntent);
                return;
            }

            if (playlist != null) {
                Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Making the loaded playlist current lets a later expand or save act on it.
                currentPlaylist = playlist;
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(messageIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist working = currentPlaylist;
            String playlistID = null;
            Playlist expanded = null;

            if (working != null) {
                playlistID = working.id;
                // Each resource ID defaults to 0 when absent, and all four are passed to
                // getStringArray, so the caller must supply every one.
                int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null filename gets past this test, and
                // savePlaylist then ends with ERROR_SAVING. Example: extra true with filename ""
                // gives no save; extra true with no filename gives an attempted save and an error
                // broadcast.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before building starts skips the resource reads.
                if (cancelled) {
                    // Expanding was cancelled by the user or the stop/destroy of the service
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, working.id);
                    return;
                } else if (working != null) {
                    // Build the expanded playlist from the resource arrays
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is kept in a field so a cancel can stop it mid-build; the
                        // working playlist's ID, title and metadata carry over to the result.
                        expander = new Playlist.PlaylistBuilder(working.id, working.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descriptions = res.getStringArray(descriptionsRes);
                            String[] trackTypes = res.getStringArray(trackTypesRes);
                            expander.description = working.description;
                            expander.artwork = working.artwork;
                            expander.author = working.author;
                            expander.copyright = working.copyright;
                            expander.folder = working.folder;
                            expanded = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING even
                // if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    // Expanding was cancelled by the user or the stop/destroy of the service
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (expanded != null) {
                    // The order is EXPANDED, the AudioService callback, then the broadcast; an
                    // optional save then moves the status on to SAVING and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later ACTION_SAVE writes the expanded
                        // playlist.
                        currentPlaylist = expanded;
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(messageIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                // With no current playlist the error broadcast has neither playlist ID nor
                // filename.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before savePlaylist validates, which then overwrites it with
            // ERROR_SAVING for a null playlist or bad filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Opportunity to intercept the intent before calling the IntentService method
        // Handle our terminate action
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so the flags reach a load
            // or expand already running on the worker; the cancel intent itself is still queued
            // and does nothing in onHandleIntent.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
