/*
 * A background IntentService that loads, expands and saves one playlist, handling one intent at a
 * time on its worker thread and reporting each outcome through local broadcasts. Load reads a
 * named file, checks its age and, on success, stores the result in a static field shared with the
 * package and notifies AudioService. Expand rebuilds that stored playlist with extra tracks from
 * string-array resources and can then save it, while save writes the stored playlist to a file.
 * Each step records its status both in a volatile field and in private shared preferences, which
 * the static readStatus helpers read. Cancel is acted on in onStartCommand on the main thread,
 * which sets a flag and cancels the active loader or builder while the worker thread may still be
 * busy with an earlier intent.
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

public class Audio238756_PlaylistManager extends IntentService {
    // Action keys
    private final static String ACTIONS = "com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager.";
    private final static String ACTION_LOAD = ACTIONS + "action.LOAD";
    private final static String ACTION_EXPAND = ACTIONS + "action.EXPAND";
    private final static String ACTION_SAVE = ACTIONS + "action.SAVE";
    private final static String ACTION_CANCEL = ACTIONS + "action.CANCEL";

    // Broadcast keys
    static final String BROADCAST_PLAYLIST_LOADED = ACTIONS + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTIONS + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTIONS + "broadcast.ERROR";

    // Extra keys
    private final static String EXTRAS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRAS + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRAS + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRAS + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRAS + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRAS + "extra.PLAYLIST_ID";

    // Shared preferences holding the last status
    private final static String PREFS_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio238756.PlaylistManager";

    /**
     * The default age limit for a load when no max-age extra is given: 24 * 60 * 60 * 1000.
     */
    private final static long MILLISECONDS_IN_ONE_DAY = 86400000L;

    /**
     * The loader and builder are volatile because onStartCommand and onDestroy read them on the
     * main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Only onStartCommand sets this and nothing resets it, so once it is set, every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio238756_PlaylistManager() {
        super("Audio238756_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent passes 0 here, and loadPlaylist treats any value <= 0 as no age
            // limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_ONE_DAY);
            // An empty name is still put on the error broadcast, because broadcastError skips only
            // null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The local shadows the static field, which changes only on the success path below.
            final Playlist currentPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins even when a playlist was read. A builder left cancelled by an
            // earlier expand also counts here.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (currentPlaylist != null) {
                // Broadcast success (playlist loaded). Send currently loaded playlist ID
                if (currentPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before AudioService is notified, so
                    // getCurrentPlaylist already returns the new playlist during that call.
                    Audio238756_PlaylistManager.currentPlaylist = currentPlaylist;
                    AudioService.onPlaylistLoaded(currentPlaylist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Broadcast failure (playlist not loaded)
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand currently loaded playlist with files, titles, and category info from string resources.
            final Playlist currentPlaylist = Audio238756_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else {
                final String playlistId = currentPlaylist.id;
                // The resource IDs default to 0, which is never a valid resource, so
                // getStringArray would throw Resources.NotFoundException; this method does not
                // catch it, so all four extras must be given.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, because "".equals(null) is false.
                // savePlaylist then ends with ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist finalPlaylist;
                // The flag is checked before building, and the builder's own cancel state is
                // checked after the build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist == null) {
                    finalPlaylist = null;
                }
                else {
                    final Resources resources = getResources();
                    if (resources == null) {
                        finalPlaylist = null;
                    }
                    else {
                        // The builder is stored in the field before the build so that
                        // onStartCommand or onDestroy can cancel it while tracks are added. Path,
                        // category, icon, extra and folder are copied from the current playlist.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander == null) {
                            finalPlaylist = null;
                        }
                        else {
                            final String[] addFiles = resources.getStringArray(filesResId);
                            final String[] addTitles = resources.getStringArray(titlesResId);
                            final String[] addDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] addTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.path = currentPlaylist.path;
                            expander.category = currentPlaylist.category;
                            expander.iconUrl = currentPlaylist.iconUrl;
                            expander.extra = currentPlaylist.extra;
                            expander.folder = currentPlaylist.folder;
                            finalPlaylist = expander
                                        .addTracks(addFiles, addTitles, addDescriptions, addTrackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that came during the build overrides any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (finalPlaylist != null) {
                    // AudioService is notified before the static field is replaced, so during that
                    // call getCurrentPlaylist still returns the unexpanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(finalPlaylist);

                    // Broadcast success (playlist expanded). Send currently loaded playlist ID
                    if (finalPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio238756_PlaylistManager.currentPlaylist = finalPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the expanded broadcast, moving the status through SAVING
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(finalPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when they
            // are not.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio238756_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    public static String getActionPrefix() {
        return ACTIONS;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio238756_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works from any context without a running service. It
        // shows the last status written, which stays LOADING or EXPANDING if the process stops in
        // the middle of the work.
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // name.
        return (sharedPreferences != null && sharedPreferences.contains("STATUS"))
                    ? Enum.valueOf(PlaylistStatus.class, sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                    : defaultStatus;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError reads it. commit writes synchronously,
        // so readStatus sees the new value as soon as this returns.
        status = newStatus;
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra always comes from the current status field. Filename and playlist ID
        // are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancel takes effect at once
        // instead of waiting behind queued work. super still queues the cancel intent, and
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // -- Private methods
    //

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Load and build playlist
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Age is measured from the start of the load. For example, with a max age of
                // 86400000 and a file timestamp two hours old, age is 7200000 and the file is
                // accepted; a timestamp in the future gives a negative age, which is rejected as
                // STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Build playlist
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // Reject loaded file - too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field with a loader wrapping the playlist, which is why onDestroy
        // leaves the loader alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast success
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
