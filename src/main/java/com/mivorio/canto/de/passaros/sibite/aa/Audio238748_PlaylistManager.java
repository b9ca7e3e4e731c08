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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each step
 * writes its status to shared preferences so other components can read it through getStatus, and
 * results go out as local broadcasts.
 */
public class Audio238748_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio238748.PlaylistManager.";
    protected static final String EXTRA_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.";

    // Parameters for Intent handlers
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Parameters for Intent broadcasts
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Playlist operations
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Intent broadcasts
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by every load and save. The main thread may set its state to CANCELLED while the
     * worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Nothing in this class resets the flag. Once a cancel arrives, every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance. Load and expand replace it on success, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    private static final String SHARED_PREFS_FILE = "com.mivorio.canto.de.passaros.sibite.aa.Audio238748.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";


    public Audio238748_PlaylistManager() {
        super("Audio238748_PlaylistManager");
    }

    /**
     * Returns an Intent to load a particular {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist}
     * @param context the context to use to create this Intent
     * @param playlistFileName the filename of the {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist} to load
     * @return the newly-created Intent
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     * @see #ACTION_CANCEL
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio238748_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
        // onHandleIntent falls back to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);

        return loadIntent;
    }

    /**
     * Loads an existing {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist} object.
     * @param playlistFileName the filename of the playlist to load
     * @param maxAgeMilliseconds the maximum age (in milliseconds) for the playlist to be loaded;
     *                           age is calculated since the playlist file was last modified
     * @return the {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist}, or {@code null} if
     *         the playlist could not be loaded or is older than the maximum age
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the start of the request.
                final long currentTimeMilliseconds = System.currentTimeMillis();

                loader.load(this, playlistFileName);

                // A cancelled open returns null and leaves the status at whatever the caller
                // set, normally LOADING; a failed open sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: a file modified 3,600,000 ms ago passes a one-day limit of
                    // 86,400,000. A negative age, from a timestamp in the future, counts as stale
                    // unless the limit is 0 or less.
                    final long ageMilliseconds = currentTimeMilliseconds - loader.timestamp;

                    // Check if the playlist file is newer than the allowed maximum age
                    if ((maxAgeMilliseconds <= 0) ||
                        (ageMilliseconds >= 0  &&  ageMilliseconds <= maxAgeMilliseconds)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass. A missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the most recent {@link com.mivorio.canto.de.passaros.sibite.aa.PlaylistStatus} for
     * the audio playlist.
     * @return the current {@link com.mivorio.canto.de.passaros.sibite.aa.PlaylistStatus}
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Static, so it reads the preferences file that setStatus writes rather than the instance
        // field. UNKNOWN is returned until some status has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve the status from application preferences, if it exists
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string no longer matches a
            // PlaylistStatus constant name.
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Sets the reference to the most recently loaded {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist}.
     * @param playlist {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist} last loaded
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist} blocking any other actions.
     * @param playlist {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist} to be saved
     * @param playlistFileName name of the file to store the {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist}
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        // Save the playlist synchronously
        if (playlist != null  &&  playlistFileName != null  &&  !"".equals(playlistFileName)) {
            // SAVING is set first so onDestroy leaves the loader running while the file is
            // written.
            setStatus(PlaylistStatus.SAVING);
            // The save shares the loader field, so a cancel from onStartCommand still reaches it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistFileName);

                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        } else {
            // A null playlist or a null or empty filename ends as ERROR_SAVING. broadcastError
            // then leaves out a null filename.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Sets the current {@link com.mivorio.canto.de.passaros.sibite.aa.PlaylistStatus}
     * @param status the new status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated before the preferences write so broadcastError, which reads the
        // field, sends the new status.
        this.status = status;

        // Save the status to application preferences
        final SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                // commit writes synchronously. A getStatus call after setStatus returns sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error to registered <code>BroadcastReceiver</code>s
     * @param playlistFileName the playlist filename used in the operation about to be broadcast
     * @param playlistEntryId optional ID of the {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist}
     */
    private void broadcastError(final String playlistFileName, final String playlistEntryId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status most recently set, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistEntryId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistEntryId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the most recently loaded {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist}.
     * @return the current {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the current status of expanding a {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist}.
     * @param contextWrapper the context to be used
     * @return {@code true} if the {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist} is
     *         currently being expanded, {@code false} otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not the {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist} is
     * currently being loaded or expanded.
     * @param contextWrapper the context to be used
     * @return {@code true} if the playlist is being loaded or expanded, {@code false} otherwise
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the current status of saving a {@link com.mivorio.canto.de.passaros.sibite.aa.Playlist}.
     * @param contextWrapper the context to be used
     * @return {@code true} if the playlist is being saved or expanded, {@code false} otherwise
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any currently running PlaylistLoader or PlaylistBuilder
        // (save will not be cancelled)
        if (status != PlaylistStatus.SAVING && loader != null  &&  (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null  &&  (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Requests are handled one after another on a single worker thread, so load, expand
            // and save never overlap. Cancel is acted on in onStartCommand because here it would
            // wait behind the queue.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A missing max-age extra falls back to 86,400,000 ms (24 × 60 × 60 × 1000).
                // createLoadIntent always passes 0, which disables the age check.
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                        86400000L);
                Playlist playlist = null;

                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    // A cancel may arrive while this runs, so all three flags are checked
                    // afterwards, before any result is broadcast.
                    playlist = loadPlaylist(playlistFileName, maxAgeMilliseconds);

                    // Check to see if the loading was cancelled
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancel the request
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist. It changes only on a successful load.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        final Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Send a BROADCAST_ERROR if any error occurs

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist;

                // Expansion starts from the last loaded or expanded playlist. Without one it ends
                // as ERROR_EXPANDING, and no playlist ID is broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Obtain playlist arrays passed to Intent as resources
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Check to see if an immediate cancellation request was made
                    if (cancelled) {
                        // Cancel the request
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Retrieve the arrays from Resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            String[] playlistFiles;
                            String[] playlistTitles;
                            String[] playlistDescriptions;
                            String[] playlistTrackTypes;

                            expandedPlaylist = null;
                            // The builder keeps the source ID and title. Folder, path, created and
                            // sortOrder are copied just below.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                playlistFiles = resources.getStringArray(filesResId);
                                playlistTitles = resources.getStringArray(titlesResId);
                                playlistDescriptions = resources.getStringArray(descriptionsResId);
                                playlistTrackTypes = resources.getStringArray(trackTypesResId);

                                // Configure the builder
                                expander.folder = playlist.folder;
                                expander.path = playlist.path;
                                expander.created = playlist.created;
                                expander.sortOrder = playlist.sortOrder;
                                expandedPlaylist = expander.addTracks(playlistFiles, playlistTitles,
                                        playlistDescriptions, playlistTrackTypes)
                                        .build();
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Check to see if a cancellation request was made
                    if (expander != null && expander.isCancelled()) {
                        // Cancel the request
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and any later expand or
                            // save use the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(intentBroadcast);
                        }

                        // If requested, save the expanded playlist to the given filename
                        if (saveAfterExpanding) {
                            // Runs in this same request. The status moves from EXPANDED to SAVING,
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist and allow any other actions
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. With none loaded, this ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, so a cancel reaches work
        // already running on the worker thread.
        if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
            // Flag the cancellation and stop any running loader or builder
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels a running loader or
            // builder.
            stopSelf();
        }

        // Every intent, cancel included, is still queued for onHandleIntent, which does nothing
        // for cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
