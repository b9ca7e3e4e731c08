/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load reads a playlist
 * file, checks its age and publishes it in the static currentPlaylist. An expand builds a new
 * playlist from currentPlaylist plus four resource string arrays, and can save the result
 * afterwards. A save writes currentPlaylist to a file. Every status change is stored both in the
 * status field and in shared preferences, so the static helpers can query it from any Context. A
 * cancel intent is acted on in onStartCommand on the main thread, and results go out as local
 * broadcasts.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */

public class Audio242779_PlaylistManager extends IntentService {

	/**
	 * These actions select the branch taken in onHandleIntent, except ACTION_CANCEL, which
	 * onStartCommand handles before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.action.CANCEL";

	/**
	 * The preferences entry holds the name of the last status set, which is what getStatus and the
	 * is-helpers read.
	 */
	private static final String PREFS_FILE = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this app's process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. A successful load or expand replaces it; save and
	 * expand read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read
	 * them, or cancel the loader and expander, on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Creates an intent that makes this service load the specified playlist,
	 * regardless of its age. If the service is already performing a task this
	 * action will be queued.
	 * 
	 * @see IntentService
	 */	
	static Intent createLoadIntent(Context context, String playlistFilename) {		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio242779_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, since that check needs
		// maxAgeMillis > 0. An intent with no such extra gets the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file was read, was not cancelled or failed, and is young enough. For
	 * example, with a max age of 86,400,000 and a file stamped 25 hours ago, the age is
	 * 90,000,000, so the status becomes STALE and null is returned. A file stamped in the future
	 * gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);			
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// A cancelled load leaves the status at LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long playlistAge = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					// ignore stale playlist
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {			
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string is always written by
	 * setStatus as an enum name, which is what valueOf expects.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
				currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return  currentStatus;
	}

	/**
	 * This prefix is shared by every action and broadcast string here, though not by the extra
	 * keys, so receivers can match all of them by prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.canto.de.passaros.sibite.aa.Audio242779.PlaylistManager.";
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they need no
	 * running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio242779_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {	
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Wraps the playlist in a PlaylistLoader for writing. On success it broadcasts PLAYLIST_SAVED
	 * with the filename. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader means a cancel arriving now reaches this saving loader.
			// onDestroy skips it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFilename);								
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is readable from preferences by the time
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, which tells receivers which failure or cancellation
	 * happened. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);				
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);				
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);					
		}		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio242779_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio242779_PlaylistManager");
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast in onHandleIntent
		// and its helpers uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled unless a save is in
		// progress. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {	
				// LOADING is stored before the filename is checked, so an empty name moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// The result is discarded if the cancel flag was set, or if the loader or any
					// remaining expander reference reports cancellation.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// if either loading or expanding result is discarded due to cancellation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						// A null result means the file was stale, not found or unreadable. The
						// status name in the broadcast tells receivers which of these happened.
						if (playlist == null) {
							Intent postIntent = new Intent();
							postIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							postIntent.addCategory(Intent.CATEGORY_DEFAULT);				
							postIntent.putExtra(EXTRA_STATUS, status.name());
							postIntent.putExtra(EXTRA_FILENAME, playlistFilename);				
							broadcastManager.sendBroadcast(postIntent);							
						} else {
							if (playlist != null) {
								Intent postIntent = new Intent();
								postIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								postIntent.addCategory(Intent.CATEGORY_DEFAULT);				
								// currentPlaylist changes only when a load succeeds.
								currentPlaylist = playlist;
								postIntent.putExtra(EXTRA_FILENAME, playlistFilename);				
								postIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(postIntent);	
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist originalPlaylist;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String playlistFilename;
				// A missing id defaults to 0, which getStringArray cannot resolve, so callers must
				// supply all four resource ids.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Expanding starts from currentPlaylist, so a load or setCurrentPlaylist must come
				// first; with no current playlist the result is ERROR_EXPANDING with no id.
				originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					boolean saveAfterExpanding;
					final String originalPlaylistId = originalPlaylist.id;
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false. If the
					// flag is set, savePlaylist then rejects the name and reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the original id and title and takes over the
								// head and tail items, description, cover image and folder before
								// the resource tracks are added.
								playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);					
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.headItems = originalPlaylist.headItems;
									playlistExpander.tailItems = originalPlaylist.tailItems;
									playlistExpander.description = originalPlaylist.description;
									playlistExpander.coverImage = originalPlaylist.coverImage;								
									playlistExpander.folder = originalPlaylist.folder;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The builder can be cancelled from the main thread while it builds, so this
					// is checked before the result is used.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; only after that is currentPlaylist replaced
						// and the broadcast sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent postIntent = new Intent();
							postIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							postIntent.addCategory(Intent.CATEGORY_DEFAULT);				
							currentPlaylist = expandedPlaylist;
							postIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(postIntent);								
						}								
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise the
				// status goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here - cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while the worker may be busy, so it marks the flag,
				// the loader and the expander directly instead of waiting in the queue.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}			
				// stopSelf stops the service without first handling the intents still queued.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);    			
	}
}
