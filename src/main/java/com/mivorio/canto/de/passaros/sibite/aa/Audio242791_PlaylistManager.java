/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions begin with the broadcast prefix.
 * Every step writes its status both to a volatile field and to a private SharedPreferences file,
 * so the static isLoading, isSaving and isExpanding checks can read progress from any context. The
 * loaded or expanded playlist is kept in a static field that outlives service instances. Expanding
 * and saving act on that field, so it must first be set by a successful load or by
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand, before they reach the queue,
 * and flag whichever loader and builder are current.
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

public class Audio242791_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager.";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String PLAYLIST_MANAGER_PREF_FILE = "com.mivorio.canto.de.passaros.sibite.aa.Audio242791.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public static final String EXTRA_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/** Default maximum playlist age (one day) when the load intent carries none. */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Static so it survives the service being destroyed once its queue is empty; the worker thread
	 * and the static accessors both read and replace it.
	 */
	private static Playlist mCurrentPlaylist = null;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so every later load or expand handled by the
	 * same instance is reported as cancelled.
	 */
	private volatile boolean mCancelled;
	/**
	 * Replaced for each load or save, and kept here so that onStartCommand and onDestroy can flag
	 * the loader that is running.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistStore;
    private volatile Playlist.PlaylistBuilder mExpander;

    /**
     * A max age of 0 turns the age check in loadPlaylist off, so a stored file is accepted however
     * old it is; a load intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio242791_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * file is not too old. Otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND,
	 * or leaves LOADING in place when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		mPlaylistStore = new Playlist.PlaylistLoader();
		if (null != mPlaylistStore) {
			try {
				// Taken before the load, so the time the load takes does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				mPlaylistStore.load(Audio242791_PlaylistManager.this, playlistFilename);
				if (!mPlaylistStore.isCancelled() && !mPlaylistStore.hasFailed()) {
					long age = now - mPlaylistStore.timestamp;
					// With maxAge 86400000 and a file timestamp 90000000 ms before now, age is
					// 90000000, which exceeds maxAge, so the status becomes STALE and null is
					// returned. A timestamp in the future gives a negative age and is also treated
					// as stale.
					if (maxAge > 0 && (age < 0 || age> maxAge)) {
						setStatus(PlaylistStatus.STALE);
	
					} else {
						playlist = mPlaylistStore.toPlaylist(Audio242791_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller sends its
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (mPlaylistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist current) {
		Audio242791_PlaylistManager.mCurrentPlaylist = current;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. A successful save broadcasts PLAYLIST_SAVED and returns early, so the error tail
	 * runs only on rejected input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (null != playlist && null != playlistFilename && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			mPlaylistStore = new Playlist.PlaylistLoader(playlist);
			if (null == mPlaylistStore) return;

			try {
				mPlaylistStore.save(Audio242791_PlaylistManager.this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				mBroadcastManager.sendBroadcast(savedIntent);
				return;

			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the next step or
	 * broadcast that other components may react to.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit) {
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the name of the current mStatus, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PREFIX + "ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (null != filename) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio242791_PlaylistManager.mCurrentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both this check and isSaving also report true while EXPANDING, since an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio242791_PlaylistManager() {
		super("Audio242791_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, because every branch of onHandleIntent can
		// broadcast.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged cancelled while SAVING, so a save that is under way on the
		// worker thread is left to finish.
		if (mStatus != PlaylistStatus.SAVING) {
			if (null != mPlaylistStore && (mPlaylistStore.isPending() || mPlaylistStore.isRunning())) {
				mPlaylistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        if (null != mExpander && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				if (null == playlistFilename || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Checked before the result, so a cancelled load is reported as
					// CANCELLED_LOADING even if a playlist came back.
					if (mCancelled || (null != mPlaylistStore && mPlaylistStore.isCancelled()) || (null != mExpander && mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared current playlist is replaced only on a successful load.
							Audio242791_PlaylistManager.mCurrentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, as set
						// inside loadPlaylist.
						notLoadedIntent.putExtra(EXTRA_STATUS, this.mStatus.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						mBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = Audio242791_PlaylistManager.mCurrentPlaylist;
				if (null == currentPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					String playlistId = currentPlaylist.id;
					// Each id must name a string-array resource, because getStringArray throws
					// Resources.NotFoundException for an id with no resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than "". A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist;
					// A cancel that arrived before this request ran ends it before any builder is
					// made.
					if (mCancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {
						expandedPlaylist = null;
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder takes the current playlist's id, title and metadata,
                            // then adds tracks from the four arrays, which are read index by index
                            // as parallel arrays.
                            mExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (null != mExpander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                mExpander.description = currentPlaylist.description;
                                mExpander.imageUrl = currentPlaylist.imageUrl;
                                mExpander.author = currentPlaylist.author;
                                mExpander.copyright = currentPlaylist.copyright;
                                mExpander.folder = currentPlaylist.folder;
                                expandedPlaylist = mExpander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
					} else {
						expandedPlaylist = null;
					}
					// A builder cancelled during addTracks or build wins over any result it
					// returned.
					if ((null != mExpander && mExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the shared playlist is replaced and
						// PLAYLIST_EXPANDED is sent. An optional save follows, which moves the
						// status on from EXPANDED to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio242791_PlaylistManager.mCurrentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							mBroadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded, expanded or set; if there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist currentPlaylist = Audio242791_PlaylistManager.mCurrentPlaylist;
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, so a cancel takes effect
		// even while the worker is busy with an earlier request. stopSelf then ends the service,
		// which runs onDestroy.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if (null != mPlaylistStore) {
				mPlaylistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != mExpander) {
				mExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
