/*
 * Loads a playlist from a file, expands it with track arrays read from Android resources, and
 * saves it back, reporting each outcome as a local broadcast. Work arrives as intents that
 * IntentService hands one at a time to onHandleIntent on its worker thread, while onStartCommand
 * catches CANCEL on the main thread and flags the running loader or builder. The latest playlist
 * sits in a static field shared by load, expand, save and the static accessors, so expand and save
 * act on whatever was stored last. Every status change is also written to a private
 * SharedPreferences key, which the static is... helpers read from other components.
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

public class Audio242794_PlaylistManager extends IntentService  {

	// Actions handled by the service and broadcasts it sends
    public static final String LOAD_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.ERROR";

    // Additional intent parameter keys
    public static final String FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Read as a long; zero or a negative value turns off the age check, and an absent extra means
     * 24 hours.
     */
    public static final String MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the FILENAME extra is not the empty string; a null filename passes that
     * test and savePlaylist then reports ERROR_SAVING.
     */
    public static final String SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; savePlaylist also reuses it for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the persisted status; broadcasts read their STATUS extra from here, not
     * from SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once CANCEL arrives, LOAD and EXPAND intents handled later by this
     * same instance report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it and SAVE writes
     * it out.
     */
    private static Playlist lastPlaylist;

	public Audio242794_PlaylistManager() {
        super("Audio242794_PlaylistManager");

	}
    
	/**
	 * Passing 0 as the maximum age makes the load accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio242794_PlaylistManager.class);
        intent.putExtra(Audio242794_PlaylistManager.FILENAME, filename);
        intent.putExtra(Audio242794_PlaylistManager.MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
        return intent;
	}

    /**
     * Matches the prefix of the action and broadcast constants above, not that of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
     * turned back into a constant with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone;
        // otherwise a pending or running load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        if (intent == null) return;
        final String action = intent.getAction();

        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no such extra.
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default to 24hrs

            // A null or empty filename never reaches the loader and ends as ERROR_LOADING with an
            // error broadcast.
            if (filename != null && !"".equals(filename)) {

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any cancellation, whether by flag, loader or builder, wins even when a playlist
                // was read, giving CANCELLED_LOADING and leaving lastPlaylist untouched.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent bci = new Intent();
                            bci.setAction(PLAYLIST_LOADED_ACTION);
                            bci.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that a receiver reacting to it finds
                            // the new playlist through getCurrentPlaylist.
                            lastPlaylist = playlist;
                            bci.putExtra(FILENAME, filename);
                            bci.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bci);
                        }
                    } else {
                        Intent bci = new Intent();
                        bci.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        bci.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND, or ERROR_LOADING if the loader failed without throwing.
                        bci.putExtra(STATUS, status.name());
                        bci.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(bci);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expands whatever was last loaded or set; with none, the result is ERROR_EXPANDING
            // and an error broadcast with neither filename nor id.
            Playlist playlist = lastPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;

                // An absent extra gives 0, and expandPlaylist passes each of these ids straight to
                // getStringArray, so each must name a string-array resource.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                // Checked before building, so an expand already queued when CANCEL arrived only
                // reports cancellation.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {

                    playlist = (playlist != null ? expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null);
                }

                // A builder cancelled during the build throws away its result even if one was
                // produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        // AudioService is told first, then PLAYLIST_EXPANDED is sent, and only
                        // then the optional save runs, so listeners see EXPANDED before SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent bci = new Intent();
                            bci.setAction(PLAYLIST_EXPANDED_ACTION);
                            bci.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            bci.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bci);
                        }

                        if (savePlaylistAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (SAVE_ACTION.equals(action)) {
            // Saves lastPlaylist; if it is null or the filename is null or empty, savePlaylist
            // ends with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(FILENAME);
            savePlaylist(lastPlaylist, filename);

        } else if (CANCEL_ACTION.equals(action)) {
            // handled in onStartCommand
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
		// load or expand is still running on the worker thread; the intent still goes to super,
		// and onHandleIntent then ignores it.
		if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Creates a fresh loader in the field so that onStartCommand and onDestroy can cancel this
     * load; returns a playlist only when the file loads, is not cancelled and is fresh enough.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, so it stays
                // LOADING; a failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeNow - loader.timestamp;

                    // Example: with the 86,400,000 ms default and a file stamped 90,000,000 ms
                    // before timeNow, age exceeds the limit and the result is STALE with null
                    // returned; a timestamp later than timeNow gives a negative age, which is also
                    // STALE unless the check is off.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        ret = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here even if onHandleIntent later
                        // drops it because of a cancellation.
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise never reach this branch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Returns null only when getResources gives null; otherwise the result is whatever the builder
     * produces.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist ret = null;

        Resources res = getResources();
        if (res != null) {
            // Kept in the field rather than a local so that CANCEL and onDestroy can reach the
            // builder while addTracks runs.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

            if (expander != null) {
                String[] filenames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // Metadata is copied from the loaded playlist so that the expanded one keeps it;
                // only the tracks come from the resources.
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.copyright = playlist.copyright;

                expander.folder = playlist.folder;
                ret = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
        }
        return ret;
    }

    /**
     * Reports exactly one outcome: SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * error broadcast for bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader; because the status is already SAVING, onDestroy will
            // not mark this one cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent bci = new Intent();
                    bci.setAction(PLAYLIST_SAVED_ACTION);
                    bci.addCategory(Intent.CATEGORY_DEFAULT);
                    bci.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(bci);

                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so that broadcasts reflect it, and commit writes synchronously,
     * so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, such as CANCELLED_LOADING or ERROR_SAVING, so
     * one receiver can tell the causes apart; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bci = new Intent();
        bci.setAction(ERROR_ACTION);
        bci.addCategory(Intent.CATEGORY_DEFAULT);
        bci.putExtra(STATUS, status.name());
        if (filename != null) bci.putExtra(FILENAME, filename);
        if (playlistId != null) bci.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bci);
    }

}
