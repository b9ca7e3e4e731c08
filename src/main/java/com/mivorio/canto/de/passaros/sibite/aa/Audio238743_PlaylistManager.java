/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, driven by LOAD,
 * EXPAND and SAVE intents, while CANCEL is acted on in onStartCommand on the main thread so it can
 * reach a job already running. Each step's status is kept in a volatile field and mirrored to
 * shared preferences, which the static readStatus, isLoading, isSaving and isExpanding read for
 * any context. Results and errors go out as local broadcasts. LOAD and EXPAND replace the static
 * currentPlaylist and tell AudioService about it; EXPAND builds from it and SAVE writes it, so
 * both need a prior LOAD or setCurrentPlaylist.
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

public class Audio238743_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives each service instance and is shared with other classes through the
	 * static getter and setter; while it is null, EXPAND ends in ERROR_EXPANDING and SAVE in
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread in onHandleIntent and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile; holding the builder and loader here is what lets a cancel
	 * reach them mid-job.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by ACTION_CANCEL; LOAD checks it after loading, EXPAND before building.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast send this field's name, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio238743_PlaylistManager() {
		super("Audio238743_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0; an
	 * intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio238743_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader reports
	 * cancelled or failed. Cancel leaves status unchanged; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String asset, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not count toward the asset's age.
				long now = System.currentTimeMillis();
				loader.load(this, asset);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
					
				// Example: with maxAge 86,400,000 and a timestamp two days before now, assetAge is
				// 172,800,000, above maxAge, so STALE. A timestamp later than now gives a negative
				// age, also STALE.
				long assetAge = now - loader.timestamp;
				if (maxAge > 0 && (assetAge < 0 || assetAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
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
	
	private void savePlaylist(Playlist playlist, String asset) {
		if (playlist != null && asset != null && asset.length() > 0) {
			setStatus(PlaylistStatus.SAVING);
			// Reassigning the field lets onDestroy see this save loader; it leaves it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, asset);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, asset);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or an IOException from save; the
		// error broadcast then carries ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(asset, null);
	}
	
	private void broadcastError(String asset, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (asset != null) {
			intent.putExtra(EXTRA_FILENAME, asset);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		// Mirroring to shared preferences lets the static readers see the status from other
		// components; commit writes synchronously, so a read right after this call sees the new
		// value.
		SharedPreferences settings = getSharedPreferences(PLAYLIST_STATUS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_STATUS, Context.MODE_PRIVATE);
		if (settings != null) {
			// Without the key the result is UNKNOWN. valueOf throws IllegalArgumentException for a
			// name that is no PlaylistStatus constant, so renaming a constant breaks reading a
			// value stored under the old name.
			if (settings.contains(PREF_STATUS)) {
				String pref = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				value = PlaylistStatus.valueOf(pref);
			}
		}
		return value;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Returns true for EXPANDING as well, as isLoading does.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast sent by this class goes through this manager, so it must exist before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load has its state set to
		// CANCELLED and an active expansion is cancelled.
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy, so cancelling here
			// avoids queueing behind the job. The intent still goes to super and is queued, where
			// onHandleIntent matches no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day when the extra is absent; createLoadIntent sends 0, which
				// skips the check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Checked after loading because a cancel can arrive during the load;
					// CANCELLED_LOADING replaces whatever status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status holds whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, which a failed read without an exception also sets.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// A null or empty file name lands here.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// currentCollection snapshots the static field, so a concurrent setCurrentPlaylist
				// cannot change the source mid-build.
				Playlist playlist = null,
					currentCollection = currentPlaylist;
				if (currentCollection != null) {
					String playlistId = currentCollection.id;
					// A missing id extra reads as 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
						titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), 
						trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						// return here: the checks below would otherwise run with a null playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentCollection.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before building so ACTION_CANCEL
							// and onDestroy can cancel it during addTracks or build.
							expander = new Playlist.PlaylistBuilder(currentCollection.id, currentCollection.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesId);
								String[] titlesArray = resources.getStringArray(titlesId);
								String[] descriptionsArray = resources.getStringArray(descriptionsId);
								String[] trackTypesArray = resources.getStringArray(trackTypesId);
								
								// Metadata comes from the current playlist; only the tracks come
								// from the resource arrays.
								expander.author = currentCollection.author;
								expander.artwork = currentCollection.artwork;
								expander.description = currentCollection.description;
								expander.category = currentCollection.category;
								
								expander.folder = currentCollection.folder;
								playlist = expander
									.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
							}
						}
					}
					
					// Checked after build because a cancel may land during addTracks or build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers reading
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
							// EXPANDED is not the last status here.
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or a missing file name ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentCollection = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentCollection, fileName);
			}
		}
	}

	/**
	 * @return the action string prefix used in this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * 86,400,000 ms; the int product stays below the int limit before it is widened to long.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Prefixes actions and broadcasts only; extras use their own fixed prefix, so changing this
	 * leaves extra keys unchanged.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the shared-preferences file; PREF_STATUS is the key setStatus writes there.
	 */
	private static final String PLAYLIST_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
}
