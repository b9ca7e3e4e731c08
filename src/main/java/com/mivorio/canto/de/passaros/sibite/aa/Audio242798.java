/*
 * Runs a screen that lists one playlist of audio tracks above shared playback controls. Playback
 * is driven through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio242798_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, onStop saves,
 * unbinds and unregisters, and the service connection callback reconciles this activity's playlist
 * with the service's. Context menu actions lead to ringtone setting (gated by write-settings and
 * storage permission), sharing, downloads and a track-info dialog fed by background metadata
 * tasks.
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

import com.mivorio.canto.de.passaros.sibite.aa.AudioService.PlaybackState;
import com.mivorio.canto.de.passaros.sibite.aa.CacheItem.CacheState;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.AdvanceReason;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistBuilder;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.PlaylistSource;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.RepeatMode;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshList passes this instance to the PlaylistAdapter for
 * all three roles.
 */
public class Audio242798 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * The running CacheSyncTask, if any; onStop cancels it and drops the reference so a stopped
   * activity gets no adapter refresh from it.
   */
  private CacheSyncTask cacheTask;

  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

  /**
   * Pending context-menu action (1 ringtone, 2 notification, 3 alarm) kept across the confirm
   * dialog, the system settings screen and the permission result; -1 means nothing is pending, and
   * every path that ends a request resets it together with permissionTrackType.
   */
  private int permissionRequestCode = -1;
  /**
   * Track index that goes with permissionRequestCode; it is what setAsRingtone receives once the
   * permissions are in place.
   */
  private int permissionTrackType = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the one already showing
   * instead of queueing another.
   */
  private Toast toast = null;
  /**
   * Tint for controls and for indicators that are on; applyToolbarTheme replaces it once the
   * toolbar colours are known.
   */
  private int activeColor = 0xdfffffff;
  /**
   * Tint for shuffle and repeat indicators that are off; applyToolbarTheme derives it from
   * activeColor and the toolbar theme.
   */
  private int inactiveColor = 0xdfffffff;

  /**
   * Builds the share text for a track: the title followed by the available album, artist and year
   * in parentheses, joined by ", ". For example title "Song", no album, artist "A" and year "Y"
   * give "Song (A, Y)". Whatever label results, including an empty one for a null item, is passed
   * through R.string.listening_to.
   */
  private String buildTrackLabel(AudioItem item) {
    String label = "";
    if (item != null) {
      final String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one of album, artist or year is non-empty;
        // otherwise the bare title is used.
        if (hasAlbum || hasArtist || hasYear) {
          String detail = title + " (";
          if (hasAlbum) {
            detail += album;
            if (hasArtist) {
              detail += ", " + artist;
            }
            if (hasYear) {
              detail += ", " + year;
            }
          } else if (hasArtist) {
            detail += artist;
            if (hasYear) {
              detail += ", " + year;
            }
          } else if (hasYear) {
            detail += year;
          }
          detail += ")";
          label = detail;
        } else {
          label = title;
        }
        // Remote items get their uri appended after a space, so the shared text carries a playable
        // link.
        if (item.isRemote()) {
          if (label.length() > 0) {
            label += " ";
          }
          label += item.uri;
        }
      } else {
        // Without a title, the uri alone becomes the label and no album, artist or year detail is
        // added.
        final String path = item.uri;
        if ((path != null) && (path.length() > 0)) {
          label = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * Below Android M, apps may write system settings without a runtime grant, so this returns true
   * there and only newer versions consult Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Obtained in onCreate; all three receivers register with it in onStart, so they receive only
   * broadcasts sent inside this app process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Second permission step for setting a ringtone, reached only once writing system settings is
   * allowed. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog or asks directly;
   * the answer arrives in onRequestPermissionsResult under the same requestCode. With the
   * permission already granted it acts at once and clears the pending fields.
   */
  private void ensureStoragePermission(final int requestCode, final int trackType) {
    // Stored before any dialog opens, because onRequestPermissionsResult reads the track index
    // from these fields rather than from its arguments.
    permissionRequestCode = requestCode;
    permissionTrackType = trackType;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The negative button shares this listener, so any button other than OK abandons
                // the pending request.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio242798.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    break;
                  default:
                    permissionRequestCode = -1;
                    permissionTrackType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackType = -1;
              }
            }
        );
      } else {
        // When no rationale is needed the system prompt is shown directly; the pending fields stay
        // set until onRequestPermissionsResult clears them.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Request codes 1, 2 and 3 match the context menu groups; any other code sets nothing but
      // still clears the pending fields below.
      switch (requestCode) {
        case 1: // ringtone
          setAsRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2: // notification
          setAsRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3: // alarm
          setAsRingtone(trackType, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionTrackType = -1;
    }
  }

  /**
   * Reports true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE means the
   * device cannot take calls. The result hides the ringtone menu entry and makes setAsRingtone
   * refuse the ringtone type.
   */
  private boolean hasCellularPhone() {
    boolean has = true;
    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telManager != null) {
      has = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return has;
  }

  /**
   * Asks the playlist manager service to load the playlist from its JSON file, passing a maximum
   * age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
   * latter makes PlaylistManagerReceiver start an expansion instead.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent(
        "com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.action.LOAD", null, this,
        Audio242798_PlaylistManager.class);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
        "Audio242798_playlist.json");
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Root of the inflated track-info dialog layout; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  View trackInfoView;
  /**
   * Scroll offset of the track-info text; saved and restored with the instance state and applied
   * in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The track-info fields below are filled by showTrackInfo, shown by onPrepareDialog and kept in
   * the saved instance state, so an open dialog survives recreation with the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose information is being looked up; set before DIALOG_PROGRESS is shown and cleared
   * when the lookup ends or is cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running metadata lookup, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  MetadataTask loadTask;
  /**
   * Stream uri that isNewStream compares against; a live stream equal to it gets no new lookup. It
   * is kept in the saved instance state.
   */
  volatile String lastFailedStream;

  /**
   * Maps the three RingtoneManager types to their display strings and throws
   * IllegalArgumentException for any other value; setAsRingtone only passes the three supported
   * constants.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int id;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(id);
  }

  /**
   * True when the playlist is loaded or expanded by the manager service rather than built from
   * resources; onRestart uses it to reload and onStop to save.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both the playlist and the service are present;
   * onServiceConnected and refreshList clear it after acting.
   */
  private boolean autoPlayPending;
  /**
   * Stores, in this activity's private preferences, the first fully visible row, the playback
   * state name and the current index; refreshList later scrolls back to listIndex. Nothing is
   * written until the layout manager exists.
   */
  private void savePlaylistState() {
    final LinearLayoutManager layoutManager = this.layoutManager;
    final Playlist playlist = this.playlist;
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION comes back when no row is fully visible, for example with an empty list, so
      // the saved position falls back to the top.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity goes on
          // pausing.
          editor.commit();
        }
      }
    }
  }

  /**
   * True between a configuration-change retention and the next onPause, which resets it.
   */
  private boolean retainedInstance;
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The activity's own playlist; onServiceConnected can replace it with the service's instance so
   * both share one object.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoader cacheItemHolder;
  /**
   * Track to start from the launch intent's "AutoPlayTrack" extra, -1 for none; consumed once by
   * onServiceConnected or refreshList, whichever runs with both playlist and service present.
   */
  private int autoPlayTrack = -1;
  /**
   * Refresh menu item; null before the menu exists or after the item is removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can apply it
   * later.
   */
  private boolean startProgress;
  /**
   * Whether the refresh menu item is kept; only expandable playlists need it.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;

  /**
   * These flags gate both the context menu entries and their handlers in onContextItemSelected.
   */
  private boolean ringtoneOptionEnabled = true;
  private boolean notificationOptionEnabled = true;
  private boolean alarmOptionEnabled = true;
  private boolean shareOptionEnabled = true;

  /**
   * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
   */
  private boolean shareActionEnabled = true;

  /**
   * Last toolbar colour from onToolbarSwatchReady, used as the background of the music controls.
   */
  private int toolbarColor;

  /**
   * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
   * drawable and applies the inactive tint.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton button = ((ImageButton)findViewById(R.id.indicator_shuffle));
    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Views found on first use; onStop clears titleView and seekBar so they are looked up again
   * after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Shows exactly one of play and pause: pause only when playback is on and belongs to this
   * activity's playlist, so a different playlist playing in the service still shows play here.
   */
  private void updatePlayPauseButtons(final boolean played) {
    boolean enabled = played && isCurrentPlaylist();

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (enabled) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (enabled) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null value that differs from lastFailedStream, which is restored from the saved
   * state.
   */
  private boolean isNewStream(String url) {
    return ((url != null) && (!url.equals(lastFailedStream)));
  }

  /**
   * First permission step for setting a ringtone on versions that need it. OK opens the system
   * screen for this package's write-settings grant with request code 50; onActivityResult picks
   * that code up and goes on to ensureStoragePermission with the stored request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackType) {
    permissionRequestCode = requestCode;
    permissionTrackType = trackType;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                startActivityForResult(intent, 50);
                break;
              default:
                permissionRequestCode = -1;
                permissionTrackType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackType = -1;
          }
        }
    );
  }

  /**
   * Gives the service the playlist `other` while keeping its place. Callers assign this.playlist
   * to other first, so matches() compares the service's list with the new one. If the service
   * holds an unrelated list that is not the same as other, the service is left untouched. A
   * service without a playlist gets other directly.
   */
  private void syncPlaylist(Playlist other) {
    final AudioService service = audioService;
    if((service != null) && (other != null)) {
      Playlist current = service.getPlaylist();
      if(current != null) {
        if(!current.matches(playlist)) {
          if(!current.isSameAs(other)) {
            return;
          }
          // The service's index is trusted only if it points at the item actually playing;
          // otherwise the playing item is looked up in other, first as an item and then by its
          // uri. For example, a service at index 3 playing a different item has its index
          // recomputed from other.
          int currentIndex = current.getCurrentIndex();
          if ((currentIndex == -1) || !AudioItem.isSame(current.getItem(currentIndex), service.getCurrentItem())) {
            AudioItem serviceItem = service.getCurrentItem();
            if (serviceItem != null) {
              currentIndex = other.indexOf(serviceItem);
              if (currentIndex == -1) {
                currentIndex = other.indexOfUri(serviceItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index not found in other (-1) leaves other's own current index as it was.
          if (other.isValidIndex(currentIndex)) {
            other.setCurrentIndex(currentIndex);
          }
        }
        // Copying the playback state lets the list show the right play or pause state for the new
        // playlist object.
        other.playbackState = service.getState();
      }
      service.setPlaylist(other);
      service.startIndex = 0;
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon in the active tint, and
   * OFF or anything else the plain icon in the inactive tint.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView button = ((ImageView)findViewById(R.id.indicator_repeat));
    if (button != null) {
      switch (repeatMode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          // This SRC_IN filter replaces the one set just before it, so the icon ends up in
          // activeColor.
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Ignores null or empty messages; otherwise shows the text through the single reused Toast.
   */
  private void showToast(String msg) {
    if ((msg != null) && (msg.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(Audio242798.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Applies the shuffle mode to the activity's playlist, shuffling it when switching on, then to
   * the service's playlist. The service's list is shuffled only if it does not match the
   * activity's, so a shared list is not shuffled twice. The mode is then drawn, stored under
   * PLAYLIST_MODE and announced.
   */
  private void setPlaylistMode(ShuffleMode newMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if (newMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // This local shadows the field; this.playlist below still refers to the activity's own list.
    Playlist playlist = null;
    AudioService service = audioService;
    if (service != null) {
      playlist = service.getPlaylist();
    }
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if ((newMode == ShuffleMode.SHUFFLE)
          && !((this.playlist != null) && (playlist.matches(this.playlist)))) {
        playlist.shuffle();
      }
    }
    updateShuffleIndicator(newMode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  // region Refresh icon

  private void showRefreshAction() {
    // With the menu item present the spinner is set as its action view; otherwise startProgress
    // records the request for onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgress = false;
    } else {
      startProgress = true;
    }
  }

  /**
   * Also clears startProgress, so a menu created later does not bring the spinner back.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgress = false;
  }

  // endregion

  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored shuffle mode, defaulting to SEQUENTIAL when the key is missing; the playlist,
   * service and SEQUENTIAL fallbacks apply only when no preferences object comes back. A stored
   * name that is not an enum constant makes valueOf throw IllegalArgumentException.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(name);
    }
    if ((shuffleMode == null)) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        AudioService service = audioService;
        if (service != null) {
          shuffleMode = service.getShuffleMode();
        } else {
          shuffleMode = ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF when the key is missing.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(name);
    }
    if ((repeatMode == null)) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        AudioService service = audioService;
        if (service != null) {
          repeatMode = service.getRepeatMode();
        } else {
          repeatMode = RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * On connect, the shared cache file is opened before this activity's own cache file is merged
   * into it; the disconnect callback drops every reference to the service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.openCache("audio_cache.dat");
      audioCacheService.mergeCache("Audio242798_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheItemHolder = null;
      audioCacheService = null;
    }
  };

  /**
   * Created and registered in onStart, unregistered and cleared in onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Handles the player's broadcasts only while this activity's playlist is the service's, so
   * another playlist's playback does not touch these controls. State changes update buttons, seek
   * bar, time and title, and then refresh the list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isCurrentPlaylist()) {
        return;
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent
            .getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
        // valueOf throws if the extra is missing or names no PlaybackState constant.
        PlaybackState state = PlaybackState.valueOf(stateString);

        switch (state) {
          // Preparing resets the seek bar and time to zero and stops any pause blink before the
          // new track starts.
          case Preparing:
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
          case Playing:
            updateUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused starts blinking the current time; stopBlinking ends it on the next play,
            // prepare or stop.
            if (blinkRunner != null) {
              blinkRunner.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopping clears the title unless it already shows the no-track text.
            if ((statusText != null)
                && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Rows are refreshed after every state change so each row's play state matches the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position defaults to 0 when the extra is missing; it uses the same unit as the seek
          // bar's maximum, which updateUi sets from getDuration.
          int position = intent
              .getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                     .equals(action)) {
        String text = intent
            .getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no-track string; with the service stopped, any other text is
        // replaced by an empty title unless the no-track string is already showing.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else {
          if ((audioService != null)
              && (audioService.getState() == PlaybackState.Stopped)
              && (statusText != null)
              && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
        // An error message, when present, replaces the track title.
        String message = intent
            .getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  /**
   * Set from the binder on connect and cleared in onDestroy; the disconnect callback leaves it
   * set.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * True from the bind request until onStop, so onStart does not bind twice while a connection is
   * pending; onStop unbinds if either flag is set.
   */
  private boolean serviceBinding = false;
  /**
   * On connect, refreshes the controls, resumes the pause blink if needed and reconciles
   * playlists: a non-empty service playlist that is the same as ours is adopted as our object, and
   * an empty or missing one is replaced by ours. Any pending auto-play then runs, followed by the
   * indicators from the stored modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name,
                                   IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateUi();
      if ((audioService != null) && (isCurrentPlaylist())
          && (audioService.getState() == PlaybackState.Paused)) {
        if (blinkRunner != null) {
          blinkRunner.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist other = audioService.getPlaylist();
        // A service playlist with no items counts as having none, so ours is handed over.
        if ((other != null) && (other.size() != 0)) {
          if (playlist.isSameAs(other)) {
            // Adopting the service's instance means index changes made by the service show up in
            // the list without copying.
            playlist = other;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(other);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // ongoing playback is never replaced. For example, with the service paused on this
        // playlist nothing plays, yet autoPlayTrack is still cleared.
        if (autoPlayTrack >= 0) {
          if ((audioService.isStopped())
              || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService stays set until onDestroy.
      serviceBound = false;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // region Current time

  private String statusText;
  /**
   * statusText keeps the last title for the checks in the service receiver and updateUi and for
   * the saved instance state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Looks the view up once and then reuses it; if the layout lacks it, the time is silently not
   * shown.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  // endregion

  private void setRepeatMode(RepeatMode newMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    updateRepeatIndicator(newMode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * The blink may have left the time INVISIBLE, so stopping it also makes the time visible again;
   * nothing happens until the time view has been looked up.
   */
  private void stopBlinking() {
    if ((blinkRunner != null) && (currentTimeView != null)) {
      blinkRunner.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only when the cache service is bound and a file exists at the cache path it gives for
   * this uri. CacheSyncTask calls it from its background thread.
   */
  private boolean isCachedFile(String path) {
    boolean cached = false;
    if (audioCacheService != null) {
      if ((path != null) && (path.length() > 0)) {
        String cachePath = audioCacheService.getCachePath(path);
        if (new File(cachePath).exists()) {
          cached = true;
        }
      }
    }
    return cached;
  }

  /**
   * Both buttons share one listener that tells them apart by `which`; dismissing with back or
   * outside the dialog calls cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for the ringtone type, that the device has a phone. Each
   * failure shows a long toast and stops; otherwise SetRingtoneService gets the item, the playlist
   * folder and the ringtone type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      Playlist playlist = this.playlist;
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
          } else if ((!hasCellularPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          String msg = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        String msg = getString(R.string.error_no_playlist);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      return;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Created and registered in onStart, unregistered and cleared in onStop.
   */
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Receives the playlist manager's results. LOADED and EXPANDED take the playlist the manager
   * holds, apply the stored repeat and shuffle modes, sync it to the service and refresh the list;
   * NOT_LOADED starts an expansion, and ERROR_EXPANDING ends the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before this.playlist is replaced, so it tests whether the service had no
        // playlist or was on the previous one.
        boolean updateController = (audioService != null)
            && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = null;
        // The manager hands playlists over through a static holder rather than in the broadcast; a
        // null holder leaves everything as it was.
        Playlist pendingPlaylist = Audio242798_PlaylistManager.getCurrentPlaylist();
        if (pendingPlaylist != null) {
          playlist = pendingPlaylist;
        }
        if (playlist != null) {
          Audio242798.this.playlist = playlist;
          Audio242798.this.playlist.repeatMode = repeatMode;
          Audio242798.this.playlist.shuffleMode = shuffleMode;

          syncPlaylist(Audio242798.this.playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded playlist is saved back through the manager, which also stores it in that
          // static holder.
          savePlaylist();
          // A service that was on the old list or had none is moved to the new one, even if
          // syncPlaylist left it alone.
          if (updateController) {
            audioService.setPlaylist(Audio242798.this.playlist);
            audioService.startIndex = 0;
          }
          updateUi();
          if ((audioService != null) && (isCurrentPlaylist())
              && (audioService.getState() == PlaybackState.Paused)) {
            if (blinkRunner != null) {
              blinkRunner.start();
            }
          }
        }
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateController = (audioService != null)
            && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = null;
        Playlist pendingPlaylist = Audio242798_PlaylistManager.getCurrentPlaylist();
        if (pendingPlaylist != null) {
          playlist = pendingPlaylist;
        }
        if (playlist != null) {
          Audio242798.this.playlist = playlist;
          Audio242798.this.playlist.repeatMode = repeatMode;
          Audio242798.this.playlist.shuffleMode = shuffleMode;

          syncPlaylist(Audio242798.this.playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (updateController) {
            audioService.setPlaylist(Audio242798.this.playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when no playlist came back.
        hideRefreshAction();
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws if the status string names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // region Shared Media Controls

  private boolean isCurrentPlaylist() {
    // True only when both the service and our playlist exist and the service holds the same list;
    // most control updates depend on it.
    return (audioService != null) && (playlist != null)
        && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Flips on each blink tick, alternating the current time between visible and invisible while
   * playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Bound to the thread that creates the activity, the main thread, so runnables posted by the
   * track-info path run on the UI thread.
   */
  private final Handler handler = new Handler();
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
            : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Resource id of the app's label, resolved on first use.
  private int appLabelId = -1;

  /**
   * Background pass that brings each playlist item's cache entry in line with the files on disk
   * and with what the service is playing. The activity field must be set before execute. It
   * returns whether any entry changed, and onPostExecute then refreshes the list rows.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio242798 activity;

    @Override
    protected final Object doInBackground(Object[] parameters) {
      boolean changed = false;
      // Nothing is checked without both a playlist and the cache service.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean currentInPlaylist = activity.playlist
              .isSameAs(activity.audioService.getPlaylist());
          // When the service is on another playlist, an empty item stands in as current so no row
          // counts as playing.
          AudioItem currentItem = currentInPlaylist ? activity.audioService
              .getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              boolean current = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                // An entry marked downloaded whose file is missing, or with caching off, loses its
                // downloaded flag.
                if (cacheItem.downloaded) {
                  boolean cached = cacheEnabled
                      && activity.isCachedFile(key);
                  if (!cached) {
                    activity.audioCacheService.setDownloadFlag(key, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean cached = cacheEnabled
                      && activity.isCachedFile(key);
                  if (cached) {
                    activity.audioCacheService.setDownloadFlag(key, true);
                  } else {
                    activity.audioCacheService.updateStatus(key, CacheState.NONE);
                  }
                  changed = true;
                }
                CacheState state = cacheItem.state;
                // Add any queued items.
                if (autoDownload && (state == CacheState.QUEUED)) {
                  if (item.isRemote() && (!item.type.isLiveStream())) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheState.PLAYING)
                    || (state == CacheState.STREAMING)) {
                  if (!currentInPlaylist || !current) {
                    activity.audioCacheService.updateStatus(key,
                        CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current item's entry takes STREAMING, PLAYING or PAUSED from the service,
              // whether or not it was in the cache before.
              if (currentInPlaylist && current) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.updateStatus(key,
                        CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.updateStatus(key,
                        CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.updateStatus(key,
                      CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          } // for
        } else {
          // Without the audio service only the disk check runs, since there is no playback state
          // to mirror.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              if (activity.audioCacheService.hasItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                if (cacheItem.downloaded) {
                  boolean cached = cacheEnabled
                      && activity.isCachedFile(key);
                  if (!cached) {
                    activity.audioCacheService.setDownloadFlag(key, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean cached = cacheEnabled
                      && activity.isCachedFile(key);
                  if (cached) {
                    activity.audioCacheService.setDownloadFlag(key, true);
                  } else {
                    activity.audioCacheService.updateStatus(key, CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          } // for
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean changed = ((Boolean)result).booleanValue();

      // A cancelled task or an unchanged cache leaves the rows alone.
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Redraws the controls from the service. When this playlist is the service's, the seek bar is
   * enabled and shows position and duration, the title is filled if none is shown, a one-second
   * progress update starts while playing and user seeks go to the service. Otherwise everything is
   * reset to the no-track state. onStart calls it before the service connects, so the no-track
   * state shows until the connection callback calls it again.
   */
  private void updateUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && (isCurrentPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when none is shown yet or it is the no-track text, so an
          // error message already showing stays.
          if ((titleView == null)
              || (statusText == null)
              || statusText.equals(getString(R.string.no_track))) {
            String text = audioService.getNowPlayingText();
            setTrackTitle(text);
          }

          String currentTime = "";
          int position = audioService.getPosition();
          // A position of -1 is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);

          String totalTime = "";
          int totalMilliseconds = audioService.getDuration();
          if (totalMilliseconds != -1) {
            totalTime = TimeFormatter.format(totalMilliseconds);
          } else {
            totalTime = "0:00";
          }
          setTotalTime(totalTime);

          if (audioService.isPlaying()) {
            // Starts the self-rescheduling progressRunner.
            seekBar.postDelayed(progressRunner, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar
            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {
                // Only drags by the user seek, and only within this playlist; the time label
                // follows the drag either way.
                if (fromUser) {
                  if (audioService != null) {
                    if (isCurrentPlaylist()) {
                      audioService.seekTo(progress);
                    }
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTime(currentTime);
                  }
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
        // Rows are refreshed so none still shows as playing.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Updates the seek bar and time once a second and reschedules itself only while the service
   * plays; a cleared seek bar after onStop also ends the chain.
   */
  private Runnable progressRunner = new Runnable() {
    @Override
    public void run() {
      final AudioService service = audioService;
      if (service != null) {
        if (seekBar != null) {
          int position = service.getPosition();
          String currentTime = "";
          if (position != -1) {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(position);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);

          if (service.isPlaying()) {
            seekBar.postDelayed(progressRunner, 1000);
          }
        }
      }
    }
  };

  /**
   * Makes trackIndex current in our playlist, then, if the adapter has an item there and the
   * service is known, hands the playlist to the service and starts playback with a TRACK_INDEX
   * intent. A service not yet bound is bound with the same intent; a bound one leads to an
   * immediate UI refresh.
   */
  private void playTrack(int trackIndex) {
    final Playlist playlist = this.playlist;
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if (item != null) {
      final AudioService service = audioService;
      if (service != null) {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);

        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Cleared so the next setTrackTitle looks the view up again.
        titleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateUi();
        }
      }
    }
  }

  /**
   * Picks the active colour from the argument or, for -1, from the toolbar theme's text colour; if
   * the theme cannot be resolved the previous activeColor stays. The inactive colour comes from
   * the theme, else equals the active one. Transport buttons, title and times get the active
   * colour and the two indicators the inactive one.
   */
  private void applyToolbarTheme(int toolbarColor) {
    // -1 means: take the color from the toolbar theme.
    if (toolbarColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this,
          R.attr.toolbar_theme);
      if (themeId != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        activeColor = toolbarColor;
      }
    } else {
      activeColor = toolbarColor;
    }
    inactiveColor = activeColor;

    int themeRes = ThemeUtils.resolveResourceId(this,
        R.attr.toolbar_theme);
    if (themeRes != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
    }

    ImageView button = null;
    button = ((ImageView) findViewById(R.id.play));
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = ((ImageView) findViewById(R.id.pause));
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView label = (TextView) findViewById(R.id.track_title);
    if (label != null) {
      label.setTextColor(activeColor);
    }
    label = (TextView) findViewById(R.id.time_current);
    if (label != null) {
      label.setTextColor(activeColor);
    }

    button = ((ImageView) findViewById(R.id.prev));
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = ((ImageView) findViewById(R.id.next));
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = ((ImageView) findViewById(R.id.indicator_shuffle));
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    button = ((ImageView) findViewById(R.id.indicator_repeat));
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    label = (TextView) findViewById(R.id.time_total);
    if (label != null) {
      label.setTextColor(activeColor);
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio242798_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  /**
   * Request 50 returns from the write-settings screen; success is judged by canWriteSettings
   * rather than by resultCode. With the grant in place a pending request goes on to the storage
   * check, otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if ((permissionRequestCode != -1) && (permissionTrackType != -1)) {
            ensureStoragePermission(permissionRequestCode, permissionTrackType);
          }
        } else {
          permissionRequestCode = -1;
          permissionTrackType = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio242798_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout.
      controlsStub.setInflatedId(View.NO_ID);
      View inflated = controlsStub.inflate();
      if (inflated == null) {
        controlsStub.setVisibility(View.GONE);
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

    ImageButton button = ((ImageButton)findViewById(R.id.prev));
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = ((ImageButton)findViewById(R.id.next));
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = ((ImageButton)findViewById(R.id.indicator_shuffle));
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = ((ImageButton)findViewById(R.id.indicator_repeat));
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; the value is later passed to AppLabels.getLabel for the share text.
    if (appLabelId == -1) {
      appLabelId = AppLabels.getLabelId(this);
    }

    // True when the dialog was showing or a lookup was still pending; it selects a maximum age of
    // 0 instead of one day for the load below.
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastFailedStream = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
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

      startProgress = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState
          .getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Only a fresh creation reads the extra, so recreating after rotation does not start the track
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent
          .getIntExtra("AutoPlayTrack", -1);
    }

    autoPlayPending = false;
    // When the manager is already loading or expanding, no second request is sent; its broadcast
    // will deliver the playlist.
    if (!Audio242798_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio242798_track_types, R.array.Audio242798_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMilliseconds = 0;
        // 86400000 ms is one day; with track info showing or being restored the maximum age is 0
        // instead.
        if (!showingTrackInfo && !restoringTrackInfo) {
          maxAgeMilliseconds = 86400000;
        }
        loadPlaylist(maxAgeMilliseconds);
      } else {
        // Built synchronously from the files, titles, descriptions and track types arrays, with
        // the stored modes and the class name as its id.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Audio242798/playlist_720932_688754_242798";
        builder = builder.fromResources(this, R.array.Audio242798_track_files, R.array.Audio242798_track_titles,
        R.array.Audio242798_track_descriptions, R.array.Audio242798_track_types);
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        this.playlist = playlist;
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // On recreation the restored values are kept; only a fresh start works out expandability
        // again.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio242798_track_types, R.array.Audio242798_track_files);
      }
      if (Audio242798_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = ((LinearLayout) findViewById(R.id.contentAdLayout));
    AdManager.loadContentAd(this, layout);

    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }

    // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
    applyToolbarTheme(-1);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row stored by savePlaylistState. With the service bound, a pending auto-play is started under
   * the same stopped-or-paused-elsewhere rule as in onServiceConnected.
   */
  private void refreshList() {
    final RecyclerView recyclerView = this.recyclerView;
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio242798);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(recyclerAdapter != null) {
          recyclerAdapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      Playlist playlist = this.playlist;
      if (playlist != null) {
        AudioService service = audioService;
        if (service != null) {
          if (autoPlayTrack >= 0) {
            boolean controllerHasPlaylist = playlist.isSameAs(service.getPlaylist());

            if ((service.isStopped())
                || ((service.isPaused()) && (!controllerHasPlaylist))) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
          } else if (autoPlayPending){
            boolean controllerHasPlaylist = playlist.isSameAs(service.getPlaylist());

            if ((service.isStopped())
                || ((service.isPaused()) && (!controllerHasPlaylist))) {
              playTrack(0);
            }
          } else {
            // Nothing pending: return without touching autoPlayPending.
            return;
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * Asks the manager to write the current playlist to its JSON file; its PLAYLIST_SAVED broadcast
   * needs no action here.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.action.SAVE",
        null, this, Audio242798_PlaylistManager.class);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
        "Audio242798_playlist.json");
    // The playlist is handed over through setCurrentPlaylist rather than the intent, before the
    // service is started.
    Audio242798_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds an empty playlist with the folder, stored modes and class-name id, hands it to the
   * manager, and asks the manager to fill it from the four resource arrays and save it afterwards.
   * The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio242798_PlaylistManager.class);

    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.folder = "Audio242798/playlist_720932_688754_242798";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Playlist playlist = builder.build();
    Audio242798_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio242798_track_files);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio242798_track_titles);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio242798_track_descriptions);
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio242798_track_types);

    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
        "Audio242798_playlist.json");
    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);

    showRefreshAction();
  }

  @Override
  public void onItemClick(int trackIndex) {
    // Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
  }

  // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
  @Override
  public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
    Playlist playlist = this.playlist;
    if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Devices without a phone get no ringtone entry.
      if (ringtoneOptionEnabled && hasCellularPhone()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationOptionEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmOptionEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareOptionEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
      if (item != null && item.isCacheable()) {
        menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
      }
      menu.add(14, trackIndex, 0, R.string.audio_context_menu_play_inline);
      menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_background);
      if (isCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
      }
      menu.add(18, trackIndex, 0, R.string.audio_context_menu_mark_unlistened);
    }
  }

  /**
   * The lookup has ended: the next one starts afresh.
   */
  void clearPendingTrackInfo() {
    loadTask = null;
    pendingItem = null;
  }

  /**
   * The track info dialog opens at its top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Called with a lookup result; it clears the pending request and posts the dialog update to the
   * main-thread handler, so callers on any thread can use it. The title gains the current song
   * title when the metadata has one, listener statistics fill trackInfoShoutcast, and artist,
   * album and year are cleared.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
    loadTask = null;
    pendingItem = null;

    Handler handler = this.handler;
    if (handler != null) {
      handler.post(new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);
          // TrackInfo2.empty() is compared by identity and means no metadata, which leaves only the
          // title.
          if ((metadata != null) && (metadata != TrackInfo2.empty())) {
            String line = System.getProperty("line.separator");
            String description = metadata.getSongTitle();
            // With title "T" and song title "S" the result is "T", two line separators, then "S".
            if (description.length() > 0) {
              description = item.title + line + line
                  + metadata.getSongTitle();
            } else {
              description = item.title;
            }
            trackInfoTitle = description;
            // Status reads online for any non-zero status, followed by current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            String shoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline))
                + line
                + getString(R.string.metadata_current_listeners,
                metadata.currentListeners,
                metadata.uniqueListeners)
                + line
                + getString(R.string.metadata_peak_listeners,
                metadata.peakListeners) + line
                + getString(R.string.metadata_max_listeners,
                metadata.maxListeners) + line
                + getString(R.string.metadata_bitrate,
                metadata.bitrate);
            trackInfoShoutcast = shoutcast;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  @SuppressWarnings({"ConstantConditions", "deprecation"})
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Ringtone, notification and alarm first need the write-settings grant and then storage
        // permission, each step going through a dialog when missing.
        case 1:
        {
          if (ringtoneOptionEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          return true;
        }
        case 2:
        {
          if (notificationOptionEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          return true;
        }
        case 3:
        {
          if (alarmOptionEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          return true;
        }
        case 4:
        {
          if (shareOptionEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String msg = buildTrackLabel(audioItem);
                // An empty label falls back to the app name.
                if (msg.length() == 0) {
                  msg = getString(R.string.listening_to,
                      AppLabels.getLabel(this, appLabelId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          return true;
        }
        // Only stores the item and opens the progress dialog; onPrepareDialog starts the actual
        // lookup.
        case 6:
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(DIALOG_PROGRESS);
            }
          }
          return true;
        }
        // Download-then-play for remote, non-live items. A PLAY intent carrying the track index,
        // playlist id, manager prefix, title and a PendingIntent that reloads the playlist from
        // JSON is wrapped in an immutable PendingIntent for the cache service to fire after the
        // download. Fresh request codes from IdGenerator keep each PendingIntent distinct, since
        // extras alone do not make two PendingIntents differ.
        case 11:
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
              int requestId = IdGenerator.next();
              Playlist playlist = this.playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
                  null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio242798_PlaylistManager.getPrefix());
              if (!((title == null) || (title.isEmpty()))) {
                playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
              }

              Intent loadIntent = Audio242798_PlaylistManager.createLoadIntent(this, "Audio242798_playlist.json");
              playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

              PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
              if (pendingIntent != null) {
                // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY set carries the same PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent cacheIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", pendingIntent);

                  startService(cacheIntent);
                }
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
          }
          return true;
        }
        // Download only, with the same remote, non-live restriction and the same choice between a
        // direct call and a DOWNLOAD intent.
        case 12:
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);

                startService(cacheIntent);
              }
            }
          }
          return true;
        }
        case 13:
        {
          // Cancelling needs the bound cache service; without it the entry does nothing.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
          }
          return true;
        }
        // Inline and background play both go through playTrack.
        case 14:
        case 15:
        {
          playTrack(itemId);
          return true;
        }
        // Pause and stop act only when the track is the current one in the service's playlist.
        case 16:
        {
          if (audioService != null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (playlist.isSameAs(servicePlaylist)) {
                if (playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
                }
              }
            }
          }
          return true;
        }
        case 17:
        {
          if (audioService != null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (playlist.isSameAs(servicePlaylist)) {
                if (playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
                }
              }
            }
          }
          return true;
        }
        // Resets listening progress: the current track in the service is also sought to 0, and any
        // other track has its cache progress reset when the cache service is bound; rows are
        // refreshed afterwards.
        case 18:
        {
          if (audioService != null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
              boolean stopped = false;
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  String path = playlist.getUri(itemId);
                  audioCacheService.updateProgress(path, 0);
                }
                stopped = true;
              } else if (audioCacheService != null) {
                String path = playlist.getUri(itemId);
                audioCacheService.updateProgress(path, 0);
                stopped = true;
              }
              if (stopped) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
          }
          return true;
        }
        // Deletes the cached file directly or, without a bound cache service, through a DELETE
        // intent.
        case 19:
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCacheFile(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);

                startService(cacheIntent);
              }
            }
          }
          return true;
        }
        default:
          return super.onContextItemSelected(item);
      }
    }
    return super.onContextItemSelected(item);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog,
                                      int which) {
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
      case DIALOG_PROGRESS:
      {
        ProgressDialog msgDialog = new ProgressDialog(this);
        msgDialog.setMessage(getString(R.string.getting_track_info));
        msgDialog.setIndeterminate(true);
        msgDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                MetadataTask task = loadTask;
                if(task != null) {
                  task.cancel(true);
                  loadTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_PROGRESS);
                }
              }
            });
        dialog = msgDialog;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Ids passed to showDialog and removeDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  private static final int DIALOG_PROGRESS = 3;

  private int displayRotation = -1;

  @Override
  protected void onDestroy() {
    MetadataTask loadTask = this.loadTask;
    if (loadTask != null) {
      loadTask.cancel(true);
      this.loadTask = null;
    }

    pendingItem = null;

    audioService = null;

    if (blinkRunner != null) {
      blinkRunner.stop();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();

    retainedInstance = false;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && (trackInfoView != null)) {
          View heading;
          TextView titleView = (TextView) trackInfoView
              .findViewById(R.id.title_text);
          if (titleView != null) {
            String title = trackInfoTitle;
            // An empty title shows the track-has-no-title text.
            if ((title == null) || (title.length() <= 0)) {
              title = getString(R.string.track_has_no_title);
            }
            titleView.setText(title);
          }

          heading = trackInfoView.findViewById(R.id.artist_heading);
          View divider = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView) trackInfoView
              .findViewById(R.id.artist_text);
          if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (artist != null) {
              artist.setVisibility(View.GONE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          divider = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView) trackInfoView
              .findViewById(R.id.album_text);
          if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (album != null) {
              album.setVisibility(View.GONE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          divider = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView) trackInfoView
              .findViewById(R.id.year_text);
          if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (year != null) {
              year.setVisibility(View.GONE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          }
          heading = trackInfoView
              .findViewById(R.id.shoutcast_heading);
          divider = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = (TextView) trackInfoView
              .findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast == null)
              || (trackInfoShoutcast.length() <= 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (shoutcast != null) {
              shoutcast.setVisibility(View.GONE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (shoutcast != null) {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          }
          heading = trackInfoView
              .findViewById(R.id.description_heading);
          divider = trackInfoView.findViewById(R.id.description_line);
          final TextView description = (TextView) trackInfoView
              .findViewById(R.id.description_text);
          if ((trackInfoDescription == null)
              || (trackInfoDescription.length() <= 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (description != null) {
              description.setVisibility(View.GONE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView
                  .findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the restored scroll offset is applied after the new text has been laid
                // out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;
      case DIALOG_PROGRESS:
      {
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A live stream whose uri equals lastFailedStream gets no new lookup and shows the dialog
            // without metadata.
            boolean newStream = isNewStream(item.uri);
            if (newStream) {
              pendingItem = item;
              LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio242798StreamInfoCallback(this, item));
              loadTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, TrackInfo2.empty());
            }
          } else {
            pendingItem = item;
            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(new Audio242798AssetInfoCallback(this, item));
              loadTask = task;
              try {
                String fromUri = item.uri;
                // Without a playlist the fixed folder is used; for example folder "F" and uri
                // "a.mp3" open "F/a.mp3", and an empty folder uses the uri alone.
                String folder = this.playlist != null ? this.playlist.folder
                    : "Audio242798/playlist_720932_688754_242798";
                String path = fromUri;
                if ((folder != null) && (!"".equals(folder))) {
                  path = folder + "/" + fromUri;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(afd);
              } catch (IOException e) {
                // An asset that cannot be opened clears the request and shows the track info
                // dialog with the item's own title and description.
                e.printStackTrace();
                loadTask = null;
                pendingItem = null;
                Handler handler = this.handler;
                if (handler != null) {
                  handler.post(new Audio242798ShowOwnInfo(this, item));
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(new Audio242798AssetInfoCallback(this, item));
              loadTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // Nothing to look up, as after a restore without pendingItem, so the dialog is closed
          // with a toast that no info came.
          Handler handler = this.handler;
          if (handler != null) {
            handler.post(new Audio242798InfoErrorToast(this));
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem container = menu.findItem(R.id.shuffle_mode);
    if (container != null) {
      SubMenu navigationMenu = container.getSubMenu();
      if (navigationMenu != null) {
        int shuffleItemId = R.id.shuffle_mode_on;
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
          shuffleItemId = R.id.shuffle_mode_off;
        MenuItem item = navigationMenu.findItem(shuffleItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    container = menu.findItem(R.id.repeat_mode);
    if (container != null) {
      SubMenu navigationMenu = container.getSubMenu();
      if (navigationMenu != null) {
        int repeatItemId = R.id.repeat_mode_off;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem item = navigationMenu.findItem(repeatItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: // ringtone
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: // notification
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: // alarm
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio242798_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMilliseconds = 86400000; // 24 hours
        loadPlaylist(maxAgeMilliseconds);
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
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedStream);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound) {
      if (!serviceBinding) {
        serviceBinding = true;
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this,
            AudioService.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
              "com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242798.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updateUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio242798_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A bind still pending counts too, so a connection requested but not yet made is released as
    // well.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int activeColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(activeColor);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        AudioService service = audioService;
        if (service != null) {
          service.setPlaylist(playlist);
          service.startIndex = 0;

          Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
          int trackIndex = 0;
          Playlist playlist = this.playlist;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
          startService(intent);

        }
      } else if (id == R.id.pause) {
        AudioService service = audioService;
        if (service != null) {
          Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        AudioService service = audioService;
        if (service != null) {
          Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // With the service on our playlist, previous and next go to the service; otherwise only
        // the local current index moves and the rows are redrawn, without starting playback.
        if (isCurrentPlaylist()) {
          AudioService service = audioService;
          Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
          startService(intent);
        } else {
          Playlist playlist = this.playlist;
          if(playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylist()) {
          AudioService service = audioService;
          Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
          startService(intent);
        } else {
          Playlist playlist = this.playlist;
          if(playlist != null) {
            playlist.next(AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        switch (repeatMode) {
          case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
          case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
          case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
          default: break;
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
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
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgress) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (id == R.id.refresh) {
      // The list position is saved first so refreshList can scroll back after the expansion
      // replaces the list.
      savePlaylistState();
      expandPlaylist();
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.share) {
      String msg = "";
      AudioService controller = audioService;
      // Share text prefers the service's now-playing text plus the uri of a remote item, then the
      // playlist's current item, then the app name.
      if ((controller != null) && controller.hasTrack()) {
        String title = controller.getNowPlayingText();
        if ((title != null) && (title.length() > 0)
                && (!title.equals(getString(R.string.no_track)))) {
          msg = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = controller.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (msg.length() > 0) {
            msg += " ";
          }
          msg += currentItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        msg = buildTrackLabel(playlist.getCurrentItem());
      }
      if (msg.length() == 0) {
        msg = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
      startActivity(shareIntent);
    } else if (id == R.id.shuffle_mode_off) {
      setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
      handled = false;
    } else if (id == R.id.shuffle_mode_on) {
      setPlaylistMode(ShuffleMode.SHUFFLE, null);
      handled = false;
    } else if (id == R.id.stop) {
      AudioService service = audioService;
      if(service != null) {
        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
        startService(intent);
      }
    } else {
      handled = false;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
}
