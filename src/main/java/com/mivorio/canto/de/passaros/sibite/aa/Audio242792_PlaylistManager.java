/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status both in a field and in shared preferences, and reports each
 * outcome as a local broadcast. LOAD reads a file and can reject it as stale by age. EXPAND builds
 * a new playlist from lastPlaylist plus tracks taken from resource string arrays, and can save it
 * afterwards. SAVE writes lastPlaylist to a file. CANCEL is caught in onStartCommand on the
 * calling thread, and onHandleIntent checks the resulting flags once its work returns.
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
public class Audio242792_PlaylistManager extends IntentService {
	/**
	 * Written by setStatus on the worker thread and read by onDestroy and broadcastError, so it is
	 * volatile to be seen across threads.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request and never cleared in this class, so every later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances; EXPAND and SAVE read their source from here, set
	 * by a prior LOAD, EXPAND or setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	public Audio242792_PlaylistManager() {
		super("Audio242792_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Passes a max age of 0, which skips the staleness test in loadPlaylist; an intent without
	 * this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.action.LOAD", null, context,
				Audio242792_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0l);
		return intent;
	}

	/**
	 * Returns a playlist only when the load succeeds and is not stale. Otherwise it returns null
	 * and leaves status as STALE, NOT_FOUND, ERROR_LOADING or, on cancel, LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		PlaylistStatus newStatus;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					// A failed read sets ERROR_LOADING. A cancel leaves LOADING for onHandleIntent.
					newStatus = loader.isCancelled() ? null : PlaylistStatus.ERROR_LOADING;
				} else {
					// A timestamp later than now gives a negative age, which also counts as stale.
					// With the 86,400,000 ms default, a file aged 90,000,000 ms is stale.
					long ageMilliSecs = now - loader.timestamp;
					if (maxAgeMilliSecs > 0
							&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
						newStatus = null;
					} else {
						// AudioService is told of the playlist here, before onHandleIntent checks
						// for cancellation or broadcasts.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						newStatus = null;
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// A null value means status was already set (STALE or FRESH) or a cancel left it at
			// LOADING.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;

	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context
				.getSharedPreferences(
						"com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager",
						Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Action strings are built from this prefix, but the extra keys use a different literal
	 * prefix, so extras must be written with their full keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast. Success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					// Replaces any earlier loader; onDestroy leaves this loader alone while status
					// is SAVING.
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader == null) {
						return;
					}
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent mIntent = new Intent();
						mIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_SAVED");
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						mIntent.putExtra(
								"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(mIntent);

						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus called from other components sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.canto.de.passaros.sibite.aa.Audio242792.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent mIntent = new Intent();
		mIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra(
				"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			mIntent.putExtra(
					"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlist_id != null) {
			mIntent.putExtra(
					"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID",
					playlist_id);
		}
		broadcastManager.sendBroadcast(mIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers read the persisted value, which stays readable after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written and is not cancelled;
		// otherwise a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME");
				// Default age limit: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent
						.getLongExtra(
								"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000l);
				if (filename != null) {
					if (!"".equals(filename)) {
						Playlist playlist = loadPlaylist(filename,
								maxAgeMillisecs);

						// Check if canceled.
						if (cancelled || (loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}

						if (playlist != null) {
							// Broadcast loaded playlist.
							if (playlist != null) {
								Intent mIntent = new Intent();
								mIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								mIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers can fetch it through
								// getLastPlaylist.
								lastPlaylist = playlist;
								mIntent.putExtra(
										"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
										filename);
								mIntent.putExtra(
										"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(mIntent);
							}
						} else {
							// The status is STALE, NOT_FOUND or ERROR_LOADING.
							Intent mIntent = new Intent();
							mIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							mIntent.putExtra(
									"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS",
									status.name());
							mIntent.putExtra(
									"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(mIntent);
						}
						return;
					}
				}
				// Reached when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist source = lastPlaylist;
				if (source != null) {
					String playlist_id = source.id;
					// The four resource IDs default to 0, which names no resource, so
					// getStringArray throws unless the sender supplies all four.
					int files_res_id = intent
							.getIntExtra(
									"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titles_res_id = intent
							.getIntExtra(
									"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptions_res_id = intent
							.getIntExtra(
									"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int track_types_res_id = intent
							.getIntExtra(
									"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME");
					// A missing filename makes the empty-string test true, so the flag alone
					// decides; savePlaylist then reports ERROR_SAVING for the null name.
					boolean save_after_expanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else { // Expand
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the source's id and title, then the source's
							// metadata fields are copied across before the tracks are added.
							expander = new Playlist.PlaylistBuilder(source.id,
									source.title);
							if (expander != null) {
								String[] newTrackFiles = resources
										.getStringArray(files_res_id);
								String[] newtrackTitles = resources
										.getStringArray(titles_res_id);
								String[] newtrackDescriptions = resources
										.getStringArray(descriptions_res_id);
								String[] newtrackTypes = resources
										.getStringArray(track_types_res_id);
								expander.creator = source.creator;
								expander.info = source.info;
								expander.annotation = source.annotation;
								expander.image = source.image;
								expander.folder = source.folder;
								playlist = expander.addTracks(newTrackFiles,
										newtrackTitles, newtrackDescriptions,
										newtrackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// Check if canceled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}

					// Broadcast expanded
					if (playlist != null) {
						// EXPANDED is set and AudioService is notified before the broadcast; an
						// optional save then moves status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent mIntent = new Intent();
							mIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							mIntent.putExtra(
									"com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(mIntent);
						}
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
					return;
				}
				// No lastPlaylist exists to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded, expanded or set; if none exists,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				String filename = intent
						.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here, before queueing, because a queued intent would wait behind
			// the running task. The intent is still passed to super and queued, where
			// onHandleIntent ignores it.
			if ((getActionPrefix() + "action.CANCEL").equals(intent
					.getAction())) {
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
}
