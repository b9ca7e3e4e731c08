/*
 * Runs playlist work off the main thread as a queued service: a load intent reads a saved playlist
 * and keeps it only if it is fresh enough, an expand intent rebuilds the current playlist from
 * string-array resources, and a save intent writes the current playlist to a file. Each step
 * records its progress in the status field and also commits it to shared preferences, so the
 * static query methods can report it without reaching the service. The loaded or expanded playlist
 * is kept in a static field that outlives the service, and each outcome is announced with a local
 * broadcast. A cancel intent is caught in onStartCommand on the main thread, so it can mark the
 * running loader or builder as cancelled while the worker thread is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous saving, loading and expanding 
 * of a playlist. When done, send 'response' broadcasts to notify interested parties
 */
public class Audio242798_PlaylistManager extends IntentService {

    
    // Constants
    //----------------------------------------------------------------
    private static final String PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio242798" + ".PlaylistManager.";

    // SharedPreferences file name
    private static final String PREFS_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager";

    // SharedPreferences keys
    private static final String STATUS = "STATUS";

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000); used as the load age limit when the intent
     * carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    // Service actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Service intent extras for actions
    protected static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent extras for response broadcasts
    protected static final String EXTRA_STATUS = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS";
    
    // Service broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    
    // Member data
    //----------------------------------------------------------------
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy on the main
     * thread read it and set it to cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set in onCreate; every broadcast sent from onHandleIntent depends on it being set.
     */
    private LocalBroadcastManager broadcasts;
    /**
     * Set by onStartCommand when a cancel intent arrives; onHandleIntent checks it before it
     * reports a load or starts an expand.
     */
    private volatile boolean cancelled;

    // This will persist beyond the service's lifespan
    private static Playlist currentPlaylist;

    
    // Construction
    //----------------------------------------------------------------
    public Audio242798_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio242798_PlaylistManager");
    }

    
    
    // Public and protected API
    //----------------------------------------------------------------
    /**
     * Create a load playlist Intent
     *
     * @param context
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio242798_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent would use
        // the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Load a playlist and store it in memory.
     * @param filename the playlist file name
     * @param maxAgeMillisecs maximum age of playlist. if older that this, it
     *        'will be treated as not existing (0 means always fresh)
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        // Kept in the field rather than a local so that a cancel request can reach the running
        // loader.
        loader = new Playlist.PlaylistLoader();

        try {

            if (loader != null) {

                // The time is taken before the load starts, so the age is measured from the moment
                // the request began.
                long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);
                
                // On cancel, status stays LOADING and null is returned; a failure without an
                // exception sets ERROR_LOADING. The caller then checks the cancel flags.
                if(!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: a timestamp two hours before now gives 7200000 ms, which is under
                    // the one-day limit, so the playlist is FRESH; 25 hours would make it STALE.
                    long playlistAgeMillisecs = nowMillisecs - loader.timestamp;
                    
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the age check is turned off.
                    if ((maxAgeMillisecs <= 0)
                            || ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs))) {

                        // load new playlist
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // The status is already FRESH when the audio service is told about the new
                        // playlist.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            
        } catch (FileNotFoundException e) {

            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        
        } catch (IOException e) {
            
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        // Null when the load was cancelled, stale, not found or failed; the status field tells
        // these cases apart.
        return playlist;
    }

    
    /**
     * Reads the persisted status, so any context can query it while the service is running or
     * after it has stopped. It returns UNKNOWN until a status has first been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper base) {

        // By default, status is unknown
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = base.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if ((prefs != null) && prefs.contains(STATUS)) {
            String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    
    /**
     * Lets other code seed the playlist that expand and save work on, without going through a
     * load.
     */
    static void setCurrentPlaylist(Playlist current) {
    	currentPlaylist = current;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to the
     * ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while SAVING the loader is the one doing the save;
            // onDestroy leaves it alone in that state.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                    
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcasts.sendBroadcast(broadcast);

                // Returning here keeps a successful save off the error path below.
                return;
            
            } catch (IOException e) {
                
                e.printStackTrace();
            }
        }
        
        // Reached on invalid input or an IOException during the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status in memory for this instance and in shared preferences for the static
     * getters. commit() writes synchronously, so a getStatus call made just after this already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        
        // The status extra is taken from the field, so callers must call setStatus before this to
        // report the right reason. A null filename or id is left out of the intent.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcasts.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * Like the two checks below, this reads the persisted status rather than the instance field,
	 * so it can be called with any context.
	 */
	static boolean isExpanding(ContextWrapper context) {

		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		
		if(status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        boolean loading = false;
        PlaylistStatus status = getStatus(context);
        
        if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
        	loading = true;
        }
        
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        boolean saving = false;
        PlaylistStatus status = getStatus(context);
        
        if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        
        return saving;
    }

    
    // Override superclass
    //----------------------------------------------------------------
    @Override
    public void onCreate() {
        // Created here so it is ready before the first intent reaches onHandleIntent.
        super.onCreate();
        // Broadcasts
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

		// A loader that is saving is not cancelled, so a save already under way can finish writing
		// its file.
		if(status != PlaylistStatus.SAVING) {

	    	// Stop loader
	        if((loader != null) && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
		}

        // Kill builder
    	if((builder != null) && (builder.isPending() || builder.isRunning())) {
            // The builder is cancelled whatever the status, so an expand in progress stops.
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time, in the order they arrived.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
    	
    	if(intent != null) {

    		final String action = intent.getAction();
    		
	    	if(ACTION_LOAD.equals(action)) {

	    		// Persisted before any work starts, so isLoadingOrExpanding reports true for the
	    		// whole load.
	    		setStatus(PlaylistStatus.LOADING);

		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Falls back to one day if the extra is absent; createLoadIntent always sends 0,
		        // meaning no limit.
		        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
		        
		        if((filename == null) || "".equals(filename)) {

		            // Can't do anything here...
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		            return;
		        }

		        // If an older instance of the playlist was previously saved,
		        // it will be first loaded into memory
	            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// The builder check also catches a builder from an earlier expand in this instance
				// that was cancelled.
				if(cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((builder != null) && builder.isCancelled())) {

		            // If loading or expanding was cancelled, stop here
					setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
					return;
				}
				
		        if(playlist != null) {

                    if(playlist != null) {

                        // Send a 'playlist loaded' broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist get this one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcasts.sendBroadcast(broadcast);
                    }

		        } else {

                    // Send a 'playlist not loaded' broadcast
                    Intent broadcast = new Intent();
                    // Sent for stale, missing and failed loads alike.
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcasts.sendBroadcast(broadcast);
		        }

	    	} else if(ACTION_EXPAND.equals(action)) {

	    		// Persisted first, so isExpanding and the other checks report true while the
	    		// tracks are built.
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// Try to get playlist
	            Playlist playlist = null;
		        // Copied to a local because the static field can be replaced by other calls while
		        // this runs.
		        final Playlist parent = currentPlaylist;
		        
		        if(parent != null) {

		            final String playlistId = parent.id;
			        // Each resource id defaults to 0 when its extra is absent.
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        final String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // Saving needs the extra to be true and the filename to be non-empty. A null
			        // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    		if(cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, parent.id);
	        			return;
		    		} else if(parent != null) {

		    			Resources resources = getResources();
		    			
		    			if(resources != null) {

				    	    // Stored in the field so that onStartCommand and onDestroy can cancel
				    	    // the build.
				    	    builder = new Playlist.PlaylistBuilder(parent.id, parent.title);
					    	
					    	if(builder != null) {
					        
                                final String [] filenames = resources.getStringArray(filesResId);
                                final String [] titles = resources.getStringArray(titlesResId);
                                final String [] descriptions = resources.getStringArray(descriptionsResId);
                                final String [] trackTypes = resources.getStringArray(trackTypeResId);

                                // The expanded playlist takes its id, title and other metadata
                                // from the parent, so only the track list changes.
                                builder.artist = parent.artist;
                                builder.album = parent.album;
                                builder.genre = parent.genre;
                                builder.imageUrl = parent.imageUrl;

                                builder.folder = parent.folder;
                                playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
					        }
		    			}
		    		}

	    		    // Checked after building, because a cancel can arrive from the main thread
	    		    // while tracks are being added.
	    		    if(((builder != null) && builder.isCancelled())) {
	    		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		    	broadcastError(null, playlistId);
	    		    	return;
	    		    }
	    	        
	    		    if(playlist != null) {

	    		        setStatus(PlaylistStatus.EXPANDED);

	    		        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null) {

                            // Send a 'playlist expanded' broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the parent as the current one before
                            // the broadcast is sent.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcasts.sendBroadcast(broadcast);
                        }

                        // If requested, save playlist to a file
	    		        if(saveAfterExpanding) {
	    		            // The status then goes from EXPANDED to SAVING and then to SAVED or
	    		            // ERROR_SAVING, and the saved broadcast follows the expanded one.
	    		            savePlaylist(playlist, filename);
	    		        }

	    		    } else {
	                    // Reached when no resources were available or the builder produced no
	                    // playlist.
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	    		    }

	    		} else {
	                // Expanding needs a current playlist from an earlier load or from
	                // setCurrentPlaylist.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}

	    	} else if(ACTION_SAVE.equals(action)) {

	    		// Saves whatever playlist is current at the moment this intent is handled;
	    		// savePlaylist sets SAVING again itself.
	    		setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

	    	} else if(ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand()
	    	}
        }
	}

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind the running task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
    	if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {

            	// If loading or expanding, cancel here
            	cancelled = true;
            	
            	if(loader != null) {
                    // The loader's state is set directly rather than through a method call.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            	
                if(builder != null) {
                	builder.cancel();
                }
            	
                // Stop self (this will cancel operations in onDestroy())
            	stopSelf();
            }
    	}
    	
    	// The super call still queues every intent, including a cancel, which onHandleIntent then
    	// passes over.
    	return super.onStartCommand(intent, flags, startId);
    }
}
