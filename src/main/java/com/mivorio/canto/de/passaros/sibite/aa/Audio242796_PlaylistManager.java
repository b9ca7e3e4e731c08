/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * writes both a volatile field and private SharedPreferences, and the static helpers such as
 * getStatus read only the stored copy. A static playlist ties the actions together: a successful
 * load or expand replaces it, expand builds from it, and save writes it out. Cancel intents are
 * acted on in onStartCommand, which sets flags and loader or builder state that the worker checks
 * after loading and around expanding.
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

public class Audio242796_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME =
		"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less makes loadPlaylist accept a stored playlist of any age; when the
	 * extra is absent, onHandleIntent uses 86400000 ms (24 hours).
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS =
		"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";

	protected static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.ERROR";

	private static final String PREFERENCES_NAME =
		"com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Replaced with a new loader on every load and save; volatile because onStartCommand and
	 * onDestroy change its state on the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so once a cancel arrives it stays in force for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a successful load, by a successful expand and by setSharedPlaylist; EXPAND builds
	 * from it and SAVE writes it out.
	 */
	private static Playlist sharedPlaylist;

  	/**
  	 * Passes a max age of 0, so the stored playlist is accepted whatever its timestamp.
  	 */
  	static Intent createLoadIntent(Context context, String filename) {
 		Intent intent = new Intent(ACTION_LOAD, null, context, Audio242796_PlaylistManager.class);
 		intent.putExtra(EXTRA_FILENAME, filename);
 		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
 		return intent;
 	}

 	public Audio242796_PlaylistManager() {
        super("Audio242796_PlaylistManager");
    }

 	/**
 	 * Returns a playlist only when the load succeeds and the copy is fresh; returns null when it
 	 * is stale, missing, failed or cancelled, with status recording which. For example, with
 	 * maxAgeMillis 86400000 and a timestamp 100000 ms before now, the age of 100000 is within
 	 * range and the playlist is FRESH. A timestamp later than now gives a negative age and counts
 	 * as STALE unless maxAgeMillis is at most 0.
 	 */
 	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			PlaylistStatus errorStatus = null;
			Playlist playlist = null;
			try {
				// The time is taken before the load, so the time the load itself takes is not
				// added to the age.
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				// A cancelled load leaves status at LOADING here, and onHandleIntent then reports
				// CANCELLED_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long playlistAge = now - storage.timestamp;
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
					return playlist;
				} else {
					if (!storage.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
			return playlist;
		}
		return null;
	}

	/**
	 * Reads the persisted status rather than the field, so any context can call it; returns
	 * UNKNOWN when nothing is stored yet. Enum.valueOf throws IllegalArgumentException if the
	 * stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			currentStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise status goes SAVING, then SAVED with a saved broadcast carrying the
	 * filename, or ERROR_SAVING if the loader throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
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

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both helpers read the persisted status through getStatus, not this instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

 	@Override
 	public void onCreate() {
 		super.onCreate();
 		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

 	@Override
 	public void onDestroy() {
 		// A save in progress is left to finish; a load or expansion that is running or pending is
 		// marked cancelled.
 		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
 			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
 		}
 		if (expander != null && (expander.isRunning() || expander.isPending())) {
 			expander.cancel();
 		}
 		super.onDestroy();
 	}

 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
 		// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would only
 		// see the cancel after the current request finished. The cancel intent is still passed to
 		// super, which queues it, and onHandleIntent ignores it.
 		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
	 			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
 		}
 		return super.onStartCommand(intent, flags, startId);
 	}

 	@Override
 	protected void onHandleIntent(Intent intent) {
 		if (intent == null) {
 			return;
 		}
 		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename check, so isLoadingOrExpanding reports true even
			// for a request that fails at once.
			setStatus(PlaylistStatus.LOADING);
 			String filename = intent.getStringExtra(EXTRA_FILENAME);
 			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
 			if (filename == null || "".equals(filename)) {
 				setStatus(PlaylistStatus.ERROR_LOADING);
 				broadcastError(filename, null);
 				return;
 			}
 			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
 			// Any cancel signal, from the service flag, the loader or the builder, overrides the
 			// load result, even a loaded playlist.
 			if (cancelled
 				|| (storage != null && storage.isCancelled())
 				|| (expander != null && expander.isCancelled())) {
 				setStatus(PlaylistStatus.CANCELLED_LOADING);
 				broadcastError(filename, null);
 				return;
 			}
 	 		if (playlist != null) {
 				if (playlist != null) {
		 			Intent broadcast = new Intent();
		 			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		 			// The shared playlist is replaced before the broadcast goes out, so receivers
		 			// can read it through getSharedPlaylist.
		 			sharedPlaylist = playlist;
		 			broadcast.putExtra(EXTRA_FILENAME, filename);
		 			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
	 			}
 			} else {
 				Intent broadcast = new Intent();
 				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
 				// Lets receivers tell STALE from NOT_FOUND or ERROR_LOADING. If the loader
 				// reported an error without throwing, the status is also ERROR_LOADING.
 				broadcast.putExtra(EXTRA_STATUS, status.name());
	 			broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
 			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = sharedPlaylist;
			if (currentPlaylist == null) {
 				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
 				return;
			}
			// Kept so the error broadcasts below can name the playlist.
			String playlistId = currentPlaylist.id;
			Playlist expandedPlaylist = null;
			Resources resources = null;
			// Missing ids default to 0; getStringArray throws Resources.NotFoundException for an
			// id that names no array, and nothing here catches it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set it reaches
			// savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Checked only before building; a cancel that arrives during the build is caught
			// through expander.isCancelled below.
			if (cancelled) {
 				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null && (resources = getResources()) != null) {
		   	     // The builder takes its id, title and metadata from the current playlist, so the
		   	     // expanded playlist keeps the same id.
		   	     expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
		   	     if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.artist = currentPlaylist.artist;
					expander.artwork = currentPlaylist.artwork;
					expander.album = currentPlaylist.album;
					expander.genre = currentPlaylist.genre;
			   	    expander.folder = currentPlaylist.folder;
			   	    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
 		   	     }
			}
   	     	if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
 				return;
   	     	}
   	     	if (expandedPlaylist == null) {
 				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
 				return;
   	     	}
 	 		// Order: status is set to EXPANDED, AudioService is told, the shared playlist is
 	 		// replaced and broadcast, and only then is the optional save run.
 	 		setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
 			if (expandedPlaylist != null) {
 				Intent broadcast = new Intent();
 	 			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
 	 			sharedPlaylist = expandedPlaylist;
 	 			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
 			}
	  	 	if (saveAfterExpanding) {
	  	 		savePlaylist(expandedPlaylist, filename);
   	     	}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets its own statuses; if no playlist has been loaded or expanded,
			// sharedPlaylist is null and the save ends with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
}
