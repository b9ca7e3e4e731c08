/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and drives a bound
 * AudioService by starting it with play, pause, stop, previous and next intents, redrawing its
 * controls from the service's state and its local broadcasts. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so the callbacks in between rely on fields those two set. Expandable playlists are loaded,
 * expanded and saved by Audio242795_PlaylistManager, which returns the playlist through its static
 * loaded-playlist slot plus a broadcast; other playlists are built directly from resource arrays.
 * Context menu entries set a track as ringtone, notification or alarm sound after permission
 * steps, share it, cache or delete it, or fetch its metadata for an info dialog. Shuffle and
 * repeat modes are stored in shared preferences and applied to both the screen's playlist and the
 * service's.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the player buttons and the adapter's item-click and
 * context-menu listener, so list taps reach onItemClick and long presses reach
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio242795 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  private int toolbarColor;
  /**
   * -1 means no label id yet; onCreate replaces it with AppLabels.getLabelId, and both share paths
   * pass it to AppLabels.getLabel for their fallback text.
   */
  private int themeColor = -1;
  private String statusText;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable asks it with
   * the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * The sound type (1 ringtone, 2 notification, 3 alarm, matching the context-menu group) and the
   * track waiting for a permission answer or a return from the write-settings screen; -1 in both
   * means nothing is pending. The type also serves as the permission request code.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  /**
   * serviceBound becomes true in onServiceConnected; serviceStarting marks a bind that was
   * requested but has not connected yet. onStop unbinds when either is set, then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private AudioService audioService;
  private Playlist playlist;
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceRef; the null checks on audioService below
      // and elsewhere cover a null result.
      audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
      serviceBound = true;

      // The UI is refreshed before the playlists are reconciled; while the service holds another
      // playlist, refreshUi shows the no-track state.
      refreshUi();

      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startTimeBlink();
      }

      // Reconciles the two playlists: a service without tracks takes this screen's playlist, and
      // an equivalent one is adopted so the screen and the service share one instance, with its
      // current index and playback state. Auto-start is turned off in both cases so handing the
      // playlist over does not start playback.
      if ((playlist != null) && (audioService != null)) {
        Playlist apl = audioService.getPlaylist();
        if ((apl == null) || (apl.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSameAs(apl)) {
          playlist = apl;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(apl);
          }
        }
        // A track requested through the launch intent's AutoPlayTrack extra plays only when the
        // service is stopped, or paused on a different playlist, so a track already playing here
        // is not restarted. The request is cleared either way, so it is acted on once.
        if (autoPlayTrack >= 0) {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * True from the moment bindService succeeds in onStart, before the connection arrives, while
   * audioCacheService stays null until onServiceConnected runs.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
      cacheServiceBound = true;
      // The shared cache file is opened before this screen's own cache file is merged.
      audioCacheService.openCache("audio_cache.dat");
      audioCacheService.mergeCache("Audio242795_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The pending cache item belongs to the lost connection, so it is dropped together with the
      // service reference.
      pendingCacheItem = null;
      audioCacheService = null;
    }
  };

  private CacheLoader pendingCacheItem;
  /**
   * These flags gate the ringtone, notification, alarm and share entries of the context menu and
   * the share action of the options menu; in the shown code each is true.
   */
  private boolean showRingtoneOption = true;

  private boolean showNotificationOption = true;

  private boolean showAlarmOption = true;

  private boolean showShareOption = true;

  private boolean showShareMenu = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private boolean autoPlayPending;
  /**
   * Index to play once the playlist and the service are both available; -1 means none. It is read
   * from the launch intent only when there is no saved state, so recreation does not replay it.
   */
  private int autoPlayTrack = -1;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One Toast is reused: showToast replaces its text and shows it again, so rapid mode changes
   * update a single message.
   */
  private Toast toast = null;

  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  private PlaylistCacheSyncTask cacheSyncTask;
  /**
   * Toggled on every blink tick; the next tick shows or hides the time according to it.
   */
  private boolean timeTextVisible = false;
  /**
   * Contents and scroll position of the track info dialog; they are written to the instance state
   * and restored in onCreate so an open dialog keeps the same text after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  private View trackInfoView;
  private final Handler handler = new Handler();
  /**
   * Item whose info lookup is running or about to start. It is saved in instance state, and
   * onCreate treats a restored item as a sign that track info is being restored.
   */
  AudioItem gettingTrackInfoItem;
  MetadataTask currentTask;
  /**
   * Stream location that the info lookup does not query again; isNewStream compares against it.
   * volatile makes a write from any thread visible to the main thread that reads it.
   */
  volatile String lastFailedStream;
  private int displayRotation = -1;
  /**
   * Set when the activity is retained across a configuration change and cleared again in onPause.
   */
  private boolean configChanging;
  /**
   * needRefreshAction keeps the refresh entry in the options menu; refreshSpinning records a
   * spinner request made before the menu existed, which onCreateOptionsMenu then applies.
   */
  private boolean needRefreshAction;
  private boolean refreshSpinning;
  private MenuItem refreshItem;
  /**
   * True when the track arrays describe a playlist that goes through the playlist manager service
   * rather than being built directly.
   */
  private boolean playlistExpandable;
  /**
   * True only when the service is bound and plays an equivalent playlist; most UI updates and
   * receiver actions are gated on it so another playlist's playback does not drive this screen.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Each tick flips the current-time label between visible and invisible, so while paused the time
   * blinks; stopTimeBlink leaves it visible.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (timeTextVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        timeTextVisible = (!timeTextVisible);
      }
    }
  });

  /**
   * Reposts itself every 1000 ms only while the service is playing, so a pause or stop ends the
   * chain at the next tick. A position of -1 means unknown, and the label then shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if ((audioService == null) || (seekBar == null)) {
        return;
      }

      int standardPosition = audioService.getPosition();
      if (standardPosition != -1) {
        seekBar.setProgress(standardPosition);
        setCurrentTime(TimeFormatter.format(standardPosition));
      } else {
        seekBar.setProgress(standardPosition);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000L);
    }
  };

  /**
   * Builds the share text for an item: its title followed by the non-empty album, artist and year
   * in parentheses, then the location for remote items, or the location alone when there is no
   * title. For title "Song", no album, artist "B" and year "2001" this gives "Song (B, 2001)"
   * inside the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    CharSequence nowPlaying = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          title = title + " (";
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
              if (hasYear)
                title = title + ", " + year;
            }
            else if (hasYear)
              title = title + ", " + year;
          }
          else if (hasArtist) {
            title = title + artist;
            if (hasYear)
              title = title + ", " + year;
          }
          else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }

        if (item.isRemote()) {
          if (title.length() > 0)
            title = title + " ";
          title = title + item.uri;
        }
        nowPlaying = title;
      }
      else {
        String location = item.uri;
        if ((location != null) && (location.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { nowPlaying });
  }

  /**
   * Requests WRITE_EXTERNAL_STORAGE before setting a sound; when it is granted already the sound
   * is set at once, otherwise onRequestPermissionsResult finishes the job with the stored track.
   * The request code equals the type, so its cases 1 to 3 match the three context-menu groups.
   */
  private void setAsSoundWithPermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        // The rationale dialog comes first when the platform reports that the user declined
        // before; only its OK button goes on to the real permission request.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Anything but the positive button abandons the request.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio242795.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }

      return;
    }

    // The menu type is mapped to the sound type that setAsSound and getSoundTypeName use: 1 stays
    // 1, 2 stays 2, and the alarm type 3 becomes 4. Any other value sets nothing.
    switch (type) {
    case 1:
      setAsSound(trackIndex, 1);
      break;
    case 2:
      setAsSound(trackIndex, 2);
      break;
    case 3:
      setAsSound(trackIndex, 4);
      break;
    }

    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Asks for confirmation, then opens the system write-settings screen for this package with
   * request code 50; onActivityResult checks canWriteSettings on return and, if allowed, continues
   * with setAsSoundWithPermission using the stored type and track.
   */
  private void setAsSoundWithWriteSettings(int type, int trackIndex)
  {
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument;
   * dismissing with back or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio242795_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist with the given maximum age;
   * the outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver answers
   * with expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadService = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.action.LOAD", null, this, Audio242795_PlaylistManager.class);
    loadService.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242795_playlist.json");
    loadService.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadService);
  }

  /**
   * The intent carries only the file name; the playlist itself goes through the manager's static
   * setLoadedPlaylist slot, which is filled before startService sends the request.
   */
  private void savePlaylist() {
    Intent saveService = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.action.SAVE", null, this, Audio242795_PlaylistManager.class);
    saveService.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242795_playlist.json");
    Audio242795_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveService);
  }

  /**
   * Seeds the manager's static slot with a playlist built from only the folder, source, modes and
   * id, then passes the resource ids of the file, title, description and type arrays.
   * SAVE_AFTER_EXPANDING asks for the result to be saved too, and the expanded playlist returns
   * through PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent expandService = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio242795_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio242795/playlist_720932_688754_242795";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio242795_PlaylistManager.setLoadedPlaylist(builder.build());
    expandService.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio242795_track_files);
    expandService.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio242795_track_titles);
    expandService.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio242795_track_descriptions);
    expandService.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio242795_track_types);
    expandService.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242795_playlist.json");
    expandService.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandService);

    // The refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides
    // it.
    updateRefreshMenu();
  }

  /**
   * Before the options menu exists there is no item to animate, so the request is recorded in
   * refreshSpinning and onCreateOptionsMenu calls this again.
   */
  private void updateRefreshMenu() {
    if (refreshItem == null) {
      refreshSpinning = true;
      return;
    }
    MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    refreshSpinning = false;
  }

  private void hideRefreshMenu() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    refreshSpinning = false;
  }

  /**
   * Creates the adapter on first use with this activity as its listeners, otherwise hands it the
   * new playlist, then scrolls to the row saved by savePlaylistState. The auto-play step repeats
   * the one in onServiceConnected, so whichever of playlist arrival and service connection comes
   * second starts the requested track.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio242795));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    if (sp != null) {
      // listIndex defaults to 0, so a first visit starts at the top of the list.
      int listIndex = sp.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());

        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaylistActive))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaylistActive))) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * The seek bar is looked up again on each call because onStop clears the field. Without a
   * service, or while another playlist plays, every control is reset to the no-track state;
   * otherwise duration, position, times and title come from the service.
   */
  private void refreshUi() {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar == null) {
      return;
    }

    if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    else {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when nothing useful is shown: no cached view, no text, or the
        // no_track text. playTrack clears trackTitleView for this reason, so after starting a
        // track the next refresh reads the new now-playing text.
        if ((trackTitleView == null) || (statusText == null) || 
          (statusText.equals(getString(R.string.no_track)))) {
          String title = audioService.getNowPlayingText();
          setTrackTitle(title);
        }
        int position = audioService.getPosition();
        String current;
        if (position != -1) {
          seekBar.setProgress(position);
          current = TimeFormatter.format(position);
        } else {
          seekBar.setProgress(0);
          current = "0:00";
        }
        setCurrentTime(current);

        int standardDuration = audioService.getDuration();
        String total;
        if (standardDuration != -1)
          total = TimeFormatter.format(standardDuration);
        else {
          total = "0:00";
        }
        setTotalTime(total);

        // Restarts the once-a-second position updates; after a stop or pause the chain has ended
        // and needs this post to resume.
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      // A new listener is attached on each refresh; it reacts only to user drags, so the
      // setProgress calls made by updates do not seek. Seeking reaches the service only while this
      // playlist plays, but the time label follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if ((!fromUser) || (audioService == null))
            return;
          if (isPlayingCurrentPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void startTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  /**
   * Stopping also forces the label visible, since the blinker can stop while it is hidden.
   */
  private void stopTimeBlink() {
    if ((timeBlinker != null) && (currentTimeView != null)) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks the seek bar up again when onStop has cleared the cached field, before resetting it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Exactly one of play and pause is visible: pause shows only when playing and the service holds
   * this screen's playlist. Both buttons are looked up lazily.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean showPause = (isPlaying) && (isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause) playButton.setVisibility(View.GONE); else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
      if (showPause) pauseButton.setVisibility(View.VISIBLE); else
        pauseButton.setVisibility(View.GONE);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator == null) {
      return;
    }

    // SHUFFLE only changes the tint to the active color; the other modes also reset the icon to
    // the shuffle drawable with the inactive tint.
    switch (shuffleMode) {
    case SHUFFLE:
      indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      break;
    case SEQUENTIAL:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      break;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's playlist and to the service's, shuffling each on SHUFFLE,
   * then saves it under PLAYLIST_MODE with commit so the next getPlaylistMode read sees it. A null
   * or empty message shows no toast, which is how the options menu calls it.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist p = null;
    if (audioService != null) {
      p = audioService.getPlaylist();
    }
    if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // the service's playlist is shuffled only when it is not the one already shuffled above
        if ((playlist == null) || (!p.hasSameOrder(playlist))) {
          p.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      SharedPreferences.Editor spEditor = sp.edit();
      if (spEditor != null) {
        // The enum name is stored, and getPlaylistMode turns it back with valueOf.
        spEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        spEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * ALL_TRACKS and ONE_TRACK use the active color, ONE_TRACK with the repeat-one icon; OFF and any
   * other mode use the plain repeat icon in the inactive color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator == null) {
      return;
    }

    switch (repeatMode) {
    case ALL_TRACKS:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      break;
    case ONE_TRACK:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      break;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service, then on this screen's playlist, redraws the indicator and stores
   * the enum name under REPEAT_MODE, which getRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      SharedPreferences.Editor spEditor = sp.edit();
      if (spEditor != null) {
        spEditor.putString("REPEAT_MODE", repeatMode.name());
        spEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * The shared toast is created with empty text once and afterwards only has its text replaced;
   * null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The time and title setters look their view up on first use and keep it; a missing view is
   * skipped without error.
   */
  private void setTotalTime(String formattedTime)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(formattedTime);
  }

  private void setCurrentTime(String formattedTime)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(formattedTime);
  }

  private void setTrackTitle(String title)
  {
    // statusText is stored even when the view is missing, since refreshUi, the receivers and the
    // saved instance state use it to tell what the title shows.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Marks the track current in this screen's playlist, gives the playlist to the service and
   * starts its play action with TRACK_INDEX. If the adapter has no item at that index nothing is
   * sent, and without a bound service a new bind is made whose connection callback refreshes the
   * UI.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    // The adapter's item confirms that the index exists in the list being shown.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      trackTitleView = null;
      // After an unbind the service reference can remain while serviceBound is false, so the play
      // request is followed by a new bind.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshUi();
      }
    }
  }

  // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
  private void usePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // In the playlist manager receivers, playlist already refers to newPlaylist when this
        // runs, so this compares the service's playlist with the new one. When they differ and the
        // service holds an unrelated playlist, the method returns and the service is left alone.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is used only while its item there is the one the service plays: if
          // index 3 holds the playing item, the new current index becomes 3. Otherwise the playing
          // item is searched in the new playlist by item, then by location, so an item found at 5
          // gives 5; -1 or an invalid index leaves the new playlist's index unchanged.
          if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state, so savePlaylistState later
        // records the real state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * False whenever the cache service is not connected, because the cache path comes from it.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getCachePath(fileName)).exists());
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position, playback state and current track are saved on every pause, not only when
    // the activity finishes.
    savePlaylistState();
    configChanging = false;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Context-menu items carry the track position as their item id and the action as their group
    // id, as added in onCreateContextMenu; an id of -1 belongs to another menu and goes to the
    // superclass.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int grp = item.getGroupId();
    switch (grp) {
    case 1:
      // Setting a sound takes two steps: on API 23 and above the write-settings grant comes first,
      // then the storage permission, each resuming the stored request when granted.
      if (showRingtoneOption) {
        if (!canWriteSettings())
          setAsSoundWithWriteSettings(1, trackIndex);
        else {
          setAsSoundWithPermission(1, trackIndex);
        }
      }
      break;
    case 2:
      if (showNotificationOption) {
        if (!canWriteSettings())
          setAsSoundWithWriteSettings(2, trackIndex);
        else {
          setAsSoundWithPermission(2, trackIndex);
        }
      }
      break;
    case 3:
      if (showAlarmOption) {
        if (!canWriteSettings())
          setAsSoundWithWriteSettings(3, trackIndex);
        else {
          setAsSoundWithPermission(3, trackIndex);
        }
      }
      break;
    case 4:
      if (showShareOption) {
        Intent shareIntent = null;
        int messageId;
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            String nowPlaying = buildNowPlayingText(trackItem);
            // Empty text falls back to the listening_to string filled with the app label.
            if (nowPlaying.length() == 0)
              nowPlaying = getString(R.string.listening_to, new Object[] {
                AppLabels.getLabel(this, themeColor)
              });
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
          } else {
            messageId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show(); } 
        }
        else { messageId = R.string.error_no_playlist;
          Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Group 6 shows progress dialog 3; its onPrepareDialog starts the metadata lookup for the item
    // stored here.
    case 6:
      if (playlist != null) {
        AudioItem infoItem = playlist.getItem(trackIndex);
        if (infoItem != null) {
          gettingTrackInfoItem = infoItem;
          showDialog(3);
        }
      }
      break;
    // Download and play: the PLAY request for this track is wrapped in a PendingIntent and handed
    // to the cache service as the autoplay action, together with a nested PendingIntent for
    // loading the saved playlist. Live streams and items that are not cacheable are skipped.
    case 11:
      if (playlist != null) {
        AudioItem streamItem = playlist.getItem(trackIndex);
        if ((streamItem != null) && (streamItem.isCacheable()) && (!streamItem.type.isLiveStream())) {
          // Each PendingIntent here gets its own request code from IdGenerator. PendingIntents are
          // matched on action, data, component and request code but not on extras, and an
          // existing match is returned unchanged. A shared code would therefore deliver an earlier
          // track's index and title.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String playTitle = streamItem.title;
          Intent autoPlayIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY", null, this, AudioService.class);
          autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackIndex);
          autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX", Audio242795_PlaylistManager.getActionPrefix());
          if ((playTitle != null) && (!playTitle.isEmpty())) {
            autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", playTitle);
          }
          Intent loadServiceIntent = Audio242795_PlaylistManager.createLoadIntent(this, "Audio242795_playlist.json");
          autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadServiceIntent, PendingIntent.FLAG_IMMUTABLE));
          PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
          // Without a PendingIntent nothing is downloaded; the menu item still counts as handled.
          if (autoPlayPending == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // A connected cache service is called directly; otherwise a DOWNLOAD intent carries the
          // same location and autoplay extras.
          if (audioCacheService != null) {
            audioCacheService.startDownload(streamItem.uri, false, true, autoPlayPending);
          } else {
            Intent cacheServiceIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheServiceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", streamItem.uri);
            cacheServiceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
            cacheServiceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", autoPlayPending);
            startService(cacheServiceIntent);
          }
        }
      }
      break;
    // Download only: the same checks as group 11 but with autoplay off and no PendingIntent.
    case 12:
      if (playlist != null) {
        AudioItem streamItem = playlist.getItem(trackIndex);
        if ((streamItem != null) && (streamItem.isCacheable()) && (!streamItem.type.isLiveStream())) {
          if (audioCacheService != null) {
            audioCacheService.download(streamItem.uri);
          } else {
            Intent downloadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", streamItem.uri);
            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      break;
    // Cancelling needs the connected cache service; without it the choice does nothing.
    case 13:
      if ((playlist != null) && (audioCacheService != null)) {
        AudioItem streamItem = playlist.getItem(trackIndex);
        if (streamItem != null) {
          audioCacheService.cancelDownload(streamItem.uri);
        }
      }
      break;
    // Groups 14 and 15 both start the track through playTrack.
    case 14:
    case 15:
      playTrack(trackIndex);
      break;
    // Pause and stop act only when the row is the service's current track of this same playlist;
    // for other rows the choice has no effect.
    case 16:
      if ((audioService != null) && (playlist != null)) {
        boolean showingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
        if (showingCurrentTrack) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      break;
    case 17:
      if ((audioService != null) && (playlist != null)) {
        boolean showingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
        if (showingCurrentTrack) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      break;
    // Mark as unlistened: for the playing track the service seeks to 0, and the cached progress
    // for the track's location is reset to 0 when the cache service is connected. The list is
    // redrawn only when something was reset.
    case 18:
      if ((audioService != null) && (playlist != null)) {
        boolean cleared = false;
        boolean showingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
        if (showingCurrentTrack) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
          cleared = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
          cleared = true;
        }
        if (cleared) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Deletes the cached file, through the connected service or, when it is not connected, through
    // a DELETE intent.
    case 19:
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCacheFile(trackItem.uri);
          } else {
            Intent deleteIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", trackItem.uri);
            startService(deleteIntent);
          }
        }
      }
      break;
    // Only groups with a case here are consumed; everything else goes to the superclass.
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 is the track info dialog, filled each time it is shown by onPrepareDialog; dialog 3
    // is the indeterminate progress shown while the info lookup runs.
    Dialog d = null;
    switch (id) {
    case 2:
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);

      // Closing the info dialog by OK or cancel clears showingTrackInfo, so onSaveInstanceState
      // records it as closed.
      d = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the running lookup and removes the dialog, so the
      // next showDialog(3) builds it anew; with no task running, the cancel only closes it.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
            gettingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      d = progressDialog;
      break;
    default:
      d = super.onCreateDialog(id);
    }
    return d;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dlg) {
    super.onPrepareDialog(id, dlg);
    switch (id) {
    case 2:
      // The fields are filled only while showingTrackInfo is true; each of the artist, album,
      // year, stream status and description sections hides its heading, rule and text when its
      // value is null or empty.
      if (this.showingTrackInfo)
        if (trackInfoView != null) {
          TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (trackInfoTitleView != null) {
            trackInfoTitleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null)
              artistTextView.setVisibility(View.GONE);
          }
          else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (albumTextView != null)
              albumTextView.setVisibility(View.GONE);
          }
          else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (yearTextView != null)
              yearTextView.setVisibility(View.GONE);
          }
          else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null)
              shoutcastTextView.setVisibility(View.GONE);
          }
          else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }

          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null)
              descriptionTextView.setVisibility(View.GONE);
          }
          else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after layout, when the offset restored into
                // trackInfoScrollY can apply to the laid-out text.
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
      break;
    case 3:
      // The item is captured first because the callbacks clear gettingTrackInfoItem. With no item,
      // the progress dialog is removed with a toast through the handler after showDialog has
      // returned.
      final AudioItem item = gettingTrackInfoItem;
      if (item == null) {
        if (handler != null)
          handler.post(new Audio242795InfoErrorToast(this));
      }
      else if (item.type.isLiveStream()) {
        // A live stream whose location equals lastFailedStream is not queried again; its info dialog
        // opens with empty metadata.
        if (isNewStream(item.uri)) {
          gettingTrackInfoItem = item;
          // The stream lookup runs as a task; its callback receives the item so the result is
          // shown against it.
          LiveStreamInfoTask downloadTask = new LiveStreamInfoTask(new Audio242795StreamInfoCallback(this, item));
          currentTask = downloadTask;
          downloadTask.execute(new String[] { item.uri });
        }
        else {
          showTrackInfo(item, TrackInfo2.empty());
        }
      } else {
        gettingTrackInfoItem = item;
        if (item.isAsset()) {
          AssetMetadataTask aTask = new AssetMetadataTask(new Audio242795AssetInfoCallback(this, item));
          currentTask = aTask;
          try {
            String fileName = item.uri;
            String folderName = playlist != null ? playlist.folder : "Audio242795/playlist_720932_688754_242795";
            // Asset paths are relative to the playlist folder when one is set: folder "sounds" and
            // location "a.mp3" give "sounds/a.mp3". While the playlist is still loading, the folder
            // the playlist is built with is used.
            String assetFileName = (folderName == null) || ("".equals(folderName)) ? fileName : folderName + "/" + fileName;
            // openFd throws IOException when the asset cannot be opened as a file descriptor,
            // which leads to the catch below.
            aTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
          }
          catch (IOException e) {
            // If the asset cannot be opened, the info dialog shows the item's own title and
            // description.
            e.printStackTrace();
            currentTask = null;
            gettingTrackInfoItem = null;
            if (handler != null)
              handler.post(new Audio242795ShowOwnInfo(this, item));
          }
        }
        else {
          // Remote files use the same callback class as assets, so both end in the same display
          // path.
          RemoteInfoTask rTask = new RemoteInfoTask(new Audio242795AssetInfoCallback(this, item));
          currentTask = rTask;
          rTask.execute(new String[] { item.uri });
        }
      }
      break;
    }
  }

  /**
   * Checks the submenu entries that match the stored modes; any shuffle mode other than SEQUENTIAL
   * checks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns false for a null location or for the location recorded in lastFailedStream.
   */
  private boolean isNewStream(String streamLocation)
  {
    return (streamLocation != null) && (!streamLocation.equals(lastFailedStream));
  }

  /**
   * Fills the dialog fields from a stream lookup. A real result, that is not the object
   * TrackInfo2.empty() returns (compared by identity), adds the current song under the title and
   * builds a status block of online state, listeners, peak, maximum and bitrate lines. For title
   * "Radio" and song "Tune" the title becomes "Radio", two line separators, then "Tune".
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 ti)
  {
    String shoutcastText;
    if ((ti != null) && (ti != TrackInfo2.empty())) {
      String nl = System.getProperty("line.separator");
      trackInfoTitle = (ti.getSongTitle().length() > 0 ? item.title + nl + nl + ti.getSongTitle() : item.title);

      shoutcastText = getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + 
        getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(ti.currentListeners), Integer.valueOf(ti.uniqueListeners) }) + nl + 
        getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(ti.peakListeners) }) + nl + 
        getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(ti.maxListeners) }) + nl + 
        getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(ti.bitrate) });
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }

    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are cleared, so onPrepareDialog hides those sections for stream
    // results, and the description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The lookup has ended: the next one starts afresh.
   */
  void clearTrackInfo()
  {
    currentTask = null;
    gettingTrackInfoItem = null;
  }

  /**
   * The track info dialog opens at its top.
   */
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the lookup state at once, then posts the dialog swap to the main-thread handler: the
   * progress dialog is removed, the fields filled, the scroll reset to the top, and dialog 2 shown
   * with showingTrackInfo set so onPrepareDialog fills it.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 ti)
  {
    currentTask = null;
    gettingTrackInfoItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run() {
          removeDialog(3);
          fillTrackInfo(item, ti);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
  }

  @Override
  public void onClick(View v)
  {
    Playlist.ShuffleMode shuffleMode;
    if (v == null) {
      return;
    }
    int id = v.getId();
    // Play hands the service this playlist and its current index, or index 0 when there is no
    // playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
        startService(playIntent);
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      // Previous and next go through the service only while it plays this playlist; otherwise only
      // the local current index moves and the list is redrawn, with a toast when there is no
      // playlist.
      if (isPlayingCurrentPlaylist()) {
        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(previousIntent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles: SEQUENTIAL switches to SHUFFLE, and any other stored mode switches to
      // SEQUENTIAL.
      shuffleMode = getPlaylistMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
      // mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * -1 means no tint was supplied: the active color then comes from the toolbar theme's text
   * color, or stays as it was when the theme has none. The inactive color is derived from the
   * active one through the toolbar theme, or equals it when there is no toolbar theme.
   */
  private void applyToolbarTheme(int swatchColor)
  {
    if (swatchColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeColor = swatchColor;
      }
    } else {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }
    ImageView playButtonIcon = (ImageView)findViewById(R.id.play);
    if (playButtonIcon != null) {
      playButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButtonIcon = (ImageView)findViewById(R.id.pause);
    if (pauseButtonIcon != null) {
      pauseButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat get the inactive tint here; the indicator updates can later switch them
    // to the active color.
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setTextColor(activeColor);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * refreshItem is kept for updateRefreshMenu, and a spin requested before the menu existed is
   * applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh entry stays only when needRefreshAction is set, that is for expandable
    // playlists; otherwise it is removed and refreshItem cleared, so updateRefreshMenu only
    // records requests.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        updateRefreshMenu();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Options not handled here go to the superclass. The shuffle entries leave handled false, so
    // the superclass also receives them.
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // Refresh saves the list position first, then rebuilds the playlist through the manager
      // service.
      savePlaylistState();
      expandPlaylist();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      // Repeat choices are applied only with a playlist; without one they go to the superclass.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    // Share text prefers the service's now-playing text, adding the location for remote items,
    // then the playlist's current item, then the app label.
    case R.id.share: {
      String nowPlaying = "";
      if ((audioService != null) && (audioService.hasTrack())) {
        String trackName = audioService.getNowPlayingText();
        if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
          nowPlaying = getString(R.string.listening_to, new Object[] { trackName });
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
          nowPlaying = nowPlaying + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, new Object[] {
          AppLabels.getLabel(this, themeColor)
        });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
      startActivity(shareIntent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item) ? true : false;
    }
    return handled;
  }

  /**
   * Shuffle and repeat modes live in this named preferences file, while the list position uses the
   * activity's own getPreferences file.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored name, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
   * name that is not a constant, so the fallback to the playlist's or the service's mode applies
   * only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      String repeatModeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    if (repeatMode == null) {
      repeatMode = Playlist.RepeatMode.OFF;
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      String shuffleModeName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }
    if (shuffleMode == null) {
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
    }
    return shuffleMode;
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
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Saving the pending item lets onCreate see that a lookup was in progress.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastFailedStream);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && 
      (trackInfoView != null)) {
      // The scroll offset is read from the live view only while the info dialog is showing;
      // otherwise the last stored value is saved.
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

    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * On return to the screen, an expandable playlist is refreshed according to the manager's
   * status: EXPANDED expands it again and SAVED loads it with a maximum age of 86400000 ms, one
   * day.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio242795_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Checks in order: mounted external storage, a playlist, a valid index, an item that is not a
   * live stream, and a phone service when setting a ringtone; each failure shows a toast.
   * SetRingtoneService then receives the item, the playlist folder and the sound type.
   */
  private void setAsSound(int trackIndex, int type) {
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
        getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
      return;
    }

    // Only the ringtone type (1) requires a phone; notification and alarm sounds go ahead on
    // devices without one.
    if ((!hasPhoneService()) && 
      (type == 1)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
    ringtoneIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item);
    ringtoneIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    ringtoneIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", type);
    startService(ringtoneIntent);
  }

  /**
   * Maps sound types 1, 2 and 4 to their display names; any other value throws
   * IllegalArgumentException, which is why callers pass 4 for alarms, not the menu's 3.
   */
  private String getSoundTypeName(int type) {
    int resourceId = 0;
    switch (type) {
    case 1:
      resourceId = R.string.ringtone;
      break;
    case 2:
      resourceId = R.string.notification_sound;
      break;
    case 4:
      resourceId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resourceId);
  }

  /**
   * Saves the first fully visible row (0 when none is, reported as -1), and with a playlist its
   * playback state name and current index, to the activity's private preferences with commit.
   */
  private void savePlaylistState()
  {
    if (layoutManager == null) {
      return;
    }
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spEditor = sp.edit();
      if (spEditor != null) {
        spEditor.putInt("listIndex", listIndex);

        if (playlist != null) {
          spEditor.putString("playerState", playlist.playbackState.name());
          spEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        spEditor.commit();
      }
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    // serviceStarting prevents a second bind while one is pending, and onStop resets both flags
    // after unbinding. BIND_AUTO_CREATE makes the bind create the service if needed.
    if ((!serviceBound) && (!serviceStarting)) {
      serviceStarting = true;

      Intent startIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // bindService returns whether the bind was made, so a failed bind leaves the flag false and
    // the next onStart tries again.
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters and nulls them,
    // so each start registers one instance of each.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
      audioServiceFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }

    }

    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter setPlaylistManagerFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.PLAYLIST_LOADED");
      setPlaylistManagerFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      setPlaylistManagerFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.PLAYLIST_SAVED");
      setPlaylistManagerFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      setPlaylistManagerFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.ERROR");
      setPlaylistManagerFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, setPlaylistManagerFilter);
      }
    }

    // Draws the controls with whatever service state exists now; the connection callback refreshes
    // again once bound.
    refreshUi();
  }

  /**
   * When no TelephonyManager is available the device is taken to have a phone; otherwise any phone
   * type except NONE counts.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Write-settings is a runtime grant only from API 23 (M); earlier versions report true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this); }
    return true;
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if ((playlistExpandable) && 
      (!Audio242795_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding when only serviceStarting is set also drops a bind that has not connected.
    if (serviceBound || serviceStarting) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again, and the refresh spinner is
    // hidden, since the manager receiver that would stop it is unregistered.
    trackTitleView = null;
    seekBar = null;
    hideRefreshMenu();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int actionIconsTint) {
    // A swatch of -1 leaves the controls' background unchanged; the icon tint is applied either
    // way, with -1 meaning derive it from the theme.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(actionIconsTint);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
    // 50 is the request code used when opening the write-settings screen; with the grant, the
    // stored request continues into the storage permission step, and without it the request is
    // dropped.
    case 50:
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
          setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
      }
      else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request codes are the menu types 1 to 3, mapped here to sound types 1, 2 and 4 as in
    // setAsSoundWithPermission. An empty grantResults array, as when the request is interrupted,
    // counts as a denial.
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingPermissionTrack, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingPermissionTrack, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingPermissionTrack, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared after every result, granted or not.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling the lookup and stopping the blinker keep their callbacks from running against a
    // destroyed activity.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    if (timeBlinker != null) {
      timeBlinker.stop();
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Setup order: the controls are inflated and wired, the list is prepared, saved dialog and
   * refresh state are restored, then the playlist is requested or built. Services and receivers
   * are attached later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio242795_activity_title);

    // The player controls are inflated in the stub's place; the stub is hidden when inflation
    // returns no view.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated controls keep the id their own layout gives them.
      stub.setInflatedId(View.NO_ID);
      View controlsView = stub.inflate();
      if (controlsView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppLabels.getLabelId(this);
    }

    boolean restoringTrackInfo;
    // A restored pending lookup item also counts as restoring track info, which changes the
    // playlist load below.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastFailedStream = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // The launch intent's AutoPlayTrack extra is used only on a fresh start, so recreation does
    // not replay the track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    autoPlayPending = false;

    // When the manager is not already loading or expanding: an expandable playlist is loaded with
    // a one-day maximum age, or 0 while track info is shown or restored; any other playlist is
    // built directly from the four resource arrays and shown at once.
    if (!Audio242795_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio242795_track_types, R.array.Audio242795_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMillis = 86400000L;
        if ((showingTrackInfo) || (restoringTrackInfo)) {
          maxAgeMillis = 0L;
        }
        loadPlaylist(maxAgeMillis);
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio242795/playlist_720932_688754_242795";
        builder = builder.fromResources(this, R.array.Audio242795_track_files, R.array.Audio242795_track_titles, R.array.Audio242795_track_descriptions, R.array.Audio242795_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, a fresh start works out expandability itself, since no saved
      // state holds it, and shows the spinner if an expansion is in progress.
      if (savedInstanceState == null) {
        needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Audio242795_track_types, R.array.Audio242795_track_files));
      }
      if (Audio242795_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }

    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Tints the controls from the theme until onToolbarSwatchReady supplies a color.
    applyToolbarTheme(-1);
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
  }

  /**
   * Each entry uses its action as group id and the row position as item id, which
   * onContextItemSelected decodes. Track info needs an item, the ringtone entry needs a phone,
   * cache entries need a cacheable item, and pause and stop appear only for the track the service
   * plays from this playlist.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position)))
      return;
    AudioItem ai = playlist.getItem(position);
    if (ai != null) {
      menu.setHeaderTitle(ai.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (showRingtoneOption) {
      if (hasPhoneService())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (showNotificationOption) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (showAlarmOption) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (showShareOption) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    if ((ai != null) && (ai.isCacheable())) {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
      menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }
    menu.add(14, position, 0, R.string.audio_context_menu_play_inline);
    menu.add(15, position, 0, R.string.audio_context_menu_play_background);
    if ((isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(position))) {
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
    }
    menu.add(18, position, 0, R.string.audio_context_menu_mark_unlistened);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action))
        return;
      if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action))
        return;
    }
  }

  /**
   * Updates the controls from the service's broadcasts, but only while the service plays this
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) return;

      if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
        // The state travels as an enum name and is turned back with valueOf.
        AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
        switch (ps) {
        // Stopped resets progress, buttons and blinking and blanks the title, unless it already
        // shows no_track.
        case Stopped:
          resetProgress();
          updatePlayButtons(false);
          stopTimeBlink();
          if ((statusText != null) && 
            (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Paused:
          updatePlayButtons(false);
          startTimeBlink();
          break;
        // Preparing shows the new title and the pause button early and resets the position to
        // 0:00.
        case Preparing:
          if (audioService != null) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          updatePlayButtons(true);
          stopTimeBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Playing:
          refreshUi();
          updatePlayButtons(true);
          stopTimeBlink();
          break;
        default:
          break;
        }

        // After any state change the list is redrawn so the rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          String formattedPos = TimeFormatter.format(pos);
          setCurrentTime(formattedPos);
        }
      }
      else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; while stopped, new text blanks the title instead when it
        // already shows something other than no_track.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && 
          (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action))
      {
        String error = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Receives the manager's load, expand, save and error broadcasts and installs the returned
   * playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, so it compares the service with the previous
        // playlist; a service with no playlist counts as the same.
        boolean isAudioPlaylistSame = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        // The current modes come from preferences and override those stored in the loaded
        // playlist.
        Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
        Playlist newPlaylist = Audio242795_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          usePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          // The loaded playlist is saved again right away through the manager's static slot.
          savePlaylist();
          if (isAudioPlaylistSame) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshUi();

          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startTimeBlink();
          }
        }
      }
      else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A saved playlist that could not be loaded is rebuilt by expansion.
        expandPlaylist();
      }
      else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean isAudioPlaylistSame = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
        Playlist newPlaylist = Audio242795_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          usePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          // Expansion already saved its result, so only the service handover and the spinner
          // remain.
          if (isAudioPlaylistSame) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshMenu();
      }
      else if ((!"com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && 
        ("com.mivorio.canto.de.passaros.sibite.aa.Audio242795.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // Only the ERROR action reaches this branch; PLAYLIST_SAVED passes with no change. An
        // ERROR_EXPANDING status stops the refresh spinner, other statuses change nothing.
        String statusString = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
          case ERROR_EXPANDING:
            hideRefreshMenu();
            break;
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records for each playlist track with the files on disk and with
   * the service's playback, off the main thread, reading the activity through its activity field.
   * It returns whether anything changed, and onPostExecute redraws the list in that case. The loop
   * checks isCancelled on every track, so the cancel in onStop ends it early.
   */
  final class PlaylistCacheSyncTask extends AsyncTask
  {
    Audio242795 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean didChange = false;

      if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queueAutoDownloads = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();

          for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String cacheLocation = item.uri;
              boolean currentTrack = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(cacheLocation)) {
                CacheItem ci = activity.audioCacheService.getItem(cacheLocation);
                // A downloaded flag is kept only while caching is enabled and the file exists; a
                // DOWNLOADED state without the flag gains it when the file exists, otherwise falls
                // back to NONE.
                if (ci.downloaded) {
                  if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName))) {
                    activity.audioCacheService.setDownloadFlag(cacheLocation, false);
                    didChange = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
                    activity.audioCacheService.setDownloadFlag(cacheLocation, true);
                  else {
                    activity.audioCacheService.updateStatus(cacheLocation, CacheItem.CacheState.NONE);
                  }
                  didChange = true;
                }

                CacheItem.CacheState cacheState = ci.state;
                // With auto-download on, QUEUED tracks that are cacheable and not live are sent
                // for download; a PLAYING or STREAMING mark on any track other than the service's
                // current one becomes STOPPED.
                if ((queueAutoDownloads) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                {
                  if ((!isCurrentPlaylist) || (!currentTrack)) {
                    activity.audioCacheService.updateStatus(cacheLocation, CacheItem.CacheState.STOPPED);
                    didChange = true;
                  }
                }
              }
              // The service's current track is marked STREAMING or PLAYING while playing, or
              // PAUSED when paused.
              if ((isCurrentPlaylist) && (currentTrack))
              {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.updateStatus(cacheLocation, CacheItem.CacheState.STREAMING);
                  else {
                    activity.audioCacheService.updateStatus(cacheLocation, CacheItem.CacheState.PLAYING);
                  }
                  didChange = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.updateStatus(cacheLocation, CacheItem.CacheState.PAUSED);
                  didChange = true;
                }
              }
            }
          }
        }
        else {
          // Without the service only the download flags are reconciled, by the same rules as
          // above.
          int trackCount = activity.playlist.size();

          for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String cacheLocation = item.uri;
              if (activity.audioCacheService.hasItem(cacheLocation)) {
                CacheItem ci = activity.audioCacheService.getItem(cacheLocation);
                if (ci.downloaded) {
                  if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
                    continue;
                  activity.audioCacheService.setDownloadFlag(cacheLocation, false);
                }
                else
                {
                  if (ci.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
                    activity.audioCacheService.setDownloadFlag(cacheLocation, true);
                  else {
                    activity.audioCacheService.updateStatus(cacheLocation, CacheItem.CacheState.NONE);
                  }
                }
                didChange = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
      }
      return new Boolean(didChange);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean didWork = (Boolean)result;
      // The redraw is skipped after cancellation, even when the background pass changed records.
      if ((!isCancelled()) && (didWork.booleanValue()) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
