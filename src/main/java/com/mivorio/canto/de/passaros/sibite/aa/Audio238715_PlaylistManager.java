/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time and reporting outcomes through local broadcasts. Each step writes a PlaylistStatus both to
 * a volatile field and to private SharedPreferences, so the static readStatus helpers can check
 * progress from other components. The loaded or expanded playlist lives in a static field that
 * expand and save read, so a load or setCurrentPlaylist must come before them. A CANCEL intent is
 * acted on in onStartCommand on the main thread: it sets a flag and marks the running loader and
 * expander as cancelled.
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

public class Audio238715_PlaylistManager extends IntentService {
    /**
     * The preferences file shares this prefix, but extras use a different, shorter prefix, so
     * receivers must match each string exactly.
     */
    private final static String ACTION_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.";
    private final static String PREFS_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager";
    private final static String EXTRA_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.";
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Once a CANCEL intent sets this, it stays true for this service instance, so every later load
     * or expand it handles ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is static so the playlist outlives the service instance, which stops once its
     * intent queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio238715_PlaylistManager() {
        super("Audio238715_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. An intent built without this
     * extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        return new Intent(ACTION_LOAD, null, context, Audio238715_PlaylistManager.class)
        .putExtra(EXTRA_FILENAME, filename)
        .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error. Cancel leaves the status at
     * LOADING; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;

        Playlist playlist = null;

        try {
            // The clock is read before loading, so the time spent reading the file does not add to
            // the playlist's age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (playlistLoader.isCancelled()) {
                return null;
            }

            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // A negative age, meaning a timestamp in the future, also counts as stale. E.g. a max
            // of 86,400,000 ms against a playlist 25 hours old gives an age of 90,000,000, which
            // is STALE.
            final long age = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                // Playlist is too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before the loaded broadcast goes out from
            // asyncLoadPlaylistSuccess.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string is a constant name written by setStatus; valueOf throws
                // IllegalArgumentException for any other text.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist theCurrentPlaylist) {
        currentPlaylist = theCurrentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, reports ERROR_SAVING without touching
        // storage.
        if (playlist == null || filename == null || "".equals(filename))
            asyncSavePlaylistError(filename);
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistBroadcast = new Intent();
                playlistBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
                // The saved broadcast goes out only after save returns without an exception.
                broadcastManager.sendBroadcast(playlistBroadcast);
            } catch (IOException ex) {
                ex.printStackTrace();
                asyncSavePlaylistError(filename);
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status must be set before broadcastError, since the broadcast carries status.name().
     */
    private void asyncSavePlaylistError(final String filename) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void asyncExpandPlaylistError(final String playlistId) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ACTION_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets receivers tell error and cancel outcomes apart, as all of them
        // share ACTION_ERROR.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need no running
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through broadcastManager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Try and interrupt loader and expander if they are running
        // (unless saving)
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is interrupted regardless of status, unlike the loader above.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true while the worker is busy.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent overrides
                // it with 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist, then check whether loading was cancelled
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation can arrive from the main thread during the load. A cancelled loader
                // leaves the status at LOADING inside loadPlaylist, and it becomes
                // CANCELLED_LOADING here.
                if (cancelled
                        || playlistLoader != null && playlistLoader.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                    asyncLoadPlaylistSuccess(filename, playlist);
                else
                    asyncLoadPlaylistError(filename);

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist newPlaylist = null;
                // The static field is read once into a local, so the whole expansion works on one
                // playlist.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each id must name a string-array resource; a missing extra yields 0.
                    final int filesId = intent.getIntExtra(Audio238715_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(Audio238715_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(Audio238715_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(Audio238715_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false; the
                    // later save then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        cancelAsyncExpandPlaylist(playlist);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder copies the current playlist's metadata, and the tracks
                            // come from four parallel resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.options = playlist.options;
                                expander.folder = playlist.folder;
                                newPlaylist = expander.addTracks(
                                    resources.getStringArray(filesId),
                                    resources.getStringArray(titlesId),
                                    resources.getStringArray(descriptionsId),
                                    resources.getStringArray(trackTypesId)).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority even when a new playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                        cancelAsyncExpandPlaylist(playlist);
                    else if (newPlaylist != null)
                        asyncExpandPlaylistSuccess(newPlaylist, saveAfterExpanding, filename);
                    else
                        asyncExpandPlaylistError(playlistId);
                }
                else
                    asyncExpandPlaylistError(playlistId);

                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save uses the static playlist, so a null current playlist ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // The cancel work was already done in onStartCommand; nothing remains to do on the
            // worker thread.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    private void asyncLoadPlaylistSuccess(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent playlistBroadcast = new Intent();
            playlistBroadcast.setAction(ACTION_PLAYLIST_LOADED);
            playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The static field is updated before the broadcast, so receivers calling
            // getCurrentPlaylist get the new playlist.
            Audio238715_PlaylistManager.currentPlaylist = playlist;

            playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(playlistBroadcast);
        }
    }

    private void asyncLoadPlaylistError(final String filename) {
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void asyncExpandPlaylistSuccess(final Playlist playlist, final boolean saveAfterExpanding, final String filename) {
        // With save-after-expanding, the status then moves on to SAVING and SAVED or ERROR_SAVING,
        // so EXPANDED does not persist.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);

        if (playlist != null) {
            final Intent playlistBroadcast = new Intent();
            playlistBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

            Audio238715_PlaylistManager.currentPlaylist = playlist;

            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(playlistBroadcast);
        }
        if (saveAfterExpanding)
            savePlaylist(playlist, filename);
    }

    private void cancelAsyncExpandPlaylist(final Playlist playlist) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a task
        // that is already running. The CANCEL intent is still passed to super and queued.
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Try and interrupt loader and expander
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stop service
                stopSelf();
            }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * onHandleIntent dispatches on these actions; any other action is ignored.
     */
    private static final String
    ACTION_LOAD            = ACTION_PREFIX + "action.LOAD",
    ACTION_EXPAND          = ACTION_PREFIX + "action.EXPAND",
    ACTION_SAVE            = ACTION_PREFIX + "action.SAVE",
    ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every result broadcast carries CATEGORY_DEFAULT, so receiver filters must include that
     * category.
     */
    private static final String
    ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
    ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    ACTION_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
    ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
    ACTION_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    private static final String
    EXTRA_FILENAME                 = EXTRA_PREFIX + "extra.FILENAME",
    EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
    EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "extra.PLAYLIST_ID",
    EXTRA_STATUS                   = EXTRA_PREFIX + "extra.STATUS",
    EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
    EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
}
