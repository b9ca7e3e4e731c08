/*
 * Runs playlist work one request at a time on a background worker thread: loading a playlist file,
 * building an expanded copy of the current playlist from string-array resources, and saving the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static getters with just a
 * Context. Each outcome goes out as a local broadcast whose action starts with getActionPrefix().
 * The loaded or expanded playlist is kept in a static field shared with the package, and expansion
 * needs one already placed there, while cancellation arrives through onStartCommand on the main
 * thread and marks the active loader and builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio238729_PlaylistManager extends IntentService {
  /**
   * An IntentService must always have a constructor that calls the super
   * constructor. The string supplied to the super constructor is used to give a
   * name to the IntentService's internal worker thread.
   */
  public Audio238729_PlaylistManager() {
    super("Audio238729_PlaylistManager");
  }

  /**
   * Actions and broadcasts start with ACTION_BASE_NAME but extra keys start with PACKAGE_NAME, so
   * the load action is ...aa.Audio238729.PlaylistManager.action.LOAD while the file name extra is
   * ...aa.PlaylistManager.extra.FILENAME; senders must use these constants rather than rebuild the
   * strings.
   */
  private static final String ACTION_BASE_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio238729.";
  private static final String PACKAGE_NAME = "com.mivorio.canto.de.passaros.sibite.aa.";
  private static final String BROADCAST_BASE_NAME = "broadcast.";

  private static final String SERVICE_NAME = "PlaylistManager";
  private static final String ACTION_LOAD = ACTION_BASE_NAME + SERVICE_NAME +
      ".action.LOAD";
  private static final String ACTION_EXPAND =
      ACTION_BASE_NAME + SERVICE_NAME + ".action.EXPAND";
  private static final String ACTION_SAVE =
      ACTION_BASE_NAME + SERVICE_NAME + ".action.SAVE";
  private static final String ACTION_CANCEL =
      ACTION_BASE_NAME + SERVICE_NAME + ".action.CANCEL";

  /**
   * Broadcast actions insert "broadcast." after the service name, e.g.
   * ...aa.Audio238729.PlaylistManager.broadcast.ERROR, so they share getActionPrefix() with the
   * request actions.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_BASE_NAME + SERVICE_NAME + "." + BROADCAST_BASE_NAME +
      "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_BASE_NAME + SERVICE_NAME + "." + BROADCAST_BASE_NAME +
           "PLAYLIST_NOT_LOADED";
  
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_BASE_NAME + SERVICE_NAME + "." + BROADCAST_BASE_NAME +
           "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_BASE_NAME + SERVICE_NAME + "." + BROADCAST_BASE_NAME +
          "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      ACTION_BASE_NAME + SERVICE_NAME + "." + BROADCAST_BASE_NAME +
          "ERROR";

  private static final String PLAYLIST_EXTRA_BASE_NAME =
      PACKAGE_NAME + SERVICE_NAME + ".";
  private static final String EXTRA_FILENAME =
      PLAYLIST_EXTRA_BASE_NAME + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      PLAYLIST_EXTRA_BASE_NAME + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID =
      PLAYLIST_EXTRA_BASE_NAME + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      PLAYLIST_EXTRA_BASE_NAME + "extra.STATUS";

  private static final String EXTRA_FILES_RES_ID =
      PLAYLIST_EXTRA_BASE_NAME + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      PLAYLIST_EXTRA_BASE_NAME + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      PLAYLIST_EXTRA_BASE_NAME + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      PLAYLIST_EXTRA_BASE_NAME + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      PLAYLIST_EXTRA_BASE_NAME + "extra.SAVE_AFTER_EXPANDING";

  /**
   * The preferences file name equals getActionPrefix() without its trailing dot; one key holds the
   * status enum name, written by setStatus and read by the static getters.
   */
  private static final String STATUS_PREFERENCES = ACTION_BASE_NAME + SERVICE_NAME;
  private static final String STATUS_PREFERENCES_KEY = "STATUS";

  /**
   * Every action and broadcast name begins with this text, which ends in a dot, so receivers can
   * match them all with startsWith.
   */
  public static String getActionPrefix() {
    return ACTION_BASE_NAME + SERVICE_NAME + ".";
  }

  /**
   * Static so the playlist outlives a single service instance within the process; load and expand
   * write it, expand and save read it, so EXPAND fails unless a load or setCurrentPlaylist came
   * first.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced for each load and each save; volatile because onStartCommand and onDestroy on the
   * main thread mark it cancelled while the worker thread uses it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a CANCEL request, so while this instance lives each later load or expand it
   * handles takes the cancelled path.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcasts read this field, not the preferences,
   * for their status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
   * stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS_PREFERENCES_KEY)) {
      status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCES_KEY,
                                                        PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }

  /**
   * Writes the field and the preferences together; commit() writes synchronously, so a getStatus
   * call made after this returns reads the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences =
      getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(STATUS_PREFERENCES_KEY, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Same read as getStatus, true only for LOADING or EXPANDING; any other stored value, or none at
   * all, gives false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS_PREFERENCES_KEY)) {
      status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCES_KEY,
                                                        PlaylistStatus.UNKNOWN.name()));
    }
    
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * A maximum age of 0 is treated by loadPlaylist as no age limit, so a stored file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String file) {
    Intent loadIntent =
      new Intent(ACTION_LOAD, null, context, Audio238729_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, file);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return loadIntent;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    // Created here because onCreate runs before any intent is handled, so every broadcast method
    // can rely on it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the worker thread, one intent at a time in arrival order; each branch sets a starting
   * status, and a CANCEL that reaches here does nothing because onStartCommand already acted on
   * it.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName =
          intent.getStringExtra(EXTRA_FILENAME);

        // The default applies only when the extra is missing: 86400000 ms is 24 hours, while
        // intents from createLoadIntent carry 0.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                            86400000L);
        
        // If we have a file name get the contents.
        if (fileName != null && !"".equals(fileName)) {
          // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
          // leaves LOADING when its loader was cancelled), and the not-loaded broadcast below
          // passes that status on.
          final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
          // If we cancelled the load, clean up and return.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            // Checked after the load, so it catches a CANCEL that arrived during the load as well
            // as one that came before; the error carries the file name but no playlist id.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          // Broadcast whether or not we succeeded.
          if (playlist != null) {
            if (playlist != null) {

              // Create an Intent to broadcast the results.
              Intent intentFinished = new Intent();
              // The playlist is made current before the broadcast is sent, so a receiver calling
              // getCurrentPlaylist sees it; the status stays FRESH.
              intentFinished.setAction(BROADCAST_PLAYLIST_LOADED);
              intentFinished.addCategory(Intent.CATEGORY_DEFAULT);
              
              // Add the playlist to our cache.
              setCurrentPlaylist(playlist);
              
              // Add the file we got it from and the playlist id.
              intentFinished.putExtra(EXTRA_FILENAME, fileName);
              intentFinished.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(intentFinished);
            }
          } else {
            // Tell everyone the playlist was not loaded.
              Intent intentFinished = new Intent();
              // Receivers get the status name, e.g. STALE when the file was older than the maximum
              // age, plus the file name, but no playlist id.
              intentFinished.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              intentFinished.addCategory(Intent.CATEGORY_DEFAULT);
              intentFinished.putExtra(EXTRA_STATUS, status.name());
              intentFinished.putExtra(EXTRA_FILENAME, fileName);
              broadcaster.sendBroadcast(intentFinished);    
          }
          return;
        // We have no file name to load
        } else {
          // Reached for a null or empty file name; with a null name the error broadcast carries no
          // file name extra, with an empty one it carries "".
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // The builder reuses the current playlist's id and title, so the expanded playlist
        // replaces it under the same id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        // Nothing to expand without a current playlist.
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String newPlaylistId = playlist.id;
        // Each resource id extra must name a string array; the default 0 is not a valid id, and
        // getStringArray throws Resources.NotFoundException for it.
        final int filesId =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesId =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsId =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String fileName =
          intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a file name other than the empty string; a missing name passes
        // this test, and savePlaylist then ends with ERROR_SAVING.
        final boolean saveAfterExpanding =
          (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
          !"".equals(fileName));

        Playlist newPlaylist = null;
        // A CANCEL already received ends expansion before any resources are read, reporting the
        // playlist id rather than a file name.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, newPlaylistId);
          return;
        // Get the resources with all of the pieces of info we need.
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Get the new playlist.
            expander =
                new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (expander != null) {
              final String[] files =
                resources.getStringArray(filesId);
              final String[] titles =
                resources.getStringArray(titlesId);
              final String[] descriptions =
                resources.getStringArray(descriptionsId);
              final String[] trackTypes =
                resources.getStringArray(trackTypesId);
              // Copies from the current playlist the metadata the builder constructor does not
              // take.
              expander.artist = playlist.artist;
              expander.description = playlist.description;
              expander.album = playlist.album;
              expander.imageUrl = playlist.imageUrl;
              expander.folder = playlist.folder;
              newPlaylist = expander.addTracks(files, titles,
                                       descriptions, trackTypes).build();
            }
          }
        }
        // If we cancelled the expansion, clean up and return.
        if (expander != null && expander.isCancelled()) {
          // A cancel that reached the builder during addTracks or build wins over the result, even
          // when newPlaylist is non-null.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, newPlaylistId);
          return;
        }
        if (newPlaylist != null) {
          // AudioService.onPlaylistExpanded is called before the playlist becomes current and
          // before the broadcast goes out.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(newPlaylist);
          if (newPlaylist != null) {

            // Create an Intent to broadcast the results.
            Intent intentFinished = new Intent();
            intentFinished.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFinished.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            intentFinished.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(intentFinished);
          }
          // The save runs in the same worker call, so its SAVING, SAVED or ERROR_SAVING status
          // overwrites EXPANDED and a second broadcast follows the expanded one.
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, fileName);
          }
        } else {
          // Reached when getResources() or the builder gave no playlist; the error carries the id
          // of the playlist being expanded.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, newPlaylistId);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current when this intent is handled, not when it was sent;
        // with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getCurrentPlaylist();
        final String fileName =
          intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Do not set state here.
      }
    }
  }

  /**
   * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
   * null and leaves its reason in the status. Example: limit 86400000 and a file stamped 3600000
   * ms before now gives age 3600000, within range, so FRESH; a stamp later than now gives a
   * negative age and STALE unless the limit is 0 or less.
   */
  private Playlist loadPlaylist(final String fileName,
                   final long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null) {
    	try {
    		// Taken before the load, so time spent reading does not add to the age.
    		long now = System.currentTimeMillis();
    		loader.load(this, fileName);
    		// A cancelled loader returns null without changing the status, leaving the caller's
    		// cancel check to set CANCELLED_LOADING.
    		if (loader.isCancelled() || loader.hasFailed()) {
    			if (!loader.isCancelled()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return playlist;
    		}
    		// We have a file
    		long age = now - loader.timestamp;
            if (maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds) {
            	playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);                
            } else {
              setStatus(PlaylistStatus.STALE);
            }
    	} catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    }
    return playlist;
  }

  /**
   * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error broadcast,
   * then writes through a new loader wrapping the playlist.
   */
  private void savePlaylist(Playlist playlist, final String file) {
    if (playlist == null || file == null || "".equals(file)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(file, null);
    	return;
    }
    setStatus(PlaylistStatus.SAVING);
	// Replacing the field means a later CANCEL or onDestroy acts on this save loader; onDestroy
	// leaves it alone while the status is SAVING.
	loader = new Playlist.PlaylistLoader(playlist);
    if(loader == null)
    	return;
    try {
      // SAVED and the saved broadcast follow only when save returns without an IOException.
      loader.save(this, file);
      setStatus(PlaylistStatus.SAVED);
      // Broadcast success.
      Intent intentSave = new Intent();
      intentSave.setAction(BROADCAST_PLAYLIST_SAVED);
      intentSave.addCategory(Intent.CATEGORY_DEFAULT);
      intentSave.putExtra(EXTRA_FILENAME, file);
      broadcaster.sendBroadcast(intentSave);
    } catch (IOException e) {
  		e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(file, null);
    }
  }
  
  /**
   * Sends the current status name with every error and adds the file name and playlist id only
   * when non-null, so receivers must allow either extra to be absent.
   */
  private void broadcastError(String fileName, String playlistId) {
    // Broadcast error.
    Intent intentError = new Intent();
    intentError.setAction(BROADCAST_ERROR);
    intentError.addCategory(Intent.CATEGORY_DEFAULT);
    intentError.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intentError.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intentError);
  }
  
  @Override
  public void onDestroy() {
    // A loader is marked cancelled only if it is pending or running and no save is in progress, so
    // destroying the service mid-save does not flag the save loader.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state =
        Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the worker
   * is still busy instead of waiting behind the current request.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
        	loader.state =
        			Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf asks the system to stop the service, which leads to onDestroy.
        stopSelf();
      }
    }
    // The superclass queues every intent for onHandleIntent, CANCEL included, where it is ignored.
    return super.onStartCommand(intent, flags, startId);
  }

}
