/*
 * Shows a bird-song playlist with a playback bar (play and pause, previous and next, seek bar,
 * shuffle and repeat) and a context menu on each row for setting ringtones, sharing, downloading,
 * track info and playback. Playback runs in AudioService and downloads run in AudioCacheService;
 * both are bound in onStart and released in onStop, and their local broadcasts reach the inner
 * receivers registered over that same span. The playlist comes from one of two sources: it is
 * built straight from resource arrays, or, when those arrays need expanding, it is loaded,
 * expanded and saved by the Audio242799_PlaylistManager service. That service passes playlists
 * through its static setCurrentPlaylist and getCurrentPlaylist and reports back by broadcast. The
 * activity and the service can end up sharing one Playlist object, and shuffle and repeat modes
 * are kept in shared preferences, so the menu, the indicators and the service all read one
 * setting.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the playback buttons and as both the row-click and the
 * context-menu listener of the PlaylistAdapter. Rows therefore report positions straight back
 * here, and those positions index into the playlist field.
 */
public class Audio242799 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  //---------------------------------------------------------------------------
  // Member Variables - static

  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it, with the key "material", whether the
   * parent activity can be reached.
   */
  private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

  //---------------------------------------------------------------------------
  // Member Variables - instance

  int appLabelId = -1;
  /**
   * Carries the in-process broadcasts from the player, the ringtone service and the playlist
   * manager; the three receivers are registered on it in onStart and removed in onStop.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean retainingInstance;
  /**
   * Cancelled and dropped in onStop so that no reconciliation pass outlives the cache binding that
   * it reads.
   */
  private CacheSyncTask cacheTask;

  // track info dialog
  private View infoView;
  /**
   * The running metadata lookup. It is cancelled in onDestroy and when the progress dialog is
   * cancelled, and it is cleared by showTrackInfo and clearPendingTrackInfo.
   */
  MetadataTask infoTask;
  /**
   * Vertical scroll offset of the info dialog. onSaveInstanceState captures it, and
   * onPrepareDialog scrolls back to it after a rotation.
   */
  int infoScrollY;
  /**
   * The info dialog's fields: fillTrackInfo writes them, onPrepareDialog shows or hides one
   * section per field, and the bundle carries them across recreation.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;

  AudioItem pendingItem;           // set while track info is being fetched
  /**
   * Uri that isNewStream compares against; a live stream equal to it is not queried again.
   * volatile makes a write from any thread visible to the UI thread that reads it.
   */
  volatile String lastFailedStream;
  boolean showingTrackInfo;        // set while the track info dialog is showing

  /**
   * Compared against the no_track string to decide whether a new now-playing text may overwrite
   * the title, and saved under "StatusText".
   */
  private String statusText; // copy of text that was last set into Now Playing

  /**
   * True when Playlist.isExpandable reports that the resource arrays need the manager; it gates
   * saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * When true, track 0 is played as soon as both the playlist and the service exist;
   * onServiceConnected or refreshAdapter clears it.
   */
  private boolean autoPlayPending;

  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and row kept across the permission dialogs
   * and system screens; -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh item while the menu exists. progressActionPending records a spinner that was asked
   * for before the menu was built, and needRefreshAction decides whether the item is kept at all.
   */
  private MenuItem refreshMenuItem;
  private boolean progressActionPending;
  private boolean needRefreshAction;

  /**
   * Colours applied by applyToolbarColors; the indicator methods tint with accentColor for an
   * active mode and indicatorColor for an inactive one.
   */
  private int toolbarColor;
  private int accentColor = 0xdfffffff;
  private int indicatorColor = 0xdfffffff;

  /**
   * serviceStarting is set once bindService has been called and serviceBound once the connection
   * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;

  /**
   * Feature switches: each one decides whether its context-menu entry is added and whether the
   * action runs when chosen; shareIconEnabled keeps or removes the toolbar share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareIconEnabled = true;

  /**
   * Row index from the "AutoPlayTrack" intent extra, read only on a fresh start; -1 means none. It
   * is consumed once, by whichever of onServiceConnected or refreshAdapter first has both playlist
   * and service.
   */
  private int autoPlayTrack = -1;
  private int lastRotationIndex = -1;

  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queuing behind it.
   */
  private Toast toast = null;

  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType streamSource = PlayerType.STREAM;

  //---------------------------------------------------------------------------
  // Member Variables

  private AudioService audioService;

  /**
   * Holds the return value of bindService, so onStop unbinds only a binding that actually
   * succeeded.
   */
  private boolean cacheBound;

  private AudioCacheService cacheService;
  private CacheLoader pendingCacheCallback;

  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread
   * whatever thread posts them.
   */
  private final Handler handler = new Handler();

  /**
   * The activity's own playlist. After onServiceConnected or applyPlaylist it may be the very
   * object the service holds, so index and mode changes on one show on the other.
   */
  private Playlist playlist;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private boolean blinkVisible = false;

  /**
   * Each tick toggles the current-time label, so it blinks while paused. stopBlinking stops it and
   * leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // The tick can run before setCurrentTime has looked up the label, so a missing view is
      // skipped rather than dereferenced.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Reconciles the newly bound player with this screen: it refreshes the controls, shares or hands
   * over the playlist, and carries out a pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder hands over the service through serviceRef. The cast fails if the service
      // is not an AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs first so the seek bar, times and buttons show the service's state before the playlist
      // is reconciled.
      refreshControls();
      // A service already paused on this playlist resumes the blinking of the time label that a
      // fresh screen would not otherwise show.
      if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist playlist = audioService.getPlaylist();
        // An empty service receives this playlist without being told to start. A service holding
        // the same playlist lends its own instance instead, so both sides share the current index
        // and state. A service on another playlist is left alone.
        if (playlist == null || playlist.size() == 0) {
          audioService.setPlaylist(Audio242799.this.playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (Audio242799.this.playlist.isSameAs(playlist)) {
          Audio242799.this.playlist = playlist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }
        }
        // The requested row is played only when the service is stopped or is paused on another
        // playlist. For example, autoPlayTrack 3 while the service is paused on this playlist
        // plays nothing, yet the request is still cleared.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !Audio242799.this.playlist.isSameAs(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators come from preferences rather than from the service, matching what the menu
      // shows.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder's serviceRef provides the service object; the cast requires it to be an
      // AudioCacheService.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The main cache file is opened before the per-screen file "Audio242799_cache.dat" is merged
      // into it.
      cacheService.openCache("audio_cache.dat");
      cacheService.mergeCache("Audio242799_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Losing the service drops the reference and any callback waiting on it, so later code sees
      // a null cacheService and falls back to sending intents.
      pendingCacheCallback = null;
      cacheService = null;
    }
  };

  /**
   * Moves the seek bar and the current-time label once a second. It reposts itself only while the
   * service is playing, so it stops by itself on pause or stop, and refreshControls starts it
   * again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          // -1 means the service has no position; the label then shows "0:00".
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  //---------------------------------------------------------------------------
  // Inner Classes

  final class CacheSyncTask extends AsyncTask {
    Audio242799 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Both settings are read once per pass, so a change made during the pass takes effect on
        // the next run.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean continueDownloads = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // there is an audioService
          int count;
          boolean isSamePlayList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist the current item is AudioItem.empty(), so
          // isSameAs matches no row and no row is treated as current.
          AudioItem currentItem = isSamePlayList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            // Checked once per row, so cancel(true) from onStop ends the loop at the next row.
            if (isCancelled()) {
              break;
            }
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri)) {
                // the item is in the cache
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  // a saved item needs saving enabled and its cache file
                  if (!(cacheEnabled && hasCacheFile(cacheItem))) {
                    activity.cacheService.setDownloadFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && hasCacheFile(cacheItem)) {
                    // turn the save option on
                    activity.cacheService.setDownloadFlag(uri, true);
                  } else {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With automatic downloads on, a queued entry is started again, but only for
                // cacheable tracks that are not live streams.
                if (continueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.cacheService.download(track.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!isSamePlayList || !isCurrentTrack) {
                    // the cached item is marked as playing but it is not the current one
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's state is written from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. A stopped service leaves the state untouched.
              if (isSamePlayList && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  activity.cacheService.updateStatus(uri, activity.audioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING
                      : CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.hasItem(uri)) {
                // the item is in the cache
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (cacheEnabled && hasCacheFile(cacheItem)) {
                    // A flagged entry whose file is present and whose caching is enabled is
                    // already consistent, so the row is skipped.
                    continue;
                  }
                  activity.cacheService.setDownloadFlag(uri, false);
                  changed = true;
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && hasCacheFile(cacheItem)) {
                    // turn the save option on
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
      // Boxed because the task uses the raw AsyncTask type, whose result is an Object;
      // onPostExecute unboxes it.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean changed = ((Boolean) result).booleanValue();
      // The adapter is redrawn only for a finished, uncancelled pass that changed at least one
      // entry.
      if (!isCancelled() && changed && activity.playlistView != null) {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * True only for a non-empty file name whose path under the cache service's folder exists;
     * without a bound cache service the answer is false.
     */
    private boolean hasCacheFile(CacheItem cacheItem) {
      boolean hasCacheFile = false;
      if (activity.cacheService != null) {
        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0
            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
          hasCacheFile = true;
        }
      }
      return hasCacheFile;
    }
  }

  //---------------------------------------------------------------------------
  // Private Methods

  private String mediaTypeLabel(int type) {
    int labelStringId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        labelStringId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        labelStringId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        labelStringId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(labelStringId);
  }

  /**
   * Second step of setting a sound: it needs external-storage write permission. If that is already
   * granted, the sound is set at once and the pending values are cleared. Otherwise the system
   * request goes out, preceded by an explanation dialog when Android asks for one, and
   * onRequestPermissionsResult finishes the job with the stored request code and row.
   */
  private void requestPermissionAndSet(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // request permission
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String msg = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Uses the field rather than the parameter; both hold the same code unless another
                // request started while the dialog was open.
                ActivityCompat.requestPermissions(Audio242799.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                // A refusal or any other button clears the pending action so that a later
                // permission result does nothing.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(msg, onclick, oncancel);
      } else {
        // We can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Request codes 1, 2 and 3 are the context-menu groups for ringtone, notification and alarm;
      // any other code sets nothing.
      switch (requestCode) {
        case 1: {
          setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Looks up the label on first use and after a view change; while it cannot be found the text is
   * dropped.
   */
  private void setCurrentTime(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  /**
   * Asks the playlist manager to expand the resource playlist. The manager's result comes back as
   * a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, and the refresh spinner
   * stays on until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio242799_PlaylistManager.class);
    // hand the manager a playlist built from the current settings
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio242799/playlist_720932_688754_242799";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio242799_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio242799_track_files);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio242799_track_titles);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio242799_track_descriptions);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio242799_track_types);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242799_playlist.json");
    // The resource arrays are passed by id. The file name and SAVE_AFTER_EXPANDING true ask the
    // manager to write the expanded result to the same JSON file that startPlaylistLoad reads.
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Fills the info-dialog fields. Without stream data the title is the item's title. With stream
   * data a non-empty song title is appended after a blank line, e.g. title "R" and song "S" give
   * "R", two line separators, then "S". The stream block holds five lines: status, listeners,
   * peak, maximum and bitrate.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 streamInfo) {
    String shoutCast = "";
    if (streamInfo == null || streamInfo == TrackInfo2.empty()) {
      infoTitle = item.title;
    } else {
      String eol = System.getProperty("line.separator");
      String title = streamInfo.getSongTitle();
      infoTitle = title.length() > 0 ? (item.title + eol + eol + streamInfo.getSongTitle()) : item.title;
      StringBuilder sb = new StringBuilder();
      // A non-zero status counts as online.
      String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String currentStr = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
      String peakStr = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
      String maxStr = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
      String bitrateStr = getString(R.string.metadata_bitrate, streamInfo.bitrate);
      shoutCast = sb.append(status).append(eol)
          .append(currentStr).append(eol)
          .append(peakStr).append(eol)
          .append(maxStr).append(eol)
          .append(bitrateStr).toString();
    }
    infoShoutcast = shoutCast;
    // general info
    infoAlbum = "";
    infoArtist = "";
    infoYear = "";
    infoDescription = item.description;
  }

  /**
   * Builds the share text for one item, wrapped in the listening_to string. The title gets a
   * bracket of whichever of artist, album and year are non-empty, joined by ", ". For example
   * title "T", no artist, album "A", year "Y" gives "T (A, Y)". A remote item then gets its uri
   * appended after a space. An item with no title falls back to its uri, or to an empty
   * description.
   */
  private String describeItem(AudioItem item) {
    String trackInfo = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          StringBuilder sb = new StringBuilder(title);
          sb.append(" (");
          if (hasArtist) {
            sb.append(artist);
            if (hasAlbum) {
              sb.append(", ").append(album);
            }
            if (hasYear) {
              sb.append(", ").append(year);
            }
          } else if (hasAlbum) {
            sb.append(album);
            if (hasYear) {
              sb.append(", ").append(year);
            }
          } else if (hasYear) {
            sb.append(year);
          }
          sb.append(")");
          title = sb.toString();
        }
        if (item.isRemote()) {
          StringBuilder sb = new StringBuilder(title);

          if (title.length() > 0) {
            sb.append(" ");
          }
          sb.append(item.uri);
          title = sb.toString();
        }
        trackInfo = title;
      } else {
        String assetFile = item.uri;
        if (assetFile != null && assetFile.length() > 0) {
          trackInfo = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackInfo);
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
    infoScrollY = 0;
  }

  /**
   * Ends the lookup at once, then posts the dialog work to the handler so that the dialog calls
   * run on the UI thread whichever thread calls this. The progress dialog is removed before the
   * info dialog is shown at scroll 0.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_PROGRESS_DIALOG);
          fillTrackInfo(item, streamInfo);
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(INFO_DIALOG);
        }
      });
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; tapping outside
   * or pressing back goes to the cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onclick,
                                    DialogInterface.OnCancelListener oncancel) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onclick)
        .setNegativeButton(android.R.string.cancel, onclick)
        .setOnCancelListener(oncancel)
        .create()
        .show();

  }

  /**
   * Leaves the label visible so that blinking never stops in its hidden phase; it does nothing
   * until the time view has been found.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A device that reports PHONE_TYPE_NONE cannot take a ringtone, so that menu entry is hidden and
   * the action is refused; with no telephony manager at all the device is treated as having a
   * phone.
   */
  private boolean hasPhoneService() {
    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
   * preferences that savePosition uses.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", MODE_PRIVATE);
  }

  /**
   * True only when a bound service holds a playlist that isSameAs this one; the receivers, buttons
   * and seek bar act only in that case.
   */
  private boolean isPlayingCurrent() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * From API level 23 writing system settings needs a grant made by the user on a system screen;
   * below that the grant comes with installation.
   */
  private boolean canWriteSettings() {
    boolean granted;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      granted = Settings.System.canWrite(this);
    } else {
      granted = true;
    }
    return granted;
  }

  /**
   * With the menu built, the refresh item shows the progress layout now; otherwise the request is
   * remembered and onCreateOptionsMenu shows it once the item exists.
   */
  private void showRefreshAction() {
    boolean pending;
    if (refreshMenuItem != null) {
      pending = false;
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    } else {
      pending = true;
    }
    progressActionPending = pending;
  }

  /**
   * Also clears the remembered request so that a later menu build does not show a stale spinner.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressActionPending = false;
  }

  /**
   * False for a null uri or for the uri that last failed; only then is a live stream looked up
   * again.
   */
  private boolean isNewStream(String url) {
    return url != null && !url.equals(lastFailedStream);
  }

  /**
   * Syncs the whole playback bar with the service. The seek bar is looked up afresh because onStop
   * drops the reference. When the service plays this playlist, the bar is enabled, scaled to the
   * duration and positioned, and the updater starts while playing. Otherwise every control goes
   * back to its idle state.
   */
  private void refreshControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrent()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text is taken only when no title is shown yet or the title
          // reads no_track, so an error message or a blank title stays on screen.
          if (this.trackTitleView == null || this.statusText == null
              || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          // The duration is formatted the same way as the position, with -1 shown as "0:00".
          pos = audioService.getDuration();
          String totalTimeStr = pos != -1 ? TimeFormatter.format(pos) : "0:00";
          setTotalTime(totalTimeStr);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on every call and replaces the old one. Dragging seeks the
        // service only while it still plays this playlist, but the label always follows the
        // finger.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrent()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // The adapter is redrawn so that no row keeps a playing marker once the service has moved
        // to another playlist or has none.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Same lazy lookup as setCurrentTime, for the total-duration label.
   */
  private void setTotalTime(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  /**
   * Hands the current playlist to the manager through its static setter and asks it to write
   * "Audio242799_playlist.json"; the PLAYLIST_SAVED broadcast that follows triggers nothing.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.action.SAVE", null, Audio242799.this, Audio242799_PlaylistManager.class);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242799_playlist.json");
    Audio242799_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows exactly one of play and pause. Pause shows only when asked for and when the service is
   * on this playlist, e.g. showPause true with the service on another playlist still shows play.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    boolean showingPause = showPause && isPlayingCurrent();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showingPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showingPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * Asks the manager to read the saved JSON playlist, limited to ageMilliseconds, where 86400000
   * is one day. PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts
   * an expansion.
   */
  private void startPlaylistLoad(long ageMilliseconds) {
    Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.action.LOAD", null, this, Audio242799_PlaylistManager.class);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242799_playlist.json");
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
    startService(intent);
  }
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio242799.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Applies the mode to the service, to the playlist and to the indicator, and stores it in
   * preferences with a synchronous commit so that getRepeatMode sees it at once; a non-empty msg
   * is shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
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
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }
  /**
   * Preferences win, defaulting to OFF; setRepeatMode stores the enum's name(), which valueOf maps
   * back to the constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  /**
   * Shuffles this playlist when switching to SHUFFLE. The service's playlist is shuffled
   * separately only when its order differs from this one, so a shared instance is not shuffled
   * twice. Switching to SEQUENTIAL only changes the mode and reorders nothing here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
          !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Mirrors getRepeatMode for the shuffle key, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in accentColor;
   * OFF and any other mode show the plain icon in the dimmer indicatorColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      switch(mode) {
        case ONE_TRACK: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          // This call replaces the filter set by the call before it, so the icon ends up in
          // accentColor like ONE_TRACK.
          icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case OFF: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      switch(mode) {
        // SHUFFLE keeps whatever drawable the button already has and only tints it with the
        // accent.
        case SHUFFLE: {
          icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SEQUENTIAL: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Last step of setting a sound. It refuses, with a toast, when external storage is not mounted,
   * there is no playlist, the row is invalid, the track is a live stream, or a ringtone is asked
   * for on a device without telephony. Otherwise SetRingtoneService receives the item, the
   * playlist folder and the type.
   */
  private void setMediaAsSound(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // the external storage is mounted
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(position)) {
          track = playlist.getItem(position);
        }
        if (track != null) {
          if (track.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, mediaTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // the external storage is not mounted
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, mediaTypeLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * First step of setting a sound when system settings may not be written. OK opens the system
   * write-settings screen for this package, and onActivityResult continues with
   * requestPermissionAndSet; Cancel, another button or dismissing the dialog clears the pending
   * action.
   */
  private void requestSettingsPermissionAndSet(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String msg = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
            startActivityForResult(intent, RC_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(msg, onclick, oncancel);
  }

  /**
   * Saves the first fully visible row, with -1 (none fully visible) turned into 0, in the
   * activity-private preferences, where refreshAdapter reads it back; the playlist's playback
   * state and current index are stored beside it.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == -1) {
        first = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", first);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * statusText is updated even while the view is missing, so that onSaveInstanceState and the
   * title checks still see the latest text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Creates the adapter on the first call and later just swaps the playlist into it, then scrolls
   * back to the row saved by savePosition. A pending auto-play follows the same rule as in
   * onServiceConnected: play only if the service is stopped, or is paused on another playlist.
   */
  private void refreshAdapter() {
    if (playlistView == null) {
      // not created yet
      return;
    }
    RecyclerView.Adapter adapter = playlistView.getAdapter();
    if (adapter == null) {
      PlaylistAdapter playlistAdapter = new PlaylistAdapter(
          this, this, this, playlist,
          R.layout.audio_list_row_audio242799);
      playlistView.setAdapter(playlistAdapter);
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int first = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(first);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Makes the row current in this playlist, hands the playlist to the service and sends its play
   * action with the row index. Without an adapter item at that row, or without a service, only the
   * index changes.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      // tell the service we have changed playlists
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the reference makes the next setTrackTitle look the view up again.
      trackTitleView = null;
      // A play started before the binding has completed binds with the same intent, and
      // onServiceConnected refreshes the controls when the connection arrives.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        refreshControls();
      }
    }
  }

  //---------------------------------------------------------------------------
  // Protected Methods - overridden

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio242799_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return sharedHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * A primary colour of -1 means none was found and the bar keeps its colour; the accent is still
   * passed on, where -1 again means that it comes from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      this.toolbarColor = primaryColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(accentColor);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  //---------------------------------------------------------------------------
  // Protected Methods

  @Override
  protected void onUserLeaveHint() {

  }

  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  protected final static int RC_WRITE_SETTINGS = 50;

  /**
   * After the write-settings screen, a granted right continues with the storage-permission step
   * for the stored row and code; a refusal drops the pending action.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case RC_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          // proceed
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
      default: {
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  //---------------------------------------------------------------------------
  // Public Methods - overridden

  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Download entries appear only for tracks that the cache can store.
      if (track != null && track.isCacheable()) {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
      }
      menu.add(14, position, 0, R.string.audio_context_menu_play_inline);
      menu.add(15, position, 0, R.string.audio_context_menu_play_background);
      // Pause and stop are offered only on the row that the service is currently playing from this
      // playlist.
      if (isPlayingCurrent() && playlist.isCurrentIndex(position)) {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
      menu.add(18, position, 0, R.string.audio_context_menu_mark_unlistened);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the playback-bar buttons by view id. Previous and next drive the service when it plays
   * this playlist, and otherwise only move this playlist's current row.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play always hands this playlist to the service and starts at this playlist's current
          // row, or at 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackNum);
          intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
          this.startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrent()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          this.startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrent()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          this.startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
        Playlist.ShuffleMode currentMode = getShuffleMode();
        // handle a click on the shuffle indicator
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // handle a click on the repeat indicator
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Item id -1 is not one of the row entries and goes to the superclass; every other id is a row
   * position, and the group id picks the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    boolean handled = itemIndex != -1;
    if (!handled) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 6: {
        if (playlist != null) {
          AudioItem selectedTrack = playlist.getItem(itemIndex);
          if (selectedTrack != null) {
            // Stores the item before showing the progress dialog, because onPrepareDialog reads
            // pendingItem to start the lookup.
            pendingItem = selectedTrack;
            showDialog(GETTING_PROGRESS_DIALOG);
          }
        }
        return true;
      }
      case 1: {
        if (ringtoneEnabled) {
          // Without permission to write settings, the settings screen comes first; either way the
          // chain ends in setMediaAsSound for this row.
          if (canWriteSettings()) {
            requestPermissionAndSet(1, itemIndex);
          } else {
            requestSettingsPermissionAndSet(1, itemIndex);
          }
        }
        return true;
      }
      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestPermissionAndSet(2, itemIndex);
          } else {
            requestSettingsPermissionAndSet(2, itemIndex);
          }
        }
        return true;
      }
      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestPermissionAndSet(3, itemIndex);
          } else {
            requestSettingsPermissionAndSet(3, itemIndex);
          }
        }
        return true;
      }
      case 4: {
        if (shareEnabled) {
          Intent share = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null) {
              // The text comes from describeItem, falling back to the app label when it comes out
              // empty.
              String text = describeItem(track);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
              }
              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (share != null) {
            this.startActivity(share);
          }
        }
        return true;
      }
      // Download and then play. The play intent for the service, carrying row, playlist id,
      // manager prefix, title and a PendingIntent that reloads the saved playlist, is wrapped in a
      // PendingIntent that the cache service fires when the download finishes. A fresh request
      // code from IdGenerator keeps each download's PendingIntent apart, because PendingIntents
      // with the same code and an equal intent are the same PendingIntent.
      case 11: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            int queueId = IdGenerator.next();
            Playlist orderPlaylist = playlist;
            String title = track.title;
            Intent playServiceIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY", null, this, AudioService.class);
            playServiceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", itemIndex);
            playServiceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            if (orderPlaylist != null) {
              playServiceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID", orderPlaylist.id);
            }
            playServiceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX", Audio242799_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playServiceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
            }
            Intent loadPlaylistIntent = Audio242799_PlaylistManager.createLoadIntent(this, "Audio242799_playlist.json");
            playServiceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
            PendingIntent cacheCompletedIntent = PendingIntent.getService(this, queueId, playServiceIntent, PendingIntent.FLAG_IMMUTABLE);
            if (cacheCompletedIntent != null) {
              // With the cache service bound the download starts directly; otherwise the DOWNLOAD
              // intent carries the uri, AUTOPLAY true and the PendingIntent, so the request still
              // reaches the service.
              if (cacheService != null) {
                cacheService.startDownload(track.uri, false, true, cacheCompletedIntent);
              } else {
                Intent uriIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                uriIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", track.uri);
                uriIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                uriIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", cacheCompletedIntent);
                startService(uriIntent);
              }
              // Leaves the switch and returns handled, which is true for every row id that reaches
              // the switch.
              break;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        return true;
      }
      case 12: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            // Download only: same bound-or-intent choice as above, with AUTOPLAY false and no
            // completion intent.
            if (cacheService != null) {
              cacheService.download(track.uri);
            } else {
              Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
              this.startService(intent);
            }
          }
        }
        return true;
      }
      case 13: {
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        return true;
      }
      // Both play entries start the row in the same way, through playTrack.
      case 14:
      case 15: {
        playTrack(itemIndex);
        break;
      }
      case 16: {
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the row is current in the service's playlist, so a stale
          // menu cannot pause another track.
          boolean shouldPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
          if (shouldPause) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      case 17: {
        if (audioService != null && playlist != null) {
          boolean shouldStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
          if (shouldStop) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      case 18: {
        boolean shouldUpdateAdapter = false;
        if (audioService != null && playlist != null) {
          // Resets the row's listening progress in the cache to 0; when the row is playing now,
          // the service also seeks to 0. The list is redrawn so that the row's progress display
          // updates.
          boolean shouldClear = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
          if (shouldClear) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.updateProgress(playlist.getUri(itemIndex), 0);
            }
            shouldUpdateAdapter = true;
          } else if (cacheService != null) {
            cacheService.updateProgress(playlist.getUri(itemIndex), 0);
            shouldUpdateAdapter = true;
          }
          if (shouldUpdateAdapter) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      case 19: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null) {
            if (cacheService != null) {
              // Bound cache deletes directly; otherwise a DELETE intent with the uri is sent to
              // the cache service.
              cacheService.deleteCacheFile(track.uri);
            } else {
              Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", track.uri);
              this.startService(intent);
            }
          }
        }
        return true;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored modes, so the menu agrees with the
    // indicator icons.
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeSubMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        MenuItem modeItem = shuffleModeSubMenu.findItem(menuItemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK: {
            menuItemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            menuItemId = R.id.repeat_mode_all;
            break;
          }
        }
        MenuItem modeItem = repeatSubMenu.findItem(menuItemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 finish setting ringtone, notification or alarm for the row stored when the
   * request was made. The pending values are cleared after any result, including one handed to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Obtained first because the receivers registered in onStart use it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio242799_activity_title);

    // The stub is replaced by the controls layout; NO_ID as the inflated id lets the inflated view
    // keep the id from its layout. A failed inflation hides the stub.
    ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The recycler and its layout manager exist before any playlist arrives, because
    // refreshAdapter returns early without them and savePosition needs the layout manager.
    this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
    this.playlistView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (appLabelId == -1) {
      appLabelId = AppLabels.getLabelId(this);
    }

    boolean gettingTrackInfo = false;
    // Restores what onSaveInstanceState wrote, under the same keys; a restored pendingItem marks
    // an info lookup that was interrupted.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedStream = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = pendingItem != null;
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreation after a rotation does not
    // restart playback.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    autoPlayPending = false;
    // When the manager is not already loading, an expandable playlist is loaded from the saved
    // file. maxAge stays 0 when the info dialog was showing or being fetched, and is one day
    // otherwise. A plain playlist is built at once from the resource arrays with the stored modes.
    if (!Audio242799_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio242799_track_types, R.array.Audio242799_track_files);
      if (playlistExpandable) {
        // the playlist will need to be expanded
        this.needRefreshAction = true;
        long maxAge = 0;
        if (!showingTrackInfo && !gettingTrackInfo) {
          // a saved playlist up to one day old may be used
          maxAge = 86400000;
        }
        startPlaylistLoad(maxAge);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio242799/playlist_720932_688754_242799";
        Playlist.PlaylistBuilder resourceBuilder = builder
            .fromResources(this,
                R.array.Audio242799_track_files,
                R.array.Audio242799_track_titles,
                R.array.Audio242799_track_descriptions,
                R.array.Audio242799_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = this.getClass().getName();
        playlist = resourceBuilder.build();
        this.refreshAdapter();
      }
    } else {
      // A load is already running; its broadcast will deliver the playlist. A fresh start only
      // recomputes the flags, and the spinner shows when the manager is expanding.
      if (savedInstanceState == null) {
        this.playlistExpandable =
        this.needRefreshAction = Playlist.isExpandable(this,
            R.array.Audio242799_track_types, R.array.Audio242799_track_files);
      }
      if (Audio242799_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // for the content ads
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotationIndex = display.getRotation();
    }
    // -1 makes applyToolbarColors take the accent from the toolbar theme until a swatch arrives.
    this.applyToolbarColors(-1);
  }

  /**
   * Cancels any lookup and stops the blink timer before releasing references, so that neither
   * touches this activity after it is gone.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Keeps or removes the share item according to shareIconEnabled. The refresh item is kept only
   * while needRefreshAction is set, and a spinner requested before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareIconEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActionPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh saves the list position, then asks the manager to expand again. Repeat entries need
    // a playlist and otherwise fall to the superclass. Shuffle entries apply the mode and then
    // still pass to the superclass.
    switch (item.getItemId()) {
      case R.id.refresh: {
        savePosition();
        expandPlaylist();
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        return super.onOptionsItemSelected(item);
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        return super.onOptionsItemSelected(item);
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          break;
        }
        return super.onOptionsItemSelected(item);
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          break;
        }
        return super.onOptionsItemSelected(item);
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          break;
        }
        return super.onOptionsItemSelected(item);
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.share: {
        String trackInfo = "";
        // Sharing prefers the service's now-playing text, skipping the no_track placeholder, plus
        // the uri of a remote track. Without a service track it describes this playlist's current
        // row, and an empty result falls back to the app label.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              trackInfo = getString(R.string.listening_to, title);
            }
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.isRemote()) {
            if (trackInfo.length() > 0) {
              trackInfo = trackInfo + " ";
            }
            trackInfo = trackInfo + track.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackInfo = describeItem(playlist.getCurrentItem());
        }

        if (trackInfo.length() == 0) {
          trackInfo = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, trackInfo);
        startActivity(share);
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
        break;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position is saved on every pause, so the next refreshAdapter restores it.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are re-synced: a manager status of EXPANDED triggers another
    // expansion, and SAVED reloads the file if it is at most one day old.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status
          = Audio242799_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate restores. The dialog's scroll offset is read from the live view
   * only while the dialog is showing; otherwise the key is left out and restores as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedStream);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && infoView != null) {
      View scrollview = infoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        infoScrollY = scrollview.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Builds the two managed dialogs. The info dialog keeps its inflated view in infoView so that
   * onPrepareDialog and onSaveInstanceState can reach it; OK and cancel both clear
   * showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case INFO_DIALOG: {
        LayoutInflater factory = LayoutInflater.from(Audio242799.this);
        infoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }

      case GETTING_PROGRESS_DIALOG: {
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog also cancels the running lookup and removes the
            // dialog, so the next request creates it afresh.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(GETTING_PROGRESS_DIALOG);
            }
          }
        });
        dialog = dlg;
        break;
      }

      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown. For the info dialog, each field either fills its
   * text or hides its heading, rule and text together. For the progress dialog, it starts the
   * lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    String text;
    switch (id) {
      case INFO_DIALOG: {
        // A dialog re-shown after the user closed it keeps its old contents untouched.
        if (!showingTrackInfo || infoView == null) {
          break;
        }

        TextView tv;
        View heading, line;

        // track title
        tv = (TextView) infoView.findViewById(R.id.title_text);
        if (tv != null) {
          text = infoTitle;
          if (text == null || text.length() <= 0) {
            text = this.getString(R.string.track_has_no_title);
          }
          tv.setText(text);
        }
        // artist
        heading = infoView.findViewById(R.id.artist_heading);
        line = infoView.findViewById(R.id.artist_line);
        tv = (TextView) infoView.findViewById(R.id.artist_text);
        if (infoArtist == null || infoArtist.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }

        // album
        heading = infoView.findViewById(R.id.album_heading);
        line = infoView.findViewById(R.id.album_line);
        tv = (TextView) infoView.findViewById(R.id.album_text);
        if (infoAlbum == null || infoAlbum.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }

        // year
        heading = infoView.findViewById(R.id.year_heading);
        line = infoView.findViewById(R.id.year_line);
        tv = (TextView) infoView.findViewById(R.id.year_text);
        if (infoYear == null || infoYear.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }

        // shoutcast info
        heading = infoView.findViewById(R.id.shoutcast_heading);
        line = infoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast == null || infoShoutcast.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }

        // description
        heading = infoView.findViewById(R.id.description_heading);
        line = infoView.findViewById(R.id.description_line);
        tv = (TextView) infoView.findViewById(R.id.description_text);
        if (infoDescription == null || infoDescription.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoDescription);
            tv.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // Scrolling is posted so it happens after the newly filled text is laid out; done at
              // once, it would scroll a view that has not been measured.
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        }
        break;
      }

      case GETTING_PROGRESS_DIALOG: {
        final AudioItem item = pendingItem;
        if (item != null) {
          // A live stream is queried only when its uri is not lastFailedStream. Otherwise the info
          // dialog opens without stream data.
          if (item.type.isLiveStream()) {
            if (isNewStream(item.uri)) {
              pendingItem = item;
              LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new TrackInfoDialogCallback242799(this, item));
              this.infoTask = liveTask;
              liveTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, TrackInfo2.empty());
            }
          } else {
            pendingItem = item;
            if (item.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoLoadedCallback242799(this, item));
              this.infoTask = assetTask;
              try {
                String assetPath = item.uri;
                // Asset uris are relative to the playlist folder, e.g. uri "x.mp3" with folder F
                // opens "F/x.mp3"; an empty or null folder leaves the uri unchanged.
                String rootPath = playlist != null ? playlist.folder
                    : "Audio242799/playlist_720932_688754_242799";
                if (rootPath != null && !"".equals(rootPath)) {
                  assetPath = rootPath + "/" + assetPath;
                }
                AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException exc) {
                exc.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new ShowTrackInfoRunnable242799(this, item));
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoLoadedCallback242799(this, item));
              this.infoTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        } else if (handler != null) {
          // With no item to look up, TrackInfoErrorRunnable242799 is posted instead.
          handler.post(new TrackInfoErrorRunnable242799(this));
        }
        break;
      }
    }
  }

  /**
   * Starts the work that onStop undoes. It binds the player with a START action unless a bind is
   * already under way, binds the cache, registers the three receivers once each and then syncs the
   * controls. The service connections arrive later and asynchronously, after this method returns.
   */
  @Override
  protected void onStart() {
    super.onStart();
    streamSource = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // Stores whether the bind succeeded, so that a failed bind is neither unbound nor counted as
      // bound.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
   * pass, unbinds both services, unregisters every receiver and drops the view references that
   * refreshControls looks up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio242799_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // serviceStarting covers a bind whose connection has not yet arrived, which still has to be
    // unbound.
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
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
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * -1 takes the accent from the toolbar theme's text colour, if the theme attribute resolves; any
   * other value is used as the accent. The indicator colour is the theme's inactive variant of the
   * accent, or the accent itself without a theme. Controls and labels are tinted with the accent,
   * and the shuffle and repeat indicators with the indicator colour.
   */
  private void applyToolbarColors(int customColor) {
    if (customColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.accentColor = customColor;
    }
    int indicatorColor = (accentColor);
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }
    this.indicatorColor = indicatorColor;
    ImageView playControl = (ImageView) this.findViewById(R.id.play);
    if (playControl != null) {
      playControl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    playControl = (ImageView) this.findViewById(R.id.pause);
    if (playControl != null) {
      playControl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.accentColor);
    }
    TextView time = (TextView) this.findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(this.accentColor);
    }
    ImageView prevControl = (ImageView) this.findViewById(R.id.prev);
    if (prevControl != null) {
      prevControl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextControl = (ImageView) this.findViewById(R.id.next);
    if (nextControl != null) {
      nextControl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) this.findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.accentColor);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Updates the playback bar from the player's broadcasts, ignoring all of them while the service
   * is not playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean samePlaylist = isPlayingCurrent();
      if (!samePlaylist) {
        // nothing needs to be done
        return;
      }
      if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
        // The STATE extra must hold the exact name of a PlaybackState constant, since valueOf maps
        // it back.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop, a real title is blanked, while an empty title or the no_track placeholder
            // is left as it is.
            if (!(statusText == null
                || statusText.equals(getString(R.string.no_track)))) {
              statusText = "";
              setTrackTitle(statusText);
            }
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing: {
            refreshControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          // A paused player makes the current time blink. Preparing, Playing and Stopped call
          // stopBlinking, which stops the blinking.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
        }
        // The list is redrawn after every state change so that the row markers follow the player.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          String timeStr;
          // The broadcast's SEEK_POSITION, 0 when absent, moves the bar and the label directly.
          int intendedPosition = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(intendedPosition);
          timeStr = TimeFormatter.format(intendedPosition);
          setCurrentTime(timeStr);
        }
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows no_track. A new text that arrives while the service is
        // stopped and a real title is showing becomes blank instead, matching the Stopped handling
        // above.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          trackTitle = "";
        }
        setTrackTitle(trackTitle);
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Takes results from the playlist manager. LOADED and EXPANDED adopt the manager's playlist with
   * the stored modes and reconcile it with the service. LOADED also saves it again and resyncs the
   * controls, while EXPANDED ends the spinner. NOT_LOADED starts an expansion, and an expansion
   * error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: true when there is no service, the
        // service has no playlist, or its playlist isSameAs the old one.
        boolean samePlaylist = !(audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        // The manager publishes its result through this static getter; a null result leaves
        // everything as it was.
        Playlist source = Audio242799_PlaylistManager.getCurrentPlaylist();
        if (source != null) {
          playlist = source;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          applyPlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshControls();
          if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = !(audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        Playlist source = Audio242799_PlaylistManager.getCurrentPlaylist();
        if (source != null) {
          playlist = source;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          applyPlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242799.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status
              = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_LOADING: {
              break;
            }
            case ERROR_SAVING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Hands a fresh playlist to the service while keeping its place. When the service's playlist
   * does not match the field but is the same playlist, the current row is taken from the service's
   * index if that still points at its current item, and otherwise found by item and then by uri. A
   * different playlist returns without handing anything over.
   */
  private void applyPlaylist(Playlist source) {
    if (audioService != null && source != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        boolean mustLoadPlaylist = !servicePlaylist.matches(playlist);
        if (mustLoadPlaylist) {
          boolean canCopy = servicePlaylist.isSameAs(source);
          if (!canCopy) {
            return;
          }
          int lastTrack = servicePlaylist.getCurrentIndex();
          // Example: the service's index is 4 but row 4 is no longer its current item; the item is
          // found at row 7 of the new list, so row 7 becomes current. An index not found stays
          // unapplied.
          if (lastTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(lastTrack), audioService.getCurrentItem())) {
            // find the item the service is playing in the new playlist
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              lastTrack = source.indexOf(currentTrack);
              if (lastTrack == -1) {
                lastTrack = source.indexOfUri(currentTrack.uri);
              }
            } else {
              lastTrack = -1;
            }
          }
          if (source.isValidIndex(lastTrack)) {
            source.setCurrentIndex(lastTrack);
          }
        }
        // The service's playback state is copied onto the new playlist before the service receives
        // it, whether or not a row was carried over.
        source.playbackState = audioService.getState();
      }
      audioService.setPlaylist(source);
      audioService.startIndex = 0;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Ids of the two dialogs managed through showDialog, onCreateDialog and onPrepareDialog.
   */
  protected final static int INFO_DIALOG = 2;
  protected final static int GETTING_PROGRESS_DIALOG = 3;
}
