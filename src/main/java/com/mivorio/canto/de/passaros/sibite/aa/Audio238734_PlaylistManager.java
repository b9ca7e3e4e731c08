/*
 * Runs playlist load, expand and save requests one at a time on a background worker, with each
 * intent's action and extras choosing the work. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as getStatus, isLoading
 * and isSaving can report progress from any Context. Outcomes go out as local broadcasts carrying
 * the filename, playlist id or status. A successful load or expand replaces the static
 * currentPlaylist, which expand and save work on, so one of those or setCurrentPlaylist must come
 * first. Cancel requests are caught in onStartCommand on the main thread, which flags the running
 * loader or builder while onHandleIntent is still busy.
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

public class Audio238734_PlaylistManager extends IntentService {

	/**
	 * These actions select the branch in onHandleIntent; CANCEL_ACTION is instead acted on in
	 * onStartCommand.
	 */
	public static final String LOAD_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.action.CANCEL";

	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent by broadcastError, always with EXTRA_STATUS so receivers can tell which operation
	 * failed and why.
	 */
	public static final String ERROR_BROADCAST = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a different prefix from the actions, so getActionPrefix does not match
	 * them.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file and key holding the status name written by setStatus and read back by
	 * getStatus.
	 */
	public static final String PREFS_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS extra.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE	=    86400000L; // 1 day

	/**
	 * Static, so the last loaded or expanded playlist survives between requests and after the
	 * service instance is destroyed.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel or read
	 * these while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor
	 */
	public Audio238734_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio238734_PlaylistManager");
	}

	/**
	 * new Intent to load a new Playlist
	 * @param context Context for startService()
	 * @param filename Playlist file
	 * @return Intent
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio238734_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist
	 * @param filename Playlist file
	 * @param maxAge Playlist will not be loaded if older than this age
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured against when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the read was cancelled, null is returned and the status stays as the caller
				// set it; a failed read without an exception sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less skips the check. Example: maxAge 86,400,000 and a
					// timestamp 90,000,000 ms old gives age > maxAge, so STALE and null are
					// returned; a timestamp in the future gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is caught before IOException because it is a subclass; in
				// the other order a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the saved playlist status
	 * @param context Context for opening preferences
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads what setStatus committed, so any Context in the app can see the last recorded
		// status even when the service is not running.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Gets the prefix uses for all playlist manager actions
	 * @return String
	 */
	public static String getActionPrefix() {
		// Shared by the four actions and the broadcast actions, but not by the EXTRA_ keys.
		return "com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.";
	}

	/**
	 * Sets a new current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code supply the playlist that a later expand or save will use, without
		// loading a file.
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast; only a finished save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save; onDestroy checks for SAVING so it leaves
			// this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets and saves the current playlist status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_KEY_STATUS, status.name());
				// commit() writes synchronously, so by the time the following broadcast goes out,
				// getStatus from another component returns the new value.
				ed.commit();
			}
		}
	}

	/**
	 * Sends a broadcast in case of some error
	 * @param filename
	 * @param playlist_id
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller runs setStatus first to send the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tells if a playlist is being expanded 
	 * @param context Context for opening preferences
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Comes from preferences rather than a running instance, so it returns the last status
		// written even after the service has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells if a playlist is being loaded or expanded 
	 * @param context Context for opening preferences
	 * @return boolean
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here and in isSaving as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells if a playlist is being saved or expanded 
	 * @param context Context for opening preferences
	 * @return boolean
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any intent reaches onStartCommand or onHandleIntent,
		// so broadcastManager is set before it is used.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the save, so it is not touched; a pending or running load
		// is marked cancelled, and a pending or running expand is cancelled either way.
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

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent at a time, so a later
		// request waits until this one returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) { // Load playlist
				// LOADING is written before the filename is checked, so a missing filename goes
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; newLoadIntent always puts 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence over a loaded playlist: currentPlaylist is
					// kept and an error broadcast with CANCELLED_LOADING is sent.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist without a cancel can mean STALE, NOT_FOUND,
						// or ERROR_LOADING. Receivers tell these apart
						// through EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) { // Expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot keeps the whole expand on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					// Each of the four resource ids defaults to 0 when absent, so the caller must
					// supply all four string arrays.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after the expand is honoured only with a non-empty filename.
					if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel seen before building skips the work; the old playlist id tells
					// receivers which playlist was affected.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the old id and title and copies creator,
							// image, info, location and folder, with tracks added from the four
							// arrays.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								expander.creator = oldPlaylist.creator;
								expander.image = oldPlaylist.image;
								expander.info = oldPlaylist.info;
								expander.location = oldPlaylist.location;
								expander.folder = oldPlaylist.folder;
								playlist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}

					// Checked after build because expander.cancel() from onStartCommand or
					// onDestroy can arrive during addTracks or build.
					if (expander != null && expander.isCancelled()) { // if was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save comes after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, as the
						// status moves from EXPANDED to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) { // Save playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static currentPlaylist holds, so a load, expand or
				// setCurrentPlaylist must come before this.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) { // Cancel action
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect at
		// once instead of waiting in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) { // Cancel action
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}
		// The intent is still handed to IntentService, and the CANCEL branch in onHandleIntent has
		// no work for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
