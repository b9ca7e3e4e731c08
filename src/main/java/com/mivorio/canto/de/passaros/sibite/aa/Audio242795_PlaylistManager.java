/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to local broadcast receivers. Each step records a PlaylistStatus both
 * in the volatile status field and in private shared preferences, so the static getStatus and is…
 * helpers can read progress from any ContextWrapper. The static loadedPlaylist is filled by LOAD,
 * replaced by EXPAND and read by EXPAND and SAVE, so EXPAND and SAVE need an earlier successful
 * LOAD. CANCEL is acted on in onStartCommand on the main thread, which flags the loader and
 * expander the worker thread is using.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio242795_PlaylistManager extends IntentService {
    /**
     * Action and broadcast strings are built by putting the package name plus Audio242795 in front
     * of these suffixes; the load action, for example, ends in .PlaylistManager.action.LOAD.
     */
    private static final String ACTION_PRIMARY = ".PlaylistManager.action.";
    private static final String BROADCAST_PRIMARY = ".PlaylistManager.broadcast.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Suffix shared by the preferences file that holds STATUS_KEY and by the prefix that
     * getActionPrefix returns.
     */
    private static final String SETTINGS_PRIMARY = ".PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND write it on the worker
     * thread, and getLoadedPlaylist and setLoadedPlaylist expose it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is; without this
     * extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + ACTION_PRIMARY + "LOAD", null, context, Audio242795_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio242795_PlaylistManager() {
        super("Audio242795_PlaylistManager");
    }

    /**
     * Returns null when the load was cancelled, failed, stale, not found or hit an I/O error. On
     * the cancelled path the status is left as it was; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        try {
            if (loader != null) {
                // The clock is read before load, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long age = now - loader.timestamp;

                    // With the one-day default of 86,400,000 ms, a file stamped two days earlier
                    // has an age of 172,800,000 and is STALE; a timestamp later than now gives a
                    // negative age, which is also STALE. Any maxAgeMillis of 0 or less skips the
                    // age check.
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }

        return playlist;
    }

    /**
     * Reads the value setStatus last committed, so it shows the most recent step even from another
     * component; UNKNOWN is returned when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + SETTINGS_PRIMARY, MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, status.name()));
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the shared preferences name followed by a dot.
     */
    public static String getActionPrefix() {
        return "com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + SETTINGS_PRIMARY + ".";
    }


    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
     * IOException from save all fall through to ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            Intent broadcast;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcast = new Intent();
                broadcast.setAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + BROADCAST_PRIMARY + "PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value before the next step runs; the
     * field copy is what broadcastError and the not-loaded broadcast report.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + SETTINGS_PRIMARY, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();

            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status rather than a service field, so they answer without a
     * running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param filename can be null
     * @param playlistId can be null
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers must call setStatus first for the
        // broadcast to carry the right reason.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + BROADCAST_PRIMARY + "ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every outcome path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel when saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, including while a save follows an expand.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOAD checks cancellation first, then success, and sends PLAYLIST_NOT_LOADED for any
            // other null result.
            if (("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + ACTION_PRIMARY + "LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to AlarmManager.INTERVAL_DAY, one day in milliseconds, when the
                // sender gave no max age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from onStartCommand can arrive while load runs; any of these flags
                    // turns the result, even a loaded playlist, into CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + BROADCAST_PRIMARY + "PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast is sent so that receivers calling
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        return;
                    }

                    // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + BROADCAST_PRIMARY + "PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + ACTION_PRIMARY + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or an earlier EXPAND left in the static field;
                // with none, it fails at once with ERROR_EXPANDING.
                Playlist currentPlaylist = loadedPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = currentPlaylist.id;
                    // Each resource ID is 0 when its extra is absent; the four arrays are passed
                    // to addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still turns saving on when
                    // the extra is true; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Catches a cancel that arrived before building began.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the current playlist's metadata onto the builder so the
                                // expanded playlist keeps its title, artist, description, artwork
                                // and folder.
                                expander.title = currentPlaylist.title;
                                expander.artist = currentPlaylist.artist;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.folder = currentPlaylist.folder;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building wins over any built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + BROADCAST_PRIMARY + "PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // As with LOAD, the static field is replaced before receivers are
                            // told, and AudioService was notified just before.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the expanded broadcast and within the same intent,
                        // so the status goes from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + ACTION_PRIMARY + "SAVE").equals(action)) {
                // SAVE writes the static loadedPlaylist; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + ACTION_PRIMARY + "CANCEL").equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
            // queue CANCEL behind the very work it is meant to stop.
            if (("com.mivorio.canto.de.passaros.sibite.aa.Audio242795" + ACTION_PRIMARY + "CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels again according to the current
                // status.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
