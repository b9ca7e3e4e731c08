/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying a status name. Every step records a
 * PlaylistStatus both in a volatile field and, via a synchronous commit, in private shared
 * preferences, so the static getStatus/isLoading/isExpanding/isSaving helpers can read it through
 * any ContextWrapper without an instance. A successful load or expansion replaces the static
 * current playlist, which later EXPAND and SAVE requests work on. Cancellation is taken in
 * onStartCommand, on the main thread, so it can flag the loader or builder while onHandleIntent is
 * still busy with an earlier request.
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

public class Audio242797_PlaylistManager extends IntentService
{
    // Accessible from other parts of the codebase
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.";
        public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Preferences file holding the last status under the key "STATUS"; only setStatus writes it
     * and only getStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager";

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast below
     * has a broadcaster.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onHandleIntent and savePlaylist assign these on the worker thread while
     * onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the last status; the NOT_LOADED and error broadcasts send its name, so a
     * status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        /**
         * Puts a max age of 0, which turns off the freshness check in loadPlaylist, so a file of
         * any age loads; a LOAD intent without this extra gets the one-day default instead.
         */
        static Intent createLoadIntent(Context context, String filename) {
            Intent intent = new Intent(ACTION_LOAD,
                    null, context, Audio242797_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return intent;
        }

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Only onStartCommand sets this, and nothing here sets it back, so later LOAD and EXPAND
     * requests on the same instance also report cancellation.
     */
    private volatile boolean cancelled = false;

    // Extra keys use a different prefix than the actions and broadcasts
    private static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or below disables the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.canto.de.passaros.sibite.aa.Audio242797.PlaylistManager.broadcast.ERROR";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long)1000 * (long)60 * (long)60 * (long)24;    // 1 day

    public Audio242797_PlaylistManager() {
        super("Audio242797_PlaylistManager");
    }

    /**
     * commit writes synchronously, so a getStatus call made straight after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if ((null != prefs) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ( (status == PlaylistStatus.LOADING) ||
                 (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ( (status == PlaylistStatus.SAVING) ||
                 (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * onHandleIntent also assigns currentPlaylist directly after a successful load or expansion,
     * so this returns whichever happened last.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is left alone so the file write can finish; the expander is
        // cancelled in any state if it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            // Cancel the playlist store, unless it is SAVING
            if ((null != playlistStore) &&
                (playlistStore.isPending() || playlistStore.isRunning()) ) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( (null != playlistExpander) &&
             (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null when nothing usable was read, leaving STALE, NOT_FOUND or ERROR_LOADING as the
     * status. On a cancelled store it returns null without setting a status; a failed store sets
     * ERROR_LOADING. The clock is read before load, so time spent reading does not count toward
     * the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (null == playlistStore) return null;

        try {
            long currentTimeMillis = System.currentTimeMillis();

            // Throws FileNotFoundException for a missing file, caught before the broader
            // IOException so NOT_FOUND and ERROR_LOADING stay apart.
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // No valid playlist loaded, return
                return null;
            }

            // Example: a timestamp 90,000,000 ms before the clock read with the 86,400,000 ms
            // default gives STALE; a timestamp later than the clock read gives a negative age and
            // is STALE too.
            long ageMillis = (currentTimeMillis - playlistStore.timestamp);
            if ((maxAgeMillis > 0) &&
                (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                // playlist is not "fresh", return stale status
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Conversion and the AudioService callback happen only for a fresh, non-cancelled
            // read.
            playlist = playlistStore.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // Differentiate a missing file from other loading failures
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A null or empty filename skips loading and gives ERROR_LOADING; the error
                // broadcast then carries the filename only when it is non-null.
                if ((null != filename) && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel flags, including one set after loadPlaylist
                    // succeeded, turns the result into CANCELLED_LOADING; currentPlaylist then
                    // stays unchanged, although AudioService was already told of the load.
                    if ( !cancelled &&
                         (null == playlistStore || !playlistStore.isCancelled()) &&
                         (null == playlistExpander || !playlistExpander.isCancelled()) ) {

                        if (playlist != null) {
                            if (null != playlist) {
                                Intent loadedBroadcastIntent = new Intent();
                                loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist changes only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;

                                loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(loadedBroadcastIntent);
                            }
                        } else {
                            // Not loaded
                            Intent notLoadedBroadcastIntent = new Intent();
                            notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status here is the reason left by loadPlaylist for returning
                            // null, such as STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(notLoadedBroadcastIntent);
                        }
                    } else {
                        // Load was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {
                    // Load failed because filename is unspecified or blank
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Playlist basePlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current playlist; with none loaded it ends in
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                basePlaylist = currentPlaylist;

                if (null != basePlaylist) {
                    Playlist expandedPlaylist = null;

                    String basePlaylistId = basePlaylist.id;

                    // An absent extra reads as 0, so a caller must supply all four string-array
                    // resource ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving even if the flag is set; a null filename
                    // does not, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(expandedFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops the expansion without building anything.
                    if (cancelled) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (null != basePlaylist) {
                        Resources r = getResources();
                        if (null != r) {
                            // The builder takes the base playlist's id and title, so the expanded
                            // playlist is broadcast under the same id as the base.
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (null != playlistExpander) {
                                String filenames[] = r.getStringArray(filesResId);
                                String titles[] = r.getStringArray(titlesResId);
                                String descriptions[] = r.getStringArray(descriptionsResId);
                                String trackTypes[] = r.getStringArray(trackTypesResId);

                                playlistExpander.author = basePlaylist.author;

                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.link = basePlaylist.link;

                                playlistExpander.folder = basePlaylist.folder;
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Builder cancellation wins even when build returned a playlist, so a
                    // cancelled result is never published.
                    if ( (null != playlistExpander) && playlistExpander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, basePlaylistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the expansion before currentPlaylist is replaced
                        // and the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {
                            Intent expandedBroadcastIntent = new Intent();
                            expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(expandedBroadcastIntent);
                        }

                        // Runs synchronously on this worker thread, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, and a second broadcast follows the
                        // EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        // expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // expansion failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with no current playlist or a blank
                // filename the result is ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before super queues it,
        // so a cancel reaches the request in progress instead of waiting behind it in the queue.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel whatever is in progress and stop the service
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // super still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * finalStatus starts as SAVED and becomes ERROR_SAVING on a null playlist, a null or empty
     * filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist to the given file.
        PlaylistStatus statusIfSuccess = PlaylistStatus.SAVED;
        PlaylistStatus statusIfFail = PlaylistStatus.ERROR_SAVING;
        PlaylistStatus finalStatus = statusIfSuccess;
        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename) ) ) {
            finalStatus = statusIfFail;
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces playlistStore with a loader wrapping the playlist, which is the loader
            // onDestroy spares while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null == playlistStore) {
                return;
            } else {
                try {
                    playlistStore.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    finalStatus = statusIfFail;
                }
            }
        }

        // Status is set before broadcasting so broadcastError sends ERROR_SAVING; both outcomes
        // carry the filename and no playlist id.
        setStatus(finalStatus);

        if (finalStatus == statusIfSuccess) {
            Intent savedBroadcastIntent = new Intent();
            savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(savedBroadcastIntent);
        }  else {
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the status field as it stands, so callers set the status first; null filename or id
     * extras are left out of the intent.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlist_id != null)
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        broadcaster.sendBroadcast(errorBroadcastIntent);
    }
}
