/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a status name to shared
 * preferences, so other components can poll it through readStatus and the is* helpers. A load
 * accepts a saved playlist only if its timestamp is within a maximum age. An expand rebuilds the
 * static currentPlaylist with tracks from four string-array resources and can then save the
 * result. Cancel intents are caught in onStartCommand on the main thread and set flags that the
 * worker checks between steps.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistBuilder;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling {@link Playlist} tasks in a background thread.
 */
public class Audio242799_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the action and broadcast names; the extra keys below are written out in
     * full with a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Assigned in onCreate, so it is ready before any intent reaches onHandleIntent; broadcasts
     * sent through it stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes status and the cancel flag, while onStartCommand
     * and onDestroy use them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance; it is replaced whenever
     * buildPlaylistLoadedIntent runs or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader or builder the worker created last, so a cancel on the main thread
     * reaches the running task.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;

    public Audio242799_PlaylistManager() {
        super("Audio242799_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work; the cancel intent is still queued
        // by super and later ignored in onHandleIntent.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, so a save in progress is left
        // to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit is 86,400,000 ms; a value of 0 or less, as
                // createLoadIntent sends, turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24 /*one day*/);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Results are broadcast only if no cancel reached the service flag, the loader
                    // or the builder; otherwise the load ends as CANCELLED_LOADING whatever
                    // loadPlaylist returned.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                            ((builder == null) || !builder.isCancelled())) {
                        if (playlist != null) {
                            // Building this intent also makes the loaded playlist the new
                            // currentPlaylist.
                            final Intent loadedIntent = buildPlaylistLoadedIntent(BROADCAST_PLAYLIST_LOADED, playlist, filename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason set in loadPlaylist: NOT_FOUND, STALE
                            // or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader; because the filename may
                    // be null, the error broadcast may carry no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so the whole expand works on one
                // playlist even if setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    // All four IDs must be supplied: a missing extra gives 0, which is not a valid
                    // resource ID, so getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (null != res) {
                                // The new builder keeps the playlist's id and title and copies its
                                // other metadata; tracks come from the four parallel resource
                                // arrays.
                                builder = new PlaylistBuilder(playlist.id, playlist.title);
                                if (builder != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    builder.description = playlist.description;
                                    builder.category = playlist.category;
                                    builder.artwork = playlist.artwork;
                                    builder.settings = playlist.settings;
                                    builder.folder = playlist.folder;
                                    expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A cancel that arrived before building started ends the expand here,
                        // without creating a builder.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // A cancel that arrives while the builder runs is caught here through
                    // builder.isCancelled.
                    if ((builder == null) || !builder.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the new playlist before receivers do; the
                            // broadcast intent sets currentPlaylist before it is sent, so
                            // receivers already see the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // The filename argument is null, so the expanded broadcast carries
                                // only the playlist id.
                                final Intent expandedIntent = buildPlaylistLoadedIntent(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (savePlaylist) {
                                // The save comes after the broadcast, so status moves from
                                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Success returns early after the saved broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING. The loader field is replaced by a save
     * loader, so a cancel in onStartCommand can reach it, while onDestroy leaves it alone during
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The playlist must not be null, since its id is read; as a side effect it becomes the static
     * currentPlaylist.
     */
    private Intent buildPlaylistLoadedIntent(String action, Playlist playlist, String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(action);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        if (filename != null) {
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        return loadedIntent;
    }

    /**
     * The caller must set status first, because the broadcast carries the status at the moment of
     * sending; filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio242799_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null after a cancel, failure, stale timestamp, missing file or IOException, with
     * status set to match; after a cancel that did not fail, status stays LOADING, and
     * onHandleIntent then turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new PlaylistLoader();
        if (null == loader) {
            return loadedPlaylist;
        }
        try {
            // Taking the time before loading keeps the time spent reading out of the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            }
            long ageMillisecs = now - loader.timestamp;
            // Example: with a limit of 86,400,000 and a timestamp 3,600,000 ms before now, the age
            // is 3,600,000, so the playlist is FRESH; a timestamp later than now gives a negative
            // age, which counts as stale unless the limit is 0 or less.
            if ((maxAgeMillisecs <= 0) || ((ageMillisecs >=0) && (ageMillisecs <= maxAgeMillisecs))) {
                loadedPlaylist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh playlists; stale ones never reach it.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (FileNotFoundException notFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * The status is written with commit, which finishes the write before returning, so a
     * readStatus in another component sees the new value at once; the wait falls on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored name is turned back
     * into a PlaylistStatus through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The playlist set here is the one used by the next expand or save.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
