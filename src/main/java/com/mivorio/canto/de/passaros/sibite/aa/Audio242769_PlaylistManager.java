/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, reporting each phase as a PlaylistStatus and each outcome as a local broadcast. The
 * static currentPlaylist is shared between requests: a LOAD fills it, an EXPAND reads it, builds a
 * larger playlist from four string-array resources and replaces it, and a SAVE writes it out.
 * EXPAND and SAVE therefore need an earlier load or setCurrentPlaylist call. Status is kept both
 * in a field, used for broadcasts, and in shared preferences, read by the static helpers. CANCEL
 * is caught in onStartCommand so that it can reach a task that is already running.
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

public class Audio242769_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio242769.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a prefix different from ACTION_PREFIX, so callers must use these constants
     * and not build keys from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file shared by setStatus and readStatus; in this class it holds only the STATUS
     * key.
     */
    private static final String PREFS_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio242769.PlaylistManager";

    // one day
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * storeTask holds the loader for both loads and saves. onStartCommand and onDestroy reach it
     * and expanderTask from the main thread while the worker uses them, which is why they are
     * volatile.
     */
    private volatile Playlist.PlaylistLoader storeTask; // task objects needed to
    private volatile Playlist.PlaylistBuilder expanderTask; // stop tasks when service destroyed
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives any one service instance; AudioService is handed each new
     * playlist separately.
     */
    private static Playlist currentPlaylist = null;

    public Audio242769_PlaylistManager() {
        super("Audio242769_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an
     * error. A cancel leaves the status as the caller set it; an error flag sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storeTask = new Playlist.PlaylistLoader();
        if (storeTask != null) {
            try {
                // The time is taken before the read starts, so the age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                storeTask.load(this, filename);
                if (!storeTask.isCancelled() && !storeTask.hasFailed()) {
                    long ageMillis = now - storeTask.timestamp;
                    // A max age of zero or less turns the freshness check off. Example: max age
                    // 86400000 with a timestamp two hours old gives an age of 7200000, which is
                    // FRESH. A timestamp in the future gives a negative age, which is STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = storeTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storeTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }// loadPlaylist()

    private void savePlaylist(Playlist playlist, String filename) {
        // A null path reaches broadcastError, which then leaves out the filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing storeTask with a loader that wraps the playlist makes cancel and onDestroy act
        // on this save.
        storeTask = new Playlist.PlaylistLoader(playlist);
        if (storeTask == null) return;
        try {
            storeTask.save(this, filename);
            // SAVED is set only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);

            // Notify interested clients that playlist has been saved
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }// savePlaylist()

    /**
     * The field feeds broadcastError and the NOT_LOADED broadcast in this process. The preferences
     * copy serves readStatus callers. commit writes synchronously, so the value is stored before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save status in shared prefs
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String path, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was last set, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (path != null) broadcast.putExtra(EXTRA_FILENAME, path);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // With no stored key the result is UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    static Intent createLoadIntent(Context ctx, String path) {
        Intent intent = new Intent(ACTION_LOAD,
                null // data uri
                , ctx, Audio242769_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        // Zero turns off the age check in loadPlaylist. An intent without this extra gets the
        // one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Super class Lifecycle handlers

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before onHandleIntent sends anything; the lifecycle runs onCreate
        // first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, while onHandleIntent handles
        // intents one at a time in a queue. Handling CANCEL here can interrupt work in progress.
        // The intent is still passed to super, so CANCEL later reaches onHandleIntent, where it
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storeTask != null) storeTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expanderTask != null) expanderTask.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load or an expand is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // stop a running load or save, unless the current status is SAVING
            if (storeTask != null && (storeTask.isPending() || storeTask.isRunning())) {
                storeTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expanderTask != null && (expanderTask.isRunning() || expanderTask.isPending())) {
            expanderTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation so that isLoadingOrExpanding reports it during
            // the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newpl = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins even when a playlist was read: currentPlaylist is not replaced and
            // an error broadcast is sent.
            if (cancelled || (this.storeTask != null && storeTask.isCancelled()) ||
                    (this.expanderTask != null && expanderTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newpl != null) {
                // Notify interested clients that playlist has been re-read
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newpl;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
                broadcaster.sendBroadcast(broadcast);
            } else {
                // Notify interested clients that playlist has not been re-read
                Intent broadcast = new Intent();
                // By this point the status is STALE, NOT_FOUND or ERROR_LOADING, as set inside
                // loadPlaylist.
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is loaded or the
            // path is empty.
            setStatus(PlaylistStatus.SAVING);
            String path = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, path);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldpl = currentPlaylist;
            int fileListId = 0, titleListId = 0, descListId = 0, typeListId = 0;
            boolean saveAfterExpanding = false;
            Playlist newpl = null;
            String plid = null;
            String path = null;

            // Expanding needs a current playlist to copy settings from.
            if (oldpl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            plid = oldpl.id;

            // All four ids must name string-array resources; the default 0 is not a valid resource
            // id.
            fileListId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descListId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            typeListId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            path = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expanding needs both a non-empty filename and the extra set to true.
            saveAfterExpanding = !"".equals(path) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldpl.id);
                return;
            } else if (oldpl != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder reuses the old playlist's id, title, source path, sort order,
                    // filter, options and folder, so only the track list changes.
                    expanderTask = new Playlist.PlaylistBuilder(oldpl.id, oldpl.title);
                    if (expanderTask != null) {
                        String[] files        = res.getStringArray(fileListId);
                        String[] titles       = res.getStringArray(titleListId);
                        String[] descriptions = res.getStringArray(descListId);
                        String[] tracktypes   = res.getStringArray(typeListId);
                        Playlist.PlaylistBuilder builder = expanderTask;
                        builder.sourcePath = oldpl.sourcePath;
                        builder.sortOrder = oldpl.sortOrder;
                        builder.defaultEnabledFilter = oldpl.defaultEnabledFilter;
                        builder.options = oldpl.options;
                        builder.folder = oldpl.folder;
                        // Generate expanded playlist
                        newpl = builder
                                .addTracks(files, titles, descriptions, tracktypes)
                                .build();
                    }
                }
            }
            // A cancel during the build throws away the new playlist, and currentPlaylist keeps
            // the old one.
            if (expanderTask != null && expanderTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plid);
                return;
            }
            if (newpl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is handed the new playlist before currentPlaylist is swapped below.
                AudioService.onPlaylistExpanded(newpl);


                if (newpl != null) {
                    // Notify interested clients that new playlist has been generated
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newpl;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                // The save runs after the EXPANDED broadcast. A save failure sets ERROR_SAVING and
                // sends its own error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(newpl, path);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plid);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }// onHandleIntent()
}
