/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, each chosen by the intent's action. Every step records a PlaylistStatus in a field and
 * in private shared preferences, so other components can follow progress through the static
 * getStatus helpers. A loaded or expanded playlist is kept in a static field shared across the
 * process, and each outcome goes out as a local broadcast whose action starts with getPrefix(). A
 * cancel intent is caught in onStartCommand on the main thread, so it can reach a load or expand
 * that is already running.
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

public class Audio238755_PlaylistManager extends IntentService {
	public static final String PREFS = "com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager";
	public static final String ACTION_LOAD = "com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in the shown code, so any load or expand handled later by the same
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current load job, and also the save job after savePlaylist replaces it, so the
	 * main-thread cancel paths can reach whichever is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Audio238755_PlaylistManager() {
		super("Audio238755_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish: the loader is cancelled only when the status is not
		// SAVING, while an expansion is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander!= null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while another intent is being handled; the cancel intent still reaches onHandleIntent,
		// which ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
	 * > 0; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio238755_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;		
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return "com.mivorio.canto.de.passaros.sibite.aa.Audio238755.PlaylistManager.";
	}
	/**
	 * Written after a successful load or expand, and read by expand as its seed and by save as the
	 * playlist to write.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours, used only when the intent has no max-age extra.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if ((filename != null) && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
				// The loader may have been cancelled by a cancel intent or by onDestroy while it
				// worked; this check overrides whatever status loadPlaylist set.
				if (cancelled || 
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast goes out, so receivers that call
					// getCurrentPlaylist get the new playlist.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist seed = getCurrentPlaylist();
			if (seed != null) {
				Playlist expanded = null;
				String playlistId = seed.id;
				// The four array IDs default to 0, and getStringArray throws
				// Resources.NotFoundException for an ID that does not exist, so callers must
				// supply all four.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && 
												   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seed.id);
					return;
				}
				else if (seed != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the seed's id and title and copies its album,
						// artist, artwork and folder, then takes its tracks from the four parallel
						// resource arrays.
						expander = new Playlist.PlaylistBuilder(seed.id, seed.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] types = resources.getStringArray(trackTypesId);
							
							expander.album = seed.album;
							expander.albumArtist = seed.albumArtist;
							expander.artist = seed.artist;
							expander.artwork = seed.artwork;
							expander.folder = seed.folder;
							expanded = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// Cancellation is checked before the null result, so a cancelled build reports
				// CANCELLED_EXPANDING and not ERROR_EXPANDING.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				
				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expanded);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the expansion broadcast, on the same worker thread, moving
				// the status from EXPANDED to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns the playlist only when it loaded and is young enough; otherwise returns null with
	 * the status saying why. On cancellation the status stays LOADING and the caller sets
	 * CANCELLED_LOADING. Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
	 * is 90000000 > 86400000, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent in load does not add to the age.
				final long currentTime = System.currentTimeMillis();				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long loadTime = loader.timestamp;
				final long age = currentTime - loadTime;
				if (maxAge > 0) {
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if ((age < 0) || (age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename; otherwise, or on
	 * IOException, it falls through to ERROR_SAVING and an error broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		try {
			if ((playlist != null) && 
				(filename != null) &&
				!"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing the loader means onDestroy sees this save job and, while the status is
				// SAVING, leaves it running.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
		}				
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", status.name());
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * The current status name is included so receivers can tell which failure happened; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
