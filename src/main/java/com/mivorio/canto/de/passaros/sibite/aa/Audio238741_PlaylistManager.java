/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and keeps it only when it is fresh enough, EXPAND rebuilds the current playlist
 * with tracks from string-array resources, and SAVE writes the current playlist to a file. The
 * static currentPlaylist links the actions, so EXPAND and SAVE need an earlier LOAD, EXPAND or
 * setCurrentPlaylist. Each status goes to a field and to SharedPreferences, where the static
 * helpers read it. Each outcome is announced by a local broadcast. CANCEL is handled in
 * onStartCommand, which flags the running loader or builder at once.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistBuilder;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistLoader;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238741_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names; it differs from the extras prefix below, so receivers
	 * must match each name exactly.
	 */
	private static final String ME = "com.mivorio.canto.de.passaros.sibite.aa.Audio238741.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio238741.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = ME + "action.LOAD";
	private static final String ACTION_EXPAND = ME + "action.EXPAND";
	private static final String ACTION_SAVE = ME + "action.SAVE";
	private static final String ACTION_CANCEL = ME + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ME + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ME + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ME + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ME + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ME + "broadcast.ERROR";

	// the extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Mirrors the last value passed to setStatus; volatile because onHandleIntent writes it on the
	 * worker thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on a CANCEL intent; nothing in this class clears it, so every
	 * later LOAD or EXPAND handled by this instance reports a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field, like playlistExpander, so onStartCommand and onDestroy can mark the running
	 * work as cancelled.
	 */
	private volatile PlaylistLoader fileLoader;
	private volatile PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives each service instance; set by a successful LOAD or EXPAND
	 * and by setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	public Audio238741_PlaylistManager()
	{
		super("Audio238741_PlaylistManager");
	}
	

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any readable file is
	 * accepted; an intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio238741_PlaylistManager.class
		);
		
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}


	/**
	 * Returns the playlist only when the loader succeeds and the file is fresh enough; the other
	 * handled outcomes return null and leave the reason in status as STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		try
		{
			fileLoader = new PlaylistLoader();
			
            if(fileLoader != null)
            {
            	// The current time is taken before loading; subtracting the file's timestamp below
            	// turns it into the file's age.
            	long ageMillisecs = System.currentTimeMillis();
                
            	fileLoader.load(this, filename);

                if(fileLoader.isCancelled() || fileLoader.hasFailed())
                {
                	// cancelled or failed. a cancel is reported later as CANCELLED_LOADING.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                	ageMillisecs -= fileLoader.timestamp;
                	
                	// Example: with maxAgeMillisecs 86,400,000 (24 hours), a file stamped
                	// 90,000,000 ms before the start has age 90,000,000 and is STALE; a future
                	// timestamp gives a negative age and is STALE too, while a max age of 0 or
                	// less accepts any age.
                	if((maxAgeMillisecs <= 0l) || ((ageMillisecs >= 0l) && (ageMillisecs <= maxAgeMillisecs)))
                	{
						result = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
                	}
                	else
                	{
                		setStatus(PlaylistStatus.STALE);
                	}
                }
            }
		}
		catch(FileNotFoundException e)
		{
			// This catch must come before the IOException one, because FileNotFoundException is
			// its subclass and the later catch would otherwise not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if((sharedPrefs != null) && sharedPrefs.contains(PREF_STATUS))
		{
			String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}
	
	
	public static String getPreferencesName()
	{
		return PREFS_NAME;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input fails at once with ERROR_SAVING; otherwise status is SAVING during the
	 * write, which keeps onDestroy from cancelling the loader, then SAVED or ERROR_SAVING, each
	 * followed by a broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a LOAD with one that wraps the playlist for writing.
			fileLoader = new PlaylistLoader(playlist);
			
			try
			{
				if(fileLoader != null)
				{
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					{
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent);
					}
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	
	/**
	 * commit writes synchronously, so once this returns, readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// persist the status so that readStatus() can see it
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
			
			if(prefsEdit != null)
			{
				prefsEdit.putString(PREF_STATUS, newStatus.name());
				prefsEdit.commit();
			}
		}
	}
	
	
	/**
	 * The broadcast carries the current status name, so callers set the failing status first, as
	 * every caller here does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * These helpers read the persisted status, not the field, so callers need no instance of this
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast is sent from onHandleIntent, which runs only after onCreate has set
		// this.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		if((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
		{
			// don't cancel while saving
			fileLoader.state = LoaderState.CANCELLED;
		}
		
		// Unlike the loader, the expander is cancelled whatever the status.
		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 24 × 60 × 60 × 1000 = 86,400,000 ms; intents
				// from createLoadIntent always carry 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
				Playlist loadedPlaylist = null;
				
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancel is checked after loading and wins over any result, replacing the
					// ERROR_LOADING that loadPlaylist sets for a cancelled loader; a cancelled
					// expander left from an earlier EXPAND in this instance also counts.
					if(cancelled
						|| ((fileLoader != null) && fileLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())
					)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(loadedPlaylist != null)
					{
						if(loadedPlaylist != null)
						{
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before the broadcast goes out, so
								// receivers that call getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
					}
					else
					{
						Intent intent_NotLoaded = new Intent();
						intent_NotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent_NotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent_NotLoaded.putExtra(EXTRA_STATUS, status.name());
						intent_NotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent_NotLoaded);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if(playlist != null)
				{
					Playlist expandedPlaylist = null;
					String oldPlaylistId = playlist.id;
					// A missing resource ID extra leaves 0, which getStringArray below rejects
					// with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off; a missing (null) one still reads the
					// flag, and savePlaylist then fails with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outputFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					// A cancel that arrived before the build skips reading resources and returns
					// at once.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// Stored in playlistExpander so onStartCommand and onDestroy can
							// cancel it while tracks are added.
							playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
							if(playlistExpander != null)
							{
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// inherit the settings from the old playlist
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.autoPlay = playlist.autoPlay;
								playlistExpander.autoAdvance = playlist.autoAdvance;

								playlistExpander.folder = playlist.folder;
								expandedPlaylist = playlistExpander.addTracks(
									filenames,
									titles,
									descriptions,
									trackTypes
								).build();
							}
						}
					}
					
					// A cancel during the build wins over a built playlist, and the error names
					// the id read before the build.
					if((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if(expandedPlaylist != null)
					{
						// Order: status EXPANDED, AudioService notified, currentPlaylist replaced
						// and broadcast, then the optional save, whose own broadcast comes last.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null)
						{
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
						}

						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, outputFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if(ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	
	/**
	 * IntentService calls this on the main thread before it queues the intent, so CANCEL reaches a
	 * running load or expand at once rather than waiting in the queue; the intent still goes to
	 * super and is then ignored by onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if(fileLoader != null)
			{
				fileLoader.state = LoaderState.CANCELLED;
			}
			
			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}	
}
