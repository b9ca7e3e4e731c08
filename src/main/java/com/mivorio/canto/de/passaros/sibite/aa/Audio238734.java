/*
 * Drives an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService, with download state from a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes each of these. The
 * service callbacks, receivers and click handlers all share the playlist, player and cacheService
 * fields, which stay null until their connection or broadcast arrives. A playlist is either built
 * from resource arrays or comes from Audio238734_PlaylistManager through load, expand and save
 * intents, with results sent back to PlaylistManagerReceiver. Context menu actions set tracks as
 * sounds after permission checks, share them, download them or open a track info dialog fed by
 * background tasks.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.canto.de.passaros.sibite.aa.Playlist.RepeatMode;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player bar buttons and as PlaylistAdapter's item click and
 * context menu listener, so list rows and the bar drive the same playlist and player fields. Most
 * handlers test player, playlist and cacheService for null because each is filled by a later
 * callback: a service connection or a playlist broadcast.
 */
public class Audio238734 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Reconciles each playlist item's cache entry with the file on disk and with the player's live
   * state off the UI thread, then redraws the list if any entry was rewritten. The activity field
   * must be set before execute, since every step reads through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio238734 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      // Set on every rewrite of a flag or state, so onPostExecute redraws only after a real
      // change.
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Both settings are read once per pass, so a change made during the pass takes effect on
        // the next run.
        final boolean cacheEnabled = CacheSettings.isCacheEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.player != null) {
          // When the player holds another list, currentItem is AudioItem.empty(); isCurrent then
          // has no effect, because both later uses of it are paired with sameList.
          final boolean sameList = activity.playlist.isSameAs(activity.player.getPlaylist());
          final AudioItem currentItem = sameList ? activity.player.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            // Checked per item so cancel(true) from onStop ends the pass between items rather than
            // after the whole list.
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean isCurrent = item.isSameAs(currentItem);
              // Only uris the cache service already tracks are reconciled here; the current-track
              // marking further down runs for every item, cached or not.
              if (activity.cacheService.isCached(uri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                // A downloaded flag survives only if caching is enabled, the entry has a non-empty
                // file name and the file at getCachePath exists; any failed test clears the flag.
                if (cacheItem.downloaded) {
                  boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(uri)).exists();
                  if (!fileExists) {
                    activity.cacheService.setDownloadFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // An entry in DOWNLOADED state without the downloaded flag is settled either
                  // way: an existing file sets the flag, a missing one drops the state to NONE.
                  // Both outcomes count as a change.
                  boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(uri)).exists();
                  if (fileExists) {
                    activity.cacheService.setDownloadFlag(uri, true);
                  } else {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // state comes from the cacheItem fetched before the updates above. A QUEUED entry
                // starts downloading only with auto download on, and only for a cacheable item
                // that is not a live stream.
                final CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on anything other than the player's current track
                  // of this same list is stale and is reset to STOPPED.
                  if (!sameList || !isCurrent) {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The player's current track takes STREAMING or PLAYING while it plays and PAUSED
              // while paused; a stopped player leaves the mark as it is. For example, a playing
              // track for which isStreaming() is true gets STREAMING.
              if (sameList && isCurrent) {
                if (activity.player.isPlaying()) {
                  if (activity.player.isStreaming()) {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.player.isPaused()) {
                  activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no player bound, only the downloaded flag and the DOWNLOADED state are
          // reconciled, using the same file test; playing marks are left untouched.
          final int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (activity.cacheService.isCached(uri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(uri)).exists();
                  if (!fileExists) {
                    activity.cacheService.setDownloadFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(uri)).exists();
                  if (fileExists) {
                    activity.cacheService.setDownloadFlag(uri, true);
                  } else {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      // Boxed because the raw AsyncTask hands the result to onPostExecute as an Object, where it
      // is cast back.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      final Boolean changed = (Boolean) result;
      // onPostExecute runs on the UI thread. A cancelled task or an unchanged pass leaves the list
      // alone; otherwise the whole adapter is refreshed, as any row may have changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Background colour from the last toolbar swatch, applied to the music controls row.
   */
  private int toolbarColor;
  /**
   * -1 until onCreate resolves it through AppLabels; the share actions use it for their fallback
   * text.
   */
  int appLabelId = -1;
  /**
   * requestType and requestTrack hold a pending set-as-sound request across the permission dialogs
   * and the settings screen. Types 1, 2 and 3 map to ringtone, notification and alarm; -1 in
   * either means nothing is pending.
   */
  private int requestType = -1;
  private int requestTrack = -1;
  /**
   * Cancelled and dropped in onStop; onPostExecute skips the redraw once the task is cancelled.
   */
  private CacheSyncTask cacheTask;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused so a new message replaces the one on screen instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Tint for lit controls, and for indicators in their off state. Both keep this start value until
   * applyThemeColor computes theme colours in onCreate.
   */
  private int activeTint = 0xdfffffff;
  private int inactiveTint = 0xdfffffff;
  private View trackInfoView;
  /**
   * serviceBinding turns true when bindService is called and serviceBound when the connection
   * arrives. onStart binds only if both are false, and onStop unbinds if either is true, so a bind
   * still in flight is also released.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * These flags gate both the context menu entries and the actions behind them; shareEnabled keeps
   * or removes the options menu share item.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareEnabled = true;
  private CacheLoader cacheLoader;
  private LocalBroadcastManager broadcastManager;
  /**
   * The options menu refresh item, which shows a progress view while the playlist manager works;
   * null until onCreateOptionsMenu keeps it.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
   * start it; kept in instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; set when the playlist can be expanded.
   */
  private boolean needRefreshAction;
  /**
   * The visibility the blinker gives the current time text on its next tick.
   */
  private boolean blinkVisible = false;
  private static boolean firstRun = true;
  /**
   * Created on the thread that builds the activity, so posted runnables run on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Set in onCreate and read without null checks by several handlers, which therefore rely on
   * onCreate having run.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService player;
  private Playlist playlist;
  /**
   * Static, so one checker is shared by every instance of this screen.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * The trackInfo fields hold the content of dialog 2 and are saved in instance state, so the
   * dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the track info text, reapplied each time dialog 2 is prepared.
   */
  int trackInfoScrollY;
  /**
   * True while dialog 2 is on screen; its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * The track whose info is being fetched. It is set before showDialog(3) and read by
   * onPrepareDialog to start the lookup, then cleared when a result arrives or the lookup is
   * cancelled.
   */
  AudioItem pendingItem;
  /**
   * The running info lookup, kept so the progress dialog's cancel handler and onDestroy can stop
   * it.
   */
  MetadataTask infoTask;
  /**
   * A live stream uri whose lookup is not attempted again; volatile so a write from another thread
   * is seen on the UI thread.
   */
  volatile String lastFailedStream;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing and compared with the
   * no_track text to tell whether a real title is shown.
   */
  private String statusText;
  /**
   * Whether Audio238734_PlaylistManager can expand the playlist resources; chooses between loading
   * through the manager and building from resources.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both a playlist and a player are available; onCreate sets it
   * false.
   */
  private boolean pendingAutoPlay;
  /**
   * Track named by the launching intent's AutoPlayTrack extra; -1 when none, and reset to -1 once
   * handled.
   */
  private int autoPlayTrack = -1;
  /**
   * Display rotation read in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Connection to AudioService. It is bound from onStart, or from playTrack with a play intent,
   * and its callbacks run on the UI thread.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is a ServiceBinder whose serviceRef may give back null, which is why player is
      // tested again below.
      player = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist hand-off so the controls show the player's state even when no
      // playlist is loaded yet.
      refreshPlayerUi();
      // A player paused on this list restarts the blinking time, matching the Paused handling in
      // AudioServiceReceiver.
      if (player != null && isPlayingCurrentPlaylist()) {
        final AudioService.PlaybackState state = player.getState();
        switch (state) {
          case Paused:
            if (blinker != null) {
              blinker.start();
            }
            break;
        }
      }
      if (playlist != null && player != null) {
        final Playlist playerPlaylist = player.getPlaylist();

        // An empty player adopts this playlist without starting. A player already holding the same
        // list keeps its instance, and the activity and adapter switch to it, so both share one
        // object and one current index.
        if (playerPlaylist == null || playerPlaylist.size() == 0) {
          player.setPlaylist(playlist);
          player.startIndex = 0;
          player.setAutoStart(false);
        } else if (playlist.isSameAs(playerPlaylist)) {
          playlist = playerPlaylist;
          player.startIndex = 0;
          player.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playerPlaylist);
          }
        }

        // A requested track starts only if the player is stopped, or paused on a different list,
        // so playback of this list is not restarted. The request is consumed whether or not it
        // played.
        if (autoPlayTrack >= 0) {
          if (player.isStopped() || (player.isPaused() && !playlist.isSameAs(player.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Indicators follow the saved preferences rather than the player's own modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag drops; player keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService, bound in onStart. While it is absent, the context menu sends
   * download and delete requests as intents instead.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      // cacheBound is set here as well as from bindService's return value in onStart. The shared
      // cache file is opened first, and the activity's own file is merged after it.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.openCache("audio_cache.dat");
      cacheService.mergeCache("Audio238734_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // cacheService is nulled so later actions fall back to intents instead of using a
      // disconnected service.
      cacheBound = false;
      cacheLoader = null;
      cacheService = null;
    }
  };

  // Toggles the current time text to show a paused track
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    // Each tick flips the time text between shown and hidden; stopBlinking stops the timer and
    // leaves the text visible.
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds the share text for a track: its title, then artist, album and year in brackets, then
   * the uri for remote tracks. For example, title Dawn, album Birds and year 2001 with no artist
   * gives Dawn (Birds, 2001). With no title the bare uri is used, and the result is wrapped in the
   * listening_to string.
   */
  private String describeTrack(AudioItem track) {
    String description = "";
    if (track != null) {
      String name = track.title;
      if (name != null && name.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Brackets appear only when at least one of artist, album or year is non-empty, and the
        // parts present are joined with commas.
        if (hasArtist || hasAlbum || hasYear) {
          name += " (";
          if (hasArtist) {
            name += artist;
            if (hasAlbum) {
              name += ", " + album;
            }
            if (hasYear) {
              name += ", " + year;
            }
          } else if (hasAlbum) {
            name += album;
            if (hasYear) {
              name += ", " + year;
            }
          } else if (hasYear) {
            name += year;
          }
          name += ")";
        }
        // Remote tracks append a space and their uri after the title text.
        if (track.isRemote()) {
          if (name.length() > 0) {
            name += " ";
          }
          name += track.uri;
        }
        description += name;
      } else {
        // Without a title the uri stands alone; a null or empty uri leaves the description empty.
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          description += track.uri;
        }
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Second step of a set-as-sound request, run once write settings access exists. It stores type
   * and track first, since the rationale dialog and onRequestPermissionsResult read them later.
   * The request code given to requestPermissions is the type, so results 1, 2 and 3 map back to
   * ringtone, notification and alarm.
   */
  private void ensureStoragePermission(int type, final int track) {
    requestType = type;
    requestTrack = track;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      final String[] permissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
      // When a rationale is needed, the request waits for the user's OK; declining or cancelling
      // clears the pending request.
      boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (needRationale) {
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                requestType = -1;
                requestTrack = -1;
                break;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio238734.this, permissionList, requestType);
                break;
              }
              default: {
                requestType = -1;
                requestTrack = -1;
                break;
              }
            }
          }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            requestType = -1;
            requestTrack = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request),
                buttonListener,
                cancelListener
        );
      } else {
        ActivityCompat.requestPermissions(this, permissionList, type);
      }
    } else {
      // With permission already granted, the sound is set at once and the pending request is
      // cleared, so a later result does not act on it again.
      switch (type) {
        case 1: {
          setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setItemAsSound(track, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      requestType = -1;
      requestTrack = -1;
    }
  }

  /**
   * Asks Audio238734_PlaylistManager to load the saved playlist file, passing maxAge in
   * milliseconds. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED,
   * PLAYLIST_NOT_LOADED or ERROR.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.action.LOAD", null,
        Audio238734.this, Audio238734_PlaylistManager.class);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238734_playlist.json");
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }


  /**
   * The lookup has ended: the next one starts afresh.
   */
  void clearPendingTrackInfo() {
    infoTask = null;
    pendingItem = null;
  }

  /**
   * The track info dialog opens at its top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }
  /**
   * Result path for the info lookups. It clears the lookup fields at once and posts the dialog
   * work to uiHandler, so the views are touched on the UI thread whichever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    infoTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          // Progress dialog 3 is removed before dialog 2 opens, so it is not left on screen behind
          // the result.
          removeDialog(3);
          StringBuilder trackInfoString = new StringBuilder();
          // The empty result is compared by reference with TrackInfo2.empty(). With a song title,
          // the dialog title stacks the track title, a blank line and the song title, for example
          // Radio One, a blank line, then Morning Song.
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            final String title = trackInfo.getSongTitle();
            if (title.length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status shows as online; current and unique listeners, peak, maximum and
            // bitrate fill the stream section, one per line.
            trackInfoString.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = trackInfoString.toString();
          // Artist, album and year are emptied so onPrepareDialog hides those rows for this kind
          // of result.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog creates dialog 2 once through onCreateDialog and fills it through
          // onPrepareDialog on every showing.
          showDialog(2);
        }
      });
    }
  }

  /**
   * SHUFFLE only changes the tint and keeps whatever icon is set; every other mode resets the icon
   * and uses the inactive tint.
   */
  private void updateShuffleIndicator(final ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the player's list, which may be the
   * same object after onServiceConnected. The player's list is shuffled only when there is no
   * activity playlist or hasSameOrder says its order differs from the one just shuffled. The mode
   * is stored under PLAYLIST_MODE, where getShuffleMode reads it back.
   */
  private void setShuffleMode(final ShuffleMode mode, final String alertText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist playerPlaylist = null;
    if (player != null) {
      playerPlaylist = player.getPlaylist();
    }
    if (playerPlaylist != null) {
      playerPlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        if (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true) {
          playerPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getShuffleMode call right after sees the new value.
        editor.commit();
      }
    }
    if (alertText != null && alertText.length() > 0) {
      showToast(alertText);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are lit with the active
   * tint, while OFF is dimmed.
   */
  private void updateRepeatIndicator(final RepeatMode mode) {
    final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Pushes the repeat mode to the player and the playlist, updates the indicator and stores the
   * mode under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(final RepeatMode mode, final String alertText) {
    if (player != null) {
      player.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (alertText != null && alertText.length() > 0) {
      showToast(alertText);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; the cancel
   * listener covers back presses and outside taps.
   */
  private void showConfirmDialog(final String alertText,
                                 final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(Audio238734.this)
        .setMessage(alertText)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Shows exactly one of play and pause. Playing counts only while the player holds this playlist,
   * so playback of another list shows the play button here.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean isPlaying = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null uri or for the uri stored in lastFailedStream. Only then does dialog 3 skip the
   * live stream lookup and show empty info.
   */
  private boolean differsFromLastBad(final String baseUri) {
    return baseUri != null && !baseUri.equals(lastFailedStream);
  }

  /**
   * First step of a set-as-sound request when the app may not write system settings. OK opens the
   * write settings screen for this package with request code 50, and onActivityResult then
   * continues with ensureStoragePermission using the saved type and track.
   */
  private void ensureWriteSettingsPermission(int type, final int track) {
    requestType = type;
    requestTrack = track;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                requestType = -1;
                requestTrack = -1;
                break;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                startActivityForResult(intent, 50);
                break;
              }
              default: {
                requestType = -1;
                requestTrack = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            requestType = -1;
            requestTrack = -1;
          }
        }
    );
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String alertText) {
    if (alertText != null && alertText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(alertText);
        toast.show();
      }
    }
  }

  /**
   * Colours the control bar. A colour of -1 takes the text colour of the toolbar theme, otherwise
   * the given colour is used; the inactive tint is then derived from the active one. Buttons,
   * title and times get the active tint and the shuffle and repeat indicators the inactive one,
   * until updateShuffleIndicator and updateRepeatIndicator recolour them.
   */
  private void applyThemeColor(final int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // If the theme attribute is missing, activeTint keeps its previous value.
      if (toolbarTheme != 0) {
        activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      activeTint = color;
    }
    inactiveTint = activeTint;
    int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolBarTheme != 0) {
      inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolBarTheme), activeTint);
    }
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
  }

  /**
   * Analytics reports this screen under its title resource and the type Audio.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio238734_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The parent screens come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Checked through the shared static parentChecker with the key material.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the position is valid,
   * the track is not a live stream and, for ringtones, that the device has phone service. Each
   * failure shows its own toast. Only then does SetRingtoneService get the item, the playlist
   * folder and the RingtoneManager type.
   */
  private void setItemAsSound(final int position, final int type) {
    final String mountState = Environment.getExternalStorageState();
    // mounted is the value of Environment.MEDIA_MOUNTED.
    final boolean isMounted = "mounted".equals(mountState);
    if (isMounted) {
      final AudioItem audioItem;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          final boolean isLiveStream = audioItem.type.isLiveStream();
          if (isLiveStream) {
            Toast.makeText(Audio238734.this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio238734.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The service reports back through the RINGTONE_SET and ERROR broadcasts that
            // SetRingtoneReceiver listens for.
            Intent intent = new Intent(Audio238734.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(Audio238734.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio238734.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio238734.this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is looked up on first use and then cached.
   */
  private void setCurrentTimeText(final String timeString) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeString);
    }
  }

  private void setTotalTimeText(final String timeString) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeString);
    }
  }

  /**
   * Starts a track of this playlist in AudioService. The playlist's current index moves first, and
   * the item is read through the adapter at the same position; nothing starts without both an item
   * and a player. Needs recyclerView from onCreate.
   */
  private void playTrack(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(position);
    }
    if (audioItem != null && player != null) {
      // The player gets this playlist each time, so a track started from this screen replaces
      // whatever list the player held.
      player.setPlaylist(playlist);
      player.startIndex = 0;
      player.setAutoStart(false);
      Intent intent = new Intent(player.getPlayAction(), null,
          Audio238734.this, player.getClass());
      intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing the cached title view makes refreshPlayerUi take the title from the player again,
      // since it updates the title whenever the view is not cached.
      trackTitleView = null;

      // Without a live connection, the same play intent is used to bind, and onServiceConnected
      // then refreshes the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write settings screen opened by ensureWriteSettingsPermission. With
    // access now granted, the request continues to the storage permission step; without it, the
    // pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (requestType != -1 && requestTrack != -1) {
          ensureStoragePermission(requestType, requestTrack);
        }
      } else {
        requestType = -1;
        requestTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control bar buttons by view id.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (player != null) {
          // Play hands over this playlist and starts at its current index, or at 0 without a
          // playlist.
          player.setPlaylist(playlist);
          player.startIndex = 0;
          Intent intent = new Intent(player.getPlayAction(), null,
              Audio238734.this, player.getClass());
          intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (player != null) {
          Intent intent = new Intent(player.getPauseAction(), null,
              Audio238734.this, player.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (player != null) {
          Intent intent = new Intent(player.getStopAction(), null,
              Audio238734.this, player.getClass());
          startService(intent);
        }
      } else if (id == R.id.next) {
        // Next and previous go through the player only while it holds this playlist; otherwise
        // they move this playlist's own current index and redraw the list, with no playback.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(player.getNextAction(), null,
              Audio238734.this, player.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio238734.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(player.getPreviousAction(), null,
              Audio238734.this, player.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio238734.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
        // on.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        final RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF: {
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(final int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
  }

  /**
   * Label for a RingtoneManager type in user messages; any type other than ringtone, notification
   * or alarm throws.
   */
  private String getSoundTypeLabel(int type) {
    String typeString = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeString = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeString = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        typeString = getString(R.string.alarm_sound);
        break;
      }
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeString;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track position and the group id selects the action. These must match
    // the ids set in onCreateContextMenu.
    final int track = item.getItemId();
    // A track id of -1 is left to the base class.
    if (track != -1) {
      switch (item.getGroupId()) {
        case 1: {
          // Groups 1 to 3 set the track as ringtone, notification or alarm sound, going through
          // the write settings step first when that access is missing.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              ensureStoragePermission(1, track);
            } else {
              ensureWriteSettingsPermission(1, track);
            }
          }
          return true;
        }
        case 2: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              ensureStoragePermission(2, track);
            } else {
              ensureWriteSettingsPermission(2, track);
            }
          }
          return true;
        }
        case 3: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              ensureStoragePermission(3, track);
            } else {
              ensureWriteSettingsPermission(3, track);
            }
          }
          return true;
        }
        case 4: {
          // Shares a plain text description of the selected track through ACTION_SEND; a missing
          // playlist or item shows an error toast instead.
          if (shareAllowed) {
            Intent sendIntent = null;
            int error = 0;
            if (playlist != null) {
              final AudioItem audioItem = playlist.getItem(track);
              if (audioItem != null) {
                String description = describeTrack(audioItem);
                if (description.length() == 0) {
                  description = getString(R.string.listening_to, AppLabels.getLabel(Audio238734.this, appLabelId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                error = R.string.error_could_not_get_selected_item;
              }
            } else {
              error = R.string.error_no_playlist;
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            } else if (error != 0) {
              Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
          }
          return true;
        }
        case 6: {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              // pendingItem must be set before showDialog(3), since onPrepareDialog reads it to
              // choose and start the info lookup.
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          return true;
        }
        case 11: {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code. A matching existing
              // PendingIntent would otherwise be returned with its old extras.
              final int requestCode = IdGenerator.next();
              // Builds a PLAY intent for AudioService naming this track, the playlist id, the
              // playlist manager prefix and the title, plus a wrapped load intent for the playlist
              // file.
              String title = audioItem.title;
              final Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY", null,
                  Audio238734.this, AudioService.class);
              intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", track);
              intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID", playlist.id);
              }
              intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio238734_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
              }
              final Intent playlistIntent = Audio238734_PlaylistManager.newLoadIntent(this, "Audio238734_playlist.json");
              // The load intent gets its own fresh request code and is immutable, like the play
              // intent.
              final PendingIntent loadIntent = PendingIntent.getService(this,
                  IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE);
              intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT", loadIntent);
              final PendingIntent pendingIntent = PendingIntent.getService(this,
                  requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
              // Without a pending intent the download is not started.
              if (pendingIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              // Download the track and play it once it is cached
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                // With the cache service not bound, the same download is requested by intent, with
                // autoplay and the pending play intent as extras.
                Intent downloadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
            }
          }
          return true;
        }
        // Download only: the track is cached without playing, through the bound service or by
        // intent.
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          return true;
        }
        // Cancelling needs the bound cache service; there is no intent route here.
        case 13: {
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          return true;
        }
        // Group 14 falls through into 15, so both entries play the track through playTrack.
        case 14: {
        }
        case 15: {
          playTrack(track);
          return true;
        }
        case 16: {
          // Pause acts only on the player's current track of this same list; for any other track
          // the entry does nothing.
          if (player != null && playlist != null) {
            final boolean isPlaying = playlist.isSameAs(player.getPlaylist());
            if (isPlaying && playlist.isCurrentIndex(track)) {
              player.startIndex = 0;
              player.setAutoStart(false);
              Intent intent = new Intent(player.getPauseAction(), null,
                  Audio238734.this, player.getClass());
              startService(intent);
            }
          }
          return true;
        }
        case 17: {
          // Stop follows the same rule as pause.
          if (player != null && playlist != null) {
            final boolean isPlaying = playlist.isSameAs(player.getPlaylist());
            if (isPlaying && playlist.isCurrentIndex(track)) {
              player.startIndex = 0;
              player.setAutoStart(false);
              Intent intent = new Intent(player.getStopAction(), null,
                  Audio238734.this, player.getClass());
              startService(intent);
            }
          }
          return true;
        }
        case 18: {
          // Marks a track unlistened by setting its saved progress to 0, and seeks the player back
          // to 0 when it is the current track of this list. The list redraws only if something
          // changed, which needs either that case or a bound cache service.
          if (player != null && playlist != null) {
            final boolean isPlaying = playlist.isSameAs(player.getPlaylist());
            boolean updated = false;
            if (isPlaying && playlist.isCurrentIndex(track)) {
              player.startIndex = 0;
              player.setAutoStart(false);
              player.seekTo(0);
              if (cacheService != null) {
                cacheService.updateProgress(playlist.getUri(track), 0);
              }
              updated = true;
            } else if (cacheService != null) {
              cacheService.updateProgress(playlist.getUri(track), 0);
              updated = true;
            }
            if (updated) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          return true;
        }
        case 19: {
          // Deletes the cached file through the bound service or, when it is absent, by a DELETE
          // intent.
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCacheFile(audioItem.uri);
              } else {
                final Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          return true;
        }
      }
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Builds the row menu. Each entry's group id selects the action and its item id carries the
   * position, as onContextItemSelected expects.
   */
  @Override
  public final void onCreateContextMenu(final ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem selectedItem = playlist.getItem(position);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs phone service, matching the check in setItemAsSound.
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Cache entries appear for cacheable items; the two download actions also reject live
      // streams when chosen.
      if (selectedItem != null && selectedItem.isCacheable()) {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
      }
      menu.add(14, position, 0, R.string.audio_context_menu_play_inline);
      menu.add(15, position, 0, R.string.audio_context_menu_play_background);
      // Pause and stop are offered only for the track the player holds as current in this list.
      if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
      menu.add(18, position, 0, R.string.audio_context_menu_mark_unlistened);
    }
  }

  /**
   * Sets up the controls, restores saved state and starts getting a playlist. recyclerView and
   * layoutManager are set before the playlist step, because refreshList reads both.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Used by onStart and onStop to register and unregister the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio238734_activity_title);

    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its layout. onToolbarSwatchReady
      // later finds it as R.id.music_controls.
      controlStub.setInflatedId(View.NO_ID);
      View controlView = controlStub.inflate();
      if (controlView == null) {
        controlStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields; the other buttons are only wired to onClick.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelId == -1) {
      appLabelId = AppLabels.getLabelId(this);
    }

    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      // Restores the track info and status fields saved by onSaveInstanceState; the keys must
      // match the ones used there.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedStream = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pendingItem means a lookup was under way when the activity went away.
      gettingTrackInfo = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A saved status is shown again at once, before the player connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // AutoPlayTrack is read only on a fresh launch, so a recreated activity does not start the
    // track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    pendingAutoPlay = false;

    // If the playlist manager is not already loading, an expandable playlist is loaded through it
    // and any other is built from resources now. While it is loading, the broadcast it sends when
    // done supplies the playlist.
    if (!Audio238734_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio238734_track_types, R.array.Audio238734_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // One day: 3600 × 24 × 1000 = 86,400,000 milliseconds. A track info dialog being shown or
        // fetched drops it to 0.
        long maxAge = 3600 * 24 * 1000;
        if (showingTrackInfo || gettingTrackInfo) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        // The resource playlist uses the same folder, source and id as expandPlaylist builds, with
        // modes taken from the saved preferences.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio238734/playlist_720932_688754_238734";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio238734_track_files,
            R.array.Audio238734_track_titles, R.array.Audio238734_track_descriptions, R.array.Audio238734_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      // On a fresh start during loading the flags are computed here; a recreated activity keeps
      // the ones it restored.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio238734_track_types, R.array.Audio238734_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion in progress shows the refresh animation, deferred until the menu exists.
      if (Audio238734_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys control the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColor take its colours from the toolbar theme until onToolbarSwatchReady
    // passes a real one.
    applyThemeColor(-1);
  }

  /**
   * Builds the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during
   * a lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        final LayoutInflater inflater = LayoutInflater.from(Audio238734.this);
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its fields
        // and scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(Audio238734.this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Closing either way clears showingTrackInfo, so its scroll offset is no longer
                // read when state is saved.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }

      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the lookup and removes the dialog, so a later showDialog(3) builds it
        // anew.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        return progressDialog;
      }

      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  /**
   * Inflates the options menu. Share is pinned to the action bar when enabled and removed
   * otherwise; refresh is kept only when needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshItem is stored here, and an animation requested before the menu existed starts now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Finishes through the base class's three-argument variant.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads the content ad again once the base class reports a delayed load.
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops the running lookup and the blinker and drops the player reference; the services were
   * already unbound in onStop.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    player = null;
    if (blinker != null) {
      blinker.stop();
    }
    super.onDestroy();
  }

  /**
   * Handles options menu items. Unhandled items and both shuffle items go on to the base class,
   * whose result then decides the return value.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    boolean handled = true;
    switch (itemId) {
      // This screen reports no current track for this item whatever the player state.
      case R.id.goto_current_track:
        Toast.makeText(Audio238734.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // The list position and playback state are saved before the list is rebuilt by expansion.
        savePlaybackState();
        expandPlaylist();
        break;

      case R.id.repeat_mode_all:
        // Repeat items count as handled only with a playlist loaded.
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.share: {
        // Share text prefers the player's now playing text, skipping the no_track placeholder, and
        // adds the uri of a remote current item. Without a track in the player, the playlist's
        // current item is described; with neither, the app label is shared.
        String description = "";
        if (player != null && player.hasTrack()) {
          String trackTitle = player.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = player.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (description.length() > 0) {
              description += " ";
            }
            description += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeTrack(playlist.getCurrentItem());
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to, AppLabels.getLabel(Audio238734.this, appLabelId));
        }
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(sendIntent);
        break;
      }

      // The shuffle items are also passed on to the base class
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop: {
        if (player != null) {
          Intent intent = new Intent(player.getStopAction(), null,
              Audio238734.this, player.getClass());
          startService(intent);
        }
        break;
      }

      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      } else {
        handled = false;
      }
    }
    return handled;
  }

  /**
   * Saves the list position and playback state whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the trackInfo fields; for dialog 3 it starts the lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Each section, artist, album, year, stream and description, shows its heading, divider
        // and text only when its text is non-empty; otherwise all three are hidden.
        if (showingTrackInfo && trackInfoView != null) {
          TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (trackTitleView != null) {
            // An empty title falls back to track_has_no_title.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              trackTitleView.setText(trackInfoTitle);
            } else {
              trackTitleView.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutCastHeading != null) {
              shoutCastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutCastLine != null) {
              shoutCastLine.setVisibility(View.VISIBLE);
            }
            if (shoutCastText != null) {
              shoutCastText.setText(trackInfoShoutcast);
              shoutCastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutCastHeading != null) {
              shoutCastHeading.setVisibility(View.GONE);
            }
            if (shoutCastLine != null) {
              shoutCastLine.setVisibility(View.GONE);
            }
            if (shoutCastText != null) {
              shoutCastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the new text has been laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      // Preparing dialog 3 starts the fetch. Live streams use LiveStreamInfoTask, assets use
      // AssetMetadataTask and all other tracks use RemoteInfoTask. Each reports back through
      // an Audio238734 info callback.
      case 3: {
        // The item is read once into a local, and each branch that starts a task records it in
        // infoTask so the progress dialog's cancel can stop it.
        final AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (differsFromLastBad(audioItem.uri)) {
              pendingItem = audioItem;
              final LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio238734StreamInfoCallback(this, audioItem));
              infoTask = task;
              task.execute(audioItem.uri);
            } else {
              showTrackInfo(audioItem, TrackInfo2.empty());
            }
          } else {
            pendingItem = audioItem;
            if (audioItem.isAsset()) {
              final AssetMetadataTask task = new AssetMetadataTask(new Audio238734AssetInfoCallback(this, audioItem));
              infoTask = task;
              try {
                String name = audioItem.uri;
                // Asset paths are prefixed with the playlist folder, or with the default folder
                // when there is no playlist: folder F and uri a.mp3 open F/a.mp3.
                final String folder = playlist != null ? playlist.folder
                    : "Audio238734/playlist_720932_688754_238734";
                if (folder != null && !"".equals(folder)) {
                  name = folder + "/" + name;
                }
                task.execute(getAssets().openFd(name));
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Audio238734ShowOwnInfo(this, audioItem));
                }
              }
            } else {
              final RemoteInfoTask task = new RemoteInfoTask(new Audio238734AssetInfoCallback(this, audioItem));
              infoTask = task;
              task.execute(audioItem.uri);
            }
          }
        } else {
          // With no pending item there is nothing to fetch, and Audio238734InfoErrorToast is
          // posted.
          if (uiHandler != null) {
            uiHandler.post(new Audio238734InfoErrorToast(this));
          }
        }
        break;
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu is
   * shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        final int shuffleItemId;
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          shuffleItemId = R.id.shuffle_mode_off;
        } else {
          shuffleItemId = R.id.shuffle_mode_on;
        }
        MenuItem menuItem = subMenu.findItem(shuffleItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        final int repeatItemId;
        final RepeatMode mode = getRepeatMode();
        switch (mode) {
          // default shares the OFF branch so every mode maps to an item.
          default:
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem menuItem = subMenu.findItem(repeatItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the sound types from ensureStoragePermission. The pending request is
   * cleared after any result, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(requestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(requestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    requestType = -1;
    requestTrack = -1;
  }

  /**
   * On return to an expandable playlist, an EXPANDED status expands again and SAVED reloads with a
   * one-day maximum age; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio238734_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 3600 * 24 * 1000;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is being kept for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A swatch colour of -1 leaves the controls background unchanged; the text colour goes to
   * applyThemeColor, where -1 also means the theme's colour.
   */
  @Override
  protected void onToolbarSwatchReady(final int color, final int textColor) {
    if (color != -1) {
      toolbarColor = color;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(textColor);
  }

  /**
   * Saves the fields onCreate restores, under the same keys. pendingItem is written only when set,
   * so restoring it otherwise gives null and no lookup.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedStream);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService with a START intent unless a bind is already under way, binds
   * AudioCacheService, and registers three local receivers for player state, ringtone results and
   * playlist manager results. Each receiver is created only if absent, and onStop unregisters and
   * clears it, so the calls stay paired.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null,
          Audio238734.this, AudioService.class);
      intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound follows bindService's return value, so a failed bind is tried again on the next
      // onStart.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Runs before the connection callback arrives, so it uses whatever player the field still
    // holds; onServiceConnected refreshes again.
    refreshPlayerUi();
  }

  /**
   * Releases what onStart and the running tasks set up: it saves an expandable playlist unless a
   * save is running, cancels the cache task, unbinds both services, unregisters the receivers and
   * forgets cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio238734_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheService = null;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping seekBar stops progressUpdater, which re-posts itself only while seekBar is set.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Asks Audio238734_PlaylistManager to expand the resource arrays into a full playlist and save
   * it afterwards. The base playlist set as current carries the same folder, source and id as the
   * resource playlist built in onCreate. The result comes back as PLAYLIST_EXPANDED or ERROR, and
   * the refresh animation runs until then.
   */
  private void expandPlaylist() {
    Intent expanderIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio238734_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio238734/playlist_720932_688754_238734";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio238734_PlaylistManager.setCurrentPlaylist(builder.build());
    expanderIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238734_track_files);
    expanderIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238734_track_titles);
    expanderIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238734_track_descriptions);
    expanderIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238734_track_types);
    expanderIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238734_playlist.json");
    expanderIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expanderIntent);

    startRefreshAnimation();
  }

  /**
   * Shows the playlist in the list, creating the adapter on the first call and swapping its
   * playlist afterwards. It then scrolls to the saved list index and handles a pending autoplay.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter;
    adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this, Audio238734.this, Audio238734.this,
          playlist, R.layout.audio_list_row_audio238734);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // listIndex is the first fully visible row saved by savePlaybackState, or 0 when none was
      // saved.
      int savedListIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedListIndex);
      }
    }

    // Auto-play when the player is idle or busy with another playlist
    if (playlist != null && player != null) {
      // && binds tighter than ||, so a track starts when the player is stopped, or when it is
      // paused on another list. autoPlayTrack takes priority over pendingAutoPlay, and the early
      // return without pendingAutoPlay skips resetting it.
      if (autoPlayTrack >= 0) {
        boolean playerIsSame = playlist.isSameAs(player.getPlaylist());
        if (player.isStopped() || player.isPaused() && !playerIsSame) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!pendingAutoPlay) {
          return;
        }
        boolean playerIsSame = playlist.isSameAs(player.getPlaylist());
        if (player.isStopped() || player.isPaused() && !playerIsSame) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Modes live in this named file, while list position and playback state go to the activity's own
   * getPreferences file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE, with OFF when unset. valueOf does not return null, so the fallbacks below
   * run only when getPrefs gives null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(modeString);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (player != null) {
        repeatMode = player.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode playMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      playMode = ShuffleMode.valueOf(modeString);
    }
    if (playMode == null) {
      if (playlist != null) {
        playMode = playlist.shuffleMode;
      } else if (player != null) {
        playMode = player.getShuffleMode();
      } else {
        playMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return playMode;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * playback state and current index.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor ed = preferences.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * True only when the player's playlist is the same list as this screen's; most controls act on
   * the player only then.
   */
  private boolean isPlayingCurrentPlaylist() {
    return player != null && playlist != null && playlist.isSameAs(player.getPlaylist());
  }

  /**
   * Below Build.VERSION_CODES.M there is no runtime check, so access counts as granted.
   */
  private boolean canWriteSettings() {
    final boolean hasWritePermission;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasWritePermission = Settings.System.canWrite(this);
    } else {
      hasWritePermission = true;
    }
    return hasWritePermission;
  }

  /**
   * Counts as having phone service unless TelephonyManager reports PHONE_TYPE_NONE; without a
   * TelephonyManager it stays true.
   */
  private boolean hasPhoneService() {
    boolean hasPhoneService = true;
    TelephonyManager telephonyManager =
        (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhoneService;
  }

  /**
   * Before the menu item exists the request is remembered, and onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears the progress view and any deferred request.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Syncs seek bar, times, title and buttons with the player. Controls are live only while the
   * player holds this playlist; otherwise everything resets to no track and the list redraws.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (player != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (player.hasTrack()) {
          // The seek bar's range is the track duration, so progress uses the same unit as
          // getPosition and seekTo.
          seekBar.setMax(player.getDuration());
          // The title is taken from the player when the view is not cached, no status is known, or
          // the status is the no_track placeholder, so a newer message such as an error stays on
          // screen.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(player.getNowPlayingText());
          }
          final int position = player.getPosition();
          // A position or duration of -1 shows as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          final int duration = player.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          // progressUpdater runs after 1000 ms and keeps re-posting itself while the player plays.
          if (player.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the player holds this list; the time text follows
        // the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser && player != null) {
              if (isPlayingCurrentPlaylist()) {
                player.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(final SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(player.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Ticks once per 1000 ms while the player plays, and stops re-posting once playback stops or
   * onStop clears seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (player != null) {
        if (seekBar != null) {
          final int position = player.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (player.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * statusText is kept even when the view is missing; the view is looked up on first use.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Does nothing until the time view has been looked up.
   */
  private void stopBlinking() {
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The playlist to save is set as the manager's current playlist before the SAVE intent is sent.
   */
  private void savePlaylist() {
    Intent saverIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.action.SAVE", null,
        Audio238734.this, Audio238734_PlaylistManager.class);
    saverIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238734_playlist.json");
    Audio238734_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saverIntent);
  }

  // Hands a newly loaded playlist to the player, keeping its current track where possible
  private void attachPlaylistToPlayer(final Playlist newPlaylist) {
    // Called after playlist has been replaced by the new list. When the player's list matches it,
    // only the playback state is copied; when the player holds a list that is not the same as the
    // new one, nothing is handed over. Otherwise the current track is located in the new list
    // before the hand-off.
    if (player != null && newPlaylist != null) {
      Playlist playerPlaylist = player.getPlaylist();
      if (playerPlaylist != null) {
        if (!playerPlaylist.matches(playlist)) {
          if (!playerPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The player list's index is trusted only if its item is the player's current item;
          // otherwise the current item is searched for in the new list, by item and then by uri.
          // For example, a current track at index 4 of the old list and 6 of the new one moves the
          // index to 6.
          int trackIndex = playerPlaylist.getCurrentIndex();
          if (trackIndex == -1
              || !AudioItem.isSame(playerPlaylist.getItem(trackIndex), player.getCurrentItem())) {
            AudioItem currentItem = player.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new list takes its playback state from the player, so both report the same state.
        newPlaylist.playbackState = player.getState();
      }
      player.setPlaylist(newPlaylist);
      player.startIndex = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

    }
  }

  /**
   * Updates the controls from AudioService broadcasts. Everything is ignored while the player
   * holds another list, so playback elsewhere does not change this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
        final String stateString = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
        // valueOf turns the STATE extra back into the enum by its name.
        final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
        switch (playbackState) {
          // Preparing resets progress and shows pause ahead of playback; Paused starts the
          // blinking time; Stopped resets progress and clears any real title.
          case Preparing:
            if (player != null) {
              setTrackTitle(player.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        // Rows redraw after every state change so their play marks follow.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder. Non-empty text is blanked while the player is
        // stopped and a real title is already shown.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (player != null && player.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
        // An error replaces the title until the next title update.
        final String errorMessage = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the playlist manager's results. Loaded and expanded playlists replace the current one,
   * take the saved modes and pass to the player and the list; a missing saved playlist starts an
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // handToPlayer is computed before playlist is replaced, so it compares the player's list
        // with the old one.
        final boolean handToPlayer = player != null
            && (player.getPlaylist() == null || player.getPlaylist().isSameAs(playlist));
        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio238734_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // The saved preferences override the modes stored with the loaded list.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToPlayer(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded list is saved again right away.
          savePlaylist();

          if (handToPlayer) {
            player.setPlaylist(playlist);
            player.startIndex = 0;
          }

          refreshPlayerUi();
          // A player paused on this list restarts the blinking time.
          if (player != null && isPlayingCurrentPlaylist()) {
            final AudioService.PlaybackState state = player.getState();
            switch (state) {
              case Paused:
                if (blinker != null) {
                  blinker.start();
                }
                break;
            }
          }
        }
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved playlist, it is built from resources by expansion.
        expandPlaylist();
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-off as for a loaded list, without the extra save, since expandPlaylist already
        // passed SAVE_AFTER_EXPANDING.
        final boolean handToPlayer = player != null
            && (player.getPlaylist() == null || player.getPlaylist().isSameAs(playlist));
        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio238734_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToPlayer(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (handToPlayer) {
            player.setPlaylist(playlist);
            player.startIndex = 0;
          }
        }
        // The animation stops whether or not a playlist came back.
        stopRefreshAnimation();
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238734.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra names a PlaylistStatus; only an expansion error stops the refresh
        // animation.
        final String statusName = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }
}
