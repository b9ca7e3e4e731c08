/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and recording a status both in a field and in private shared preferences. A
 * LOAD intent, for example from createLoadIntent, reads a file through a PlaylistLoader, checks
 * its age and on success stores the result in the static currentPlaylist. EXPAND builds a larger
 * playlist from that current playlist plus string-array resources and can save it afterwards,
 * while SAVE writes the current playlist to a file. CANCEL is caught in onStartCommand on the main
 * thread, which flags the worker and cancels the shared loader and builder. The static
 * isExpanding, isLoading and isSaving methods read the stored status.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238746_PlaylistManager extends IntentService {

  private static final String PREFS_NAME = "com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  private static final String BROADCAST_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.";
  private static final String ACTION_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.action.";
  private static final String HANDLED_ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String HANDLED_ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String HANDLED_ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String HANDLED_ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  private static final String EXTRA_BASE = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
  private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SOURCE_FILES_ARRAY_ID = EXTRA_BASE + "FILES_RES_ID";
  private static final String EXTRA_SOURCE_TITLES_ARRAY_ID = EXTRA_BASE + "TITLES_RES_ID";
  private static final String EXTRA_SOURCE_DESCRIPTIONS_ARRAY_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_SOURCE_TRACKTYPES_ARRAY_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

  /**
   * Written on the worker thread in onHandleIntent, loadPlaylist and savePlaylist, and read on the
   * main thread by onStartCommand and onDestroy to cancel them; volatile makes the new object
   * visible across those threads.
   */
  private volatile Playlist.PlaylistLoader playlistIo;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent on the main thread and checked by the worker after a load and before an
   * expand; nothing in this class clears it again.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value setStatus wrote to preferences; broadcastError and the not-loaded
   * broadcast put its name into their intents.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance; set by a successful load or expand and by
   * setCurrentPlaylist, and read as the base for EXPAND and the source for SAVE.
   */
  private static Playlist currentPlaylist;

  public Audio238746_PlaylistManager()
  {
    super("Audio238746_PlaylistManager");
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading, and isSaving below counts it too, matching an expand that
   * can end in a save.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader is left alone, so a running save is not marked cancelled
    // when the service is destroyed.
    if(status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
      playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if(expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches
    // the loader or builder while another intent is still inside onHandleIntent; the intent is
    // still passed to super and later reaches onHandleIntent, which does nothing with it.
    if(intent != null) {
      String action = intent.getAction();
      if(HANDLED_ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if(playlistIo != null) {
          playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null) {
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
      if (HANDLED_ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day count as stale; createLoadIntent passes 0,
        // which loadPlaylist treats as no age limit.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // A load counts as cancelled if the flag was set, the loader was cancelled, or a builder
          // left from an earlier expand was cancelled.
          if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              Intent broadCast = new Intent();
              broadCast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
              broadCast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadCast.putExtra(EXTRA_FILENAME, filename);
              broadCast.putExtra(EXTRA_BASE + "PLAYLIST_ID",playlist.id);
              broadcastManager.sendBroadcast(broadCast);
            } else {
              Intent broadCast = new Intent();
              broadCast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
              broadCast.addCategory(Intent.CATEGORY_DEFAULT);
              // Status here is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
              broadCast.putExtra(EXTRA_BASE + "STATUS", status.name());
              broadCast.putExtra(EXTRA_BASE + "FILENAME", filename);
              broadcastManager.sendBroadcast(broadCast);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (HANDLED_ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes one snapshot of the static playlist so a later change to currentPlaylist does not
        // alter this run.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String basePlaylistId = basePlaylist.id;
        Playlist expandedPlaylist = null;
        // Missing extras default to resource id 0.
        int filesId = intent.getIntExtra(EXTRA_SOURCE_FILES_ARRAY_ID, 0);
        int titlesId = intent.getIntExtra(EXTRA_SOURCE_TITLES_ARRAY_ID, 0);
        int descsId = intent.getIntExtra(EXTRA_SOURCE_DESCRIPTIONS_ARRAY_ID, 0);
        int typesId = intent.getIntExtra(EXTRA_SOURCE_TRACKTYPES_ARRAY_ID, 0);
        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a filename other than an empty string; a null filename passes
        // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
        boolean savePlaylist = !"".equals(saveFilename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        } else if(basePlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            // Stored in the field before building, so a CANCEL arriving during addTracks or build
            // can call cancel on this same builder.
            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
            if(expander != null) {
              String files[] = res.getStringArray(filesId);
              String titles[] = res.getStringArray(titlesId);
              String descs[] = res.getStringArray(descsId);
              String types[] = res.getStringArray(typesId);
              Playlist.PlaylistBuilder builder = expander;
              builder.description = basePlaylist.description;
              builder.author = basePlaylist.author;
              builder.imageUrl = basePlaylist.imageUrl;
              builder.link = basePlaylist.link;
              builder.folder = basePlaylist.folder;
              expandedPlaylist = builder.addTracks(files,titles,descs,types).build();
            }
          }
        }
        // A cancelled builder wins even if build returned a playlist, so no EXPANDED status or
        // broadcast follows a cancel.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) { // Do this before saving the result!
            Intent broadCast = new Intent();
            broadCast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            broadCast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadCast.putExtra(EXTRA_BASE + "PLAYLIST_ID",expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadCast);
          }
          if(savePlaylist) {
            savePlaylist(expandedPlaylist,saveFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, basePlaylistId);
        }
      } else if (HANDLED_ACTION_SAVE.equals(action)) {
          // Saves whatever currentPlaylist holds at this moment; a null playlist or a missing or
          // empty filename ends in ERROR_SAVING and an ERROR broadcast.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (HANDLED_ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  private Playlist loadPlaylist(String filename, long maxAge)
  {
    playlistIo = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if(playlistIo != null) {
      try {
        // Age is measured from when the load began, not from when it finished.
        long startTime = System.currentTimeMillis();
        playlistIo.load(this, filename);
        if(!playlistIo.isCancelled()) {
          // A failed read sets ERROR_LOADING and returns null.
          if (playlistIo.hasFailed()) {
            // nothing was loaded
            setStatus(PlaylistStatus.ERROR_LOADING);
          } else {
            long creationTime = playlistIo.timestamp;
            long age = startTime - creationTime;
            // Example: start 10,000 ms and timestamp 4,000 ms give age 6,000; with maxAge 5,000
            // the playlist is STALE, with maxAge 0 it is FRESH. A timestamp later than the start
            // gives a negative age, which is STALE unless maxAge is 0 or less.
            if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
              playlist = playlistIo.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(playlist);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          }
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

  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if(playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces the field while status is SAVING, which is what keeps onDestroy
      // from cancelling it.
      playlistIo = new Playlist.PlaylistLoader(playlist);
      if(playlistIo == null) {
        return;
      }
      try {
        playlistIo.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        saved = true;
        Intent broadCast = new Intent();
        broadCast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadCast);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Null inputs and an IOException from save both end here; only a completed save skips the
    // error status and broadcast.
    if(!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes synchronously, so a getStatus call from another component right after this
    // returns sees the new value.
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent broadCast = new Intent();
    broadCast.setAction(BROADCAST_PREFIX + "ERROR");
    broadCast.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status name so receivers can tell which failure occurred; filename and
    // playlist id are added only when non-null.
    broadCast.putExtra(EXTRA_BASE + "STATUS", status.name());
    if(fileName != null) {
      broadCast.putExtra(EXTRA_BASE + "FILENAME", fileName);
    }
    if(playlistId != null) {
      broadCast.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadCast);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(HANDLED_ACTION_LOAD,null,context,Audio238746_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME,filename);
    intent.putExtra(EXTRA_MAX_AGE,0L);
    return intent;
  }

  public static String getPrefix() {
    return PREFS_NAME + ".";
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    // Returns UNKNOWN if no status was ever written; a stored name that matches no PlaylistStatus
    // constant makes valueOf throw IllegalArgumentException.
    if(preferences != null && preferences.contains(PREF_STATUS)) {
      String status = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(status);
    }
    return result;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
