/*
 * Runs playlist loading, expansion and saving as an IntentService, so each LOAD, EXPAND or SAVE
 * intent is handled in turn on a worker thread by onHandleIntent, while CANCEL takes effect at
 * once in onStartCommand. Each step records a PlaylistStatus through setStatus, which also writes
 * it to private shared preferences so the static readStatus, isLoading, isExpanding and isSaving
 * helpers can report it without a service instance. Results reach other components as local
 * broadcasts and through the static loadedPlaylist, which EXPAND and SAVE read, so a LOAD must
 * have succeeded first. Loaded and expanded playlists are also handed to AudioService.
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

public class Audio238733_PlaylistManager extends IntentService{

	/**
	 * Latest loaded or expanded playlist
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; cancelled is only ever set to true in this class
	 * and never cleared.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audio238733_PlaylistManager() {
		super("Audio238733_PlaylistManager");
	}

	
	/**
	 * CANCEL is acted on here because queued intents wait until the current one finishes, so the
	 * flag and the loader or expander cancel must reach the running job directly; the intent still
	 * goes to super, which queues it, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	public static String getActionPrefix()
	{
		return INTENT_ACTION_PREFIX;
	}
	
	/**
	 * Reads the last status stored by the service
	 * @param contextWrapper, the context that originated the request
	 * @return PlaylistStatus, or UNKNOWN if none was stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null){
			if (preferences.contains(PREFERENCE_STATUS)){
				String statusName = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				// Expects a stored name matching a PlaylistStatus constant, which setStatus writes
				// with name().
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper){
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
		// with a save of its result.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSaving(ContextWrapper contextWrapper){
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist newPlaylist)
	{
		loadedPlaylist = newPlaylist;
	}
	
	private static final String INTENT_ACTION_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager.";
	private static final String INTENT_EXTRA_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio238733.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Actions handled by the service
	 */
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	
	private static final String PLAYLIST_STATUS_EXTRA = INTENT_EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Broadcast events
	 */
	static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String PLAYLIST_FILE_EXTRA = INTENT_EXTRA_PREFIX +"extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String PLAYLIST_MAX_AGE_EXTRA = INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load built here never
	 * ends as STALE; without this extra onHandleIntent would use a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio238733_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILE_EXTRA, filename);
		intent.putExtra(PLAYLIST_MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Request to expand a loaded playlist
	 */
	private static final String FILES_RES_ID_EXTRA = INTENT_EXTRA_PREFIX +"extra.FILES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = INTENT_EXTRA_PREFIX +"extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = INTENT_EXTRA_PREFIX +"extra.TRACK_TYPES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = INTENT_EXTRA_PREFIX +"extra.TITLES_RES_ID";
	private static final String EXPANSION_FILENAME_EXTRA = INTENT_EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXPANSION_SAVE_EXTRA = INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * fresh enough; otherwise it returns null, and, except on cancellation, leaves the reason in
	 * status for the NOT_LOADED broadcast in onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		// Stored in the field so onStartCommand and onDestroy can cancel this load while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, we won't have a playlist
				if (! loader.isCancelled() && ! loader.hasFailed())
				{
					long lastModifiedMilliSecs = loader.timestamp;
					long elapsedMilliSecs = now - lastModifiedMilliSecs;
					// Example: maxAge 86400000 (one day) and a timestamp 90000000 ms before now
					// give elapsed 90000000 > 86400000, so STALE and a null result; a timestamp
					// later than now gives a negative elapsed, also STALE; maxAge 0 skips the
					// check.
					if (maxAgeMilliSecs > 0 && (elapsedMilliSecs < 0 || elapsedMilliSecs > maxAgeMilliSecs))
					{
						// File is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted. Otherwise a loader that is still loading or
		// saving is marked as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Unlike the loader, an expander that is pending or running is cancelled whatever the
		// status.
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Persist the status so other components can read it
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}			
		}
	}
	
	/**
	 * Succeeds only with a non-null playlist, a non-empty filename and no IOException from save;
	 * every other case sets ERROR_SAVING and sends an error broadcast carrying the filename, which
	 * may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (playlist != null)
		{
			if (filename != null && ! "".equals(filename))
			{
				// SAVING is set before the loader is replaced, so onDestroy leaves this save
				// running instead of cancelling it.
				setStatus(PlaylistStatus.SAVING);
				// We have to create a loader to save
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
				{
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						success = true;
						// Send a broadcast
						final Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(PLAYLIST_FILE_EXTRA, filename);
						localBroadcastManager.sendBroadcast(intent);
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (! success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends whatever status is current, so each caller sets the error status before calling.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		if (filename != null)
		{
			intent.putExtra(PLAYLIST_FILE_EXTRA, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist loaded = null;
				String filename = intent.getStringExtra(PLAYLIST_FILE_EXTRA);
				// Without the extra, files older than one day (86400000 ms) are reported as STALE.
				long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA, 86400000L);
				if (filename != null && ! "".equals(filename))
				{
					loaded = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loadPlaylist returns, so a cancel that arrived during the load
					// wins over any result and loadedPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loaded != null)
					{
						 // Signal success
						 if (loaded != null)
						 {
							 final Intent signalIntent = new Intent();
							 signalIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							 signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 loadedPlaylist = loaded;
							 signalIntent.putExtra(PLAYLIST_FILE_EXTRA, filename);
							 signalIntent.putExtra(PLAYLIST_ID_EXTRA, loaded.id);
							 localBroadcastManager.sendBroadcast(signalIntent);
						 }
					}
					else
					{
						 final Intent signalIntent = new Intent();
						 signalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						 signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
						 // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						 // ERROR_LOADING, so receivers can tell why nothing was loaded.
						 signalIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
						 signalIntent.putExtra(PLAYLIST_FILE_EXTRA, filename);
						 localBroadcastManager.sendBroadcast(signalIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expansion = null;
				// Read once into a local so a setLoadedPlaylist call during the expansion does not
				// change the playlist being expanded.
				Playlist localPlaylist = loadedPlaylist;
				if (localPlaylist != null)
				{
					String playlistId= localPlaylist.id;
					Resources res = null;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					String saveFilename = intent.getStringExtra(EXPANSION_FILENAME_EXTRA);
					// save is false when the filename extra is an empty string; otherwise it
					// follows the save-after-expanding extra, which defaults to false.
					boolean save = ! "".equals(saveFilename) ? intent.getBooleanExtra(EXPANSION_SAVE_EXTRA, false) : false;
					
					// A cancel seen before the expander exists ends the request here, with no
					// expander to cancel.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					}
					else if (localPlaylist != null && (res = getResources()) != null)
					{
						// Stored in the field so onStartCommand and onDestroy can cancel the
						// build.
						expander = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
						if (expander != null)
						{
							String files[] = res.getStringArray(filesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);
							String titles[] = res.getStringArray(titlesResId);
							// The expansion keeps the loaded playlist's id, title, licence, folder
							// and flags, so receivers see the same playlist id.
							expander.publicDomainRecording = localPlaylist.publicDomainRecording;
							expander.serverSideCopyright = localPlaylist.serverSideCopyright;
							expander.test = localPlaylist.test;
							expander.licence = localPlaylist.licence;
							expander.folder = localPlaylist.folder;
							// Tracks come from four parallel string arrays named by resource ids
							// from the intent.
							expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// Checked after build, so a cancel during the build is reported even if an
					// expansion was produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expansion != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						// loadedPlaylist switches to the expansion only below.
						AudioService.onPlaylistExpanded(expansion);
						// Signal success
						if (expansion != null)
						{
							final Intent signalIntent = new Intent();
							signalIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							signalIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							loadedPlaylist = expansion;
							signalIntent.putExtra(PLAYLIST_ID_EXTRA, expansion.id);
							localBroadcastManager.sendBroadcast(signalIntent);
						}
						
						// Runs after the EXPANDED broadcast; savePlaylist sets SAVING and then
						// SAVED or ERROR_SAVING, replacing EXPANDED as the stored status.
						if (save)
						{
							savePlaylist(expansion, saveFilename);
						}						
					}
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist has been loaded, so the error broadcast carries neither filename
					// nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the static loadedPlaylist, which is null until a LOAD or EXPAND has
				// succeeded or setLoadedPlaylist was called, in which case savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra(PLAYLIST_FILE_EXTRA);
				savePlaylist(loadedPlaylist, saveFilename);
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
		
	}
	
}
