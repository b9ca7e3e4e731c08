/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * action intents, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as readStatus can report progress to other components. LOAD reads a file, may reject it as
 * stale, and keeps the result in the static lastPlaylist. EXPAND rebuilds that playlist with
 * tracks taken from four string-array resources and can then save it, while SAVE writes
 * lastPlaylist as it stands. EXPAND and SAVE therefore need a prior successful LOAD or a call to
 * setLastPlaylist. CANCEL is handled on the calling thread by flagging the current loader and
 * expander.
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

public class Audio238730_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_FILE = "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance; LOAD, EXPAND and setLastPlaylist write it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	/**
	 * These four fields are volatile because the worker thread writes loader and expander while
	 * onStartCommand and onDestroy read them on the main thread, and cancelled goes the other way;
	 * nothing in the shown code resets cancelled once it is set.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio238730_PlaylistManager() {
		super("Audio238730_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the stored preference keeps its old value
		// until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A maxPlaylistAge of zero or less skips the age check. Returns null on cancel, error, stale,
	 * or missing file; except on cancel, status records which.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Published before load runs so that a CANCEL or onDestroy can mark this loader cancelled
		// while it works.
		this.loader = loader;
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so time spent reading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load leaves the status unchanged; onHandleIntent then records
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long timestamp = loader.timestamp;
			if (maxPlaylistAge > 0) {
				long age = now - timestamp;
				// For example, with maxPlaylistAge 86400000 and a timestamp 1000 ms before now the
				// age is 1000 and the file passes, while a timestamp later than now gives a
				// negative age and counts as STALE.
				if (age < 0 || age > maxPlaylistAge) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			final Playlist playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise SAVED is followed by a broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
		// While the status is SAVING, onDestroy leaves this loader alone, so destroying the
		// service does not cancel a save in progress.
		this.loader = loader;
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory("android.intent.category.DEFAULT");
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * This prefix is shared by the ACTION_ and BROADCAST_ names but not by the EXTRA_ keys, which
	 * lack the Audio238730 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise it parses the name that setStatus
	 * wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio238730_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check; without this extra, onHandleIntent
		// applies its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory("android.intent.category.DEFAULT");
		// The current status tells receivers which failure occurred; the filename and playlist id
		// are added only when they are non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this; onCreate runs before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, outside the worker queue, so a running load or expansion can be stopped.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent still goes to the queue through super, but no branch in
				// onHandleIntent matches it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless the status is SAVING, so a save is not
		// abandoned halfway.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so readStatus reports loading for
			// as long as this branch runs.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
			// Any of the three cancel signals outweighs the load result and replaces whatever
			// status loadPlaylist set.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory("android.intent.category.DEFAULT");
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, which lets receivers tell
				// these cases apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory("android.intent.category.DEFAULT");
				// lastPlaylist is stored before the broadcast, so a receiver that calls
				// getLastPlaylist sees the new playlist.
				lastPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = lastPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// The four resource ids default to 0, so callers must supply all of them for
			// getStringArray to find the arrays.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving; a null filename keeps the flag, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Build
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder keeps the old id and title and copies repeat mode, current
					// index, shuffle mode, position and folder, so playback state carries over to
					// the expanded playlist.
					Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					// Published before the arrays are read, so a CANCEL can reach the builder
					// during addTracks and build.
					this.expander = builder;
					if (builder != null) {
						final String[] fileList = resources.getStringArray(filesResId);
						final String[] titleList = resources.getStringArray(titlesResId);
						final String[] descriptionList = resources.getStringArray(descriptionsResId);
						final String[] trackTypeList = resources.getStringArray(trackTypesResId);
						builder.repeatMode = playlist.repeatMode;
						builder.currentIndex = playlist.getCurrentIndex();
						builder.shuffleMode = playlist.shuffleMode;
						builder.currentPosition = playlist.currentPosition;
						builder.folder = playlist.folder;
						expanded = builder.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
					}
				}
			}
			// A cancel outweighs a null result and is reported as CANCELLED_EXPANDING instead of
			// ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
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
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory("android.intent.category.DEFAULT");
				// lastPlaylist is replaced by the expanded version, so a later SAVE writes the
				// expanded tracks.
				lastPlaylist = expanded;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				broadcastManager.sendBroadcast(broadcast);
				if (saveAfterExpanding) {
					// The save runs on the same worker thread after the EXPANDED broadcast, so its
					// SAVED or error broadcast comes second.
					savePlaylist(expanded, filename);
				}
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no prior load or expansion, lastPlaylist is null and the save fails with
			// ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
			return;
		}
	}
}
