/*
 * An Android activity that lists the tracks of one playlist built from resource arrays and drives
 * a bound playback service with play, pause, seek, skip, shuffle and repeat controls. When the
 * playlist is expandable it is loaded, expanded and saved by a playlist manager service. Each
 * result comes back as a local broadcast that replaces the activity's playlist and hands it to the
 * playback service. Playback state reaches the screen through the service's broadcasts and a
 * polling runnable that runs once a second while a track plays. Service bindings and receivers
 * exist only between onStart and onStop. A per-row context menu sets ringtones after permission
 * prompts, shares, manages cached downloads, or fetches track info into a progress dialog (3) and
 * then a result dialog (2).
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for its own control buttons and as the adapter's row-click and
 * context-menu callback, so one instance routes every user action into the methods below.
 */
public class Audio238743 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
  /**
   * Ignores every broadcast it receives; onStart registers no instance of this receiver.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
    }
  }

  /**
   * Registered in onStart for the five playlist manager actions and unregistered in onStop, so
   * results that arrive while the activity is stopped are not seen here; onRestart asks the
   * manager again instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      // Each branch compares the action with one of the strings the receiver was registered for,
      // so any other action falls through every branch and is ignored.
      String action = intent.getAction();
      if ( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
      {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the old playlist. It is true when the service holds no list at all, or holds one the
        // same as the playlist being replaced.
        boolean oldPlayerActive = ( ( audioService != null ) &&
                ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );

        // Both modes are read from the preferences before the loaded playlist is adopted and are
        // then copied onto it, so the user's current shuffle and repeat choices override whatever
        // modes the saved file carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The manager publishes its result through this static holder rather than in the intent;
        // savePlaylist and requestPlaylistExpand fill the same holder in the other direction.
        Playlist loadedPlaylist = Audio238743_PlaylistManager.getCurrentPlaylist();
        if ( loadedPlaylist != null )
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before refreshList so the new playlist already carries the service's current
          // index and playback state when the adapter draws it.
          syncServicePlaylist( playlist );

          refreshList();
          updateShuffleIndicator( getPlaylistMode() );
          updateRepeatIndicator( getRepeatMode() );
          // Writing the playlist back at once keeps the saved file in step with the modes just
          // copied onto it; the EXPANDED branch skips this because the expand request already asks
          // the manager to save.
          savePlaylist();

          // Repeats the hand-over only when the service was idle or on the replaced playlist.
          // syncServicePlaylist returns without handing over when the service holds a different
          // playlist, so that playlist is left to the service.
          if ( oldPlayerActive )
          {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }

          // Refreshes the seek bar, times and buttons against the new playlist, because
          // isServicePlayingPlaylist may now give a different answer than before the swap.
          refreshControls();

          /* Re-start the blink timer, if the player is paused. */
          {
            // refreshControls stops the blink in its not-playing branch; if the service is paused
            // on this playlist, the blink is started again here.
            if ( ( audioService != null ) && isServicePlayingPlaylist() )
            {
              if ( audioService.getState() == AudioService.PlaybackState.Paused )
              {
                if ( titleBlinker != null )
                {
                  titleBlinker.start();
                }
              }
            }
          }
        }
      }
      else if ( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
      {
        /* No cached playlist - time to expand the initial playlist. */
        requestPlaylistExpand();
      }
      else if ( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
      {
        // Same adoption steps as the LOADED branch but without saving, since the expand request
        // set SAVE_AFTER_EXPANDING and the manager saves on its own.
        boolean oldPlayerActive = ( ( audioService != null ) &&
                ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio238743_PlaylistManager.getCurrentPlaylist();
        if ( loadedPlaylist != null )
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist( playlist );

          refreshList();
          updateShuffleIndicator( getPlaylistMode() );
          updateRepeatIndicator( getRepeatMode() );

          if ( oldPlayerActive )
          {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }
        }
        // Runs whether or not a playlist came back, so the refresh spinner never outlives an
        // expand request that answered.
        stopRefreshAnimation();
      }
      else if ( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
      {
      }
      else if ( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.ERROR".equals( action ) )
      {
        // The status extra is an enum name; PlaylistStatus.valueOf throws IllegalArgumentException
        // for a name that is not a constant.
        String status = intent.getStringExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS" );
        if ( status != null )
        {
          PlaylistStatus statusEnum = PlaylistStatus.valueOf( status );
          // Only ERROR_EXPANDING changes anything here: it stops the spinner started by
          // requestPlaylistExpand. Save and load errors are ignored.
          switch ( statusEnum )
          {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receives the playback service's state, position, title, track and error broadcasts; registered
   * in onStart, unregistered in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
      // isServicePlayingPlaylist is false while audioService is null, so broadcasts that arrive
      // before the service is bound are dropped as well as those about another playlist.
      String action = intent.getAction();
      /* We only respond to broadcasts for our playlist. */
      if ( !isServicePlayingPlaylist() )
      {
        return;
      }
      if ( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals( action ) )
      {
        String stateName = intent.getStringExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.STATE" );
        // Enum.valueOf throws NullPointerException when the STATE extra is missing and
        // IllegalArgumentException for an unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
        switch ( state )
        {
          // Preparing shows the pause button and resets the position to zero before any
          // POSITION_CHANGED broadcast arrives for the new track.
          case Preparing:
          {
            if ( audioService != null )
            {
              setTrackTitle( audioService.getNowPlayingText() );
            }
            updatePlayPauseButtons( true );
            stopTitleBlink();
            if ( seekBar != null )
            {
              seekBar.setProgress( 0 );
            }
            setCurrentTimeText( "0:00" );
            break;
          }
          // seekBar is nulled in onStop, so it is looked up again here before the reset.
          case Stopped:
          {
            if ( seekBar == null )
            {
              seekBar = (SeekBar) findViewById( R.id.seekbar );
            }

            if ( seekBar != null )
            {
              seekBar.setProgress( 0 );
            }
            setCurrentTimeText( "0:00" );
            updatePlayPauseButtons( false );
            stopTitleBlink();
            // The title is blanked only if it does not already show the no-track text, so a
            // stopped player keeps that text once it is shown.
            if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
            {
              setTrackTitle( "" );
            }
            break;
          }
          // refreshControls re-reads duration and position from the service and posts
          // progressRunnable again, which stopped rescheduling itself when playback last paused or
          // stopped.
          case Playing:
          {
            refreshControls();
            updatePlayPauseButtons( true );
            stopTitleBlink();
            break;
          }
          // The blinking current-time view marks a paused track; Preparing, Stopped and Playing
          // all stop the blink.
          case Paused:
          {
            updatePlayPauseButtons( false );
            if ( titleBlinker != null )
            {
              titleBlinker.start();
            }
            break;
          }
          default:
            break;
        }

        // Rows draw per-track playback state, so every state change redraws the whole list.
        // recyclerView is set in onCreate before any receiver is registered.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals( action ) )
      {
        if ( seekBar != null )
        {
          // The position is in the same unit as getDuration, which refreshControls uses as the
          // seek bar maximum; a missing extra reads as 0.
          int pos = intent.getIntExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( pos );
          setCurrentTimeText( TimeFormatter.format( pos ) );
        }
      }
      else if ( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
      {
        String trackTitle = intent.getStringExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT" );
        // An empty or missing title is replaced by the no-track text, so the title view never ends
        // up blank from this broadcast.
        if ( ( trackTitle == null ) || ( trackTitle.length() == 0 ) )
        {
          trackTitle = getString( R.string.no_track );
        }
        else
        {
          /* While the player is stopped, keep the title cleared. */
          if ( ( audioService != null ) && ( audioService.getState() == AudioService.PlaybackState.Stopped ) )
          {
            // As in the Stopped case, the title becomes blank only if it is not already the
            // no-track text.
            if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
            {
              trackTitle = "";
            }
          }
        }
        setTrackTitle( trackTitle );
      }
      else if ( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals( action ) )
      {
      }
      else if ( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals( action ) )
      {
        String error = intent.getStringExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE" );
        if ( error != null )
        {
          // An error message takes the title's place, and statusText is set to it through
          // setTrackTitle.
          setTrackTitle( error );
        }
      }
    }
  }

  /**
   * Registered in onStart for the two ringtone service actions; both branches are empty, so the
   * broadcasts are only received.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if ( "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals( action ) )
      {

      }
      else if ( "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals( action ) )
      {

      }
    }
  }

  /**
   * Walks the playlist in the background and brings the cache service's records in line with the
   * files on disk and with what the playback service is doing. It returns whether any record
   * changed, and onPostExecute redraws the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * The activity whose playlist, playback service and cache service the task reads; every field
     * access goes through it.
     */
    Audio238743 owner;

    @Override
    protected final Boolean doInBackground( Void... ignore )
    {
      boolean dataChanged = false;
      Playlist playlist = owner.playlist;
      if ( ( playlist != null ) && ( owner.audioCacheService != null ) )
      {
        // With caching disabled, every downloaded record counts as having no file, so the passes
        // below clear their download flags.
        boolean keepCache = CacheSettings.isCacheEnabled();
        boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
        /* Set cache item state flags to match local state. */
        if ( owner.audioService != null )
        {
          // When the service plays another playlist, serviceItem is the empty placeholder, so
          // sameAsService compares each item with that placeholder.
          boolean serviceIsPlaylist = owner.playlist.isSameAs( owner.audioService.getPlaylist() );
          AudioItem serviceItem = serviceIsPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int playlistCount = owner.playlist.size();
          // Checking isCancelled on each pass lets onStop's cancel(true) end the walk early; the
          // change count up to that point is still returned.
          for ( int index = 0; ( index < playlistCount ) && !isCancelled(); ++index )
          {
            AudioItem item = owner.playlist.getItem( index );
            if ( item != null )
            {
              String itemUrl = item.uri;
              boolean sameAsService = item.isSameAs( serviceItem );
              if ( owner.audioCacheService.hasItem( itemUrl ) )
              {
                CacheItem cacheItem = owner.audioCacheService.getItem( itemUrl );
                // Two mismatches are repaired. A record flagged downloaded whose file is gone
                // loses the flag. A record in DOWNLOADED state without the flag gets the flag if
                // its file exists, or is reset to NONE if not.
                if ( cacheItem.downloaded )
                {
                  boolean cacheFileExists = ( keepCache && ( owner.audioCacheService != null ) &&
                          ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 ) &&
                          ( new File( owner.audioCacheService.getCachePath( itemUrl ) ).exists() ) );

                  if ( !cacheFileExists )
                  {
                    owner.audioCacheService.setDownloadFlag( itemUrl, false );
                    dataChanged = true;
                  }
                }
                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                {
                  boolean cacheFileExists = ( keepCache && ( owner.audioCacheService != null ) &&
                          ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 ) &&
                          ( new File( owner.audioCacheService.getCachePath( itemUrl ) ).exists() ) );
                  if ( cacheFileExists )
                  {
                    owner.audioCacheService.setDownloadFlag( itemUrl, true );
                  }
                  else
                  {
                    owner.audioCacheService.updateStatus( itemUrl, CacheItem.CacheState.NONE );
                  }
                  dataChanged = true;
                }
                // state is read from the cacheItem object fetched above, not re-fetched after the
                // status updates on the previous lines.
                CacheItem.CacheState state = cacheItem.state;
                // Items queued earlier are downloaded now when auto-download is on; live streams
                // and non-cacheable items stay queued.
                if ( cacheQueued && ( state == CacheItem.CacheState.QUEUED ) )
                {
                  if ( item.isCacheable() && !item.type.isLiveStream() )
                  {
                    owner.audioCacheService.download( item.uri );
                  }
                }
                else if ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem.CacheState.STREAMING ) )
                {
                  if ( !serviceIsPlaylist || !sameAsService )
                  {
                    owner.audioCacheService.updateStatus( itemUrl, CacheItem.CacheState.STOPPED );
                    dataChanged = true;
                  }
                }
              }
              // The service's current item then gets its live status each pass: STREAMING or
              // PLAYING while it plays, PAUSED while paused. A stopped service leaves the record
              // as it is.
              if ( serviceIsPlaylist )
              {
                if ( sameAsService )
                {
                  if ( owner.audioService.isPlaying() )
                  {
                    if ( owner.audioService.isStreaming() )
                    {
                      owner.audioCacheService.updateStatus( itemUrl, CacheItem.CacheState.STREAMING );
                    }
                    else
                    {
                      owner.audioCacheService.updateStatus( itemUrl, CacheItem.CacheState.PLAYING );
                    }
                    dataChanged = true;
                  }
                  else if ( owner.audioService.isPaused() )
                  {
                    owner.audioCacheService.updateStatus( itemUrl, CacheItem.CacheState.PAUSED );
                    dataChanged = true;
                  }
                }
              }
            }
          }
        }
        else
        {
          // Without a playback service only the file-flag repair runs; the queued and playing
          // states are left untouched.
          int playlistCount = owner.playlist.size();
          for ( int index = 0; ( index < playlistCount ) && !isCancelled(); ++index )
          {
            AudioItem item = owner.playlist.getItem( index );
            if ( item != null )
            {
              String itemUrl = item.uri;
              if ( owner.audioCacheService.hasItem( itemUrl ) )
              {
                CacheItem cacheItem = owner.audioCacheService.getItem( itemUrl );
                if ( cacheItem.downloaded )
                {
                  boolean cacheFileExists = ( keepCache && ( owner.audioCacheService != null ) &&
                          ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 ) &&
                          ( new File( owner.audioCacheService.getCachePath( itemUrl ) ).exists() ) );
                  if ( cacheFileExists )
                  {
                    // A downloaded record whose file is still there needs no change, so the rest
                    // of this pass is skipped.
                    continue;
                  }

                  owner.audioCacheService.setDownloadFlag( itemUrl, false );
                  dataChanged = true;
                }
                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                {
                  boolean cacheFileExists = ( keepCache && ( owner.audioCacheService != null ) &&
                          ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 ) &&
                          ( new File( owner.audioCacheService.getCachePath( itemUrl ) ).exists() ) );
                  if ( cacheFileExists )
                  {
                    owner.audioCacheService.setDownloadFlag( itemUrl, true );
                  }
                  else
                  {
                    owner.audioCacheService.updateStatus( itemUrl, CacheItem.CacheState.NONE );
                  }
                  dataChanged = true;
                }
              }
            }
          }
        }
      }
      /* Report whether any changes occurred. */
      return new Boolean( dataChanged );
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Runs on the main thread. A cancelled task changes nothing on screen even if records were
     * updated before the cancel.
     */
    @Override
    protected final void onPostExecute( Boolean result )
    {
      Boolean dataChanged = result;
      if ( !isCancelled() )
      {
        if ( dataChanged && ( owner.recyclerView != null ) )
        {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if ( adapter != null )
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Builds the share text for one item. With a title the text is the title followed by the
   * non-empty artist, album and year in parentheses, then the URI for remote items. Example: title
   * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title the URI
   * alone is used, and the result is always passed through the listening_to format string.
   */
  private String describeTrack( AudioItem currentItem )
  {
    String trackDescription = "";

    /* Construct a string describing the track. */
    if ( currentItem != null )
    {
      if ( ( currentItem.title != null ) && ( currentItem.title.length() > 0 ) )
      {
        String artist = currentItem.artist;
        String album = currentItem.album;
        String year = currentItem.year;
        boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
        boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
        boolean hasYear = ( year != null ) && ( year.length() > 0 );
        String metadata = currentItem.title;
        if ( hasArtist || hasAlbum || hasYear )
        {
          metadata += " (";
          if ( hasArtist )
          {
            metadata += artist;
            if ( hasAlbum )
            {
              metadata += ", " + album;
            }
            if ( hasYear )
            {
              metadata += ", " + year;
            }
          }
          else if ( hasAlbum )
          {
            metadata += album;
            if ( hasYear )
            {
              metadata += ", " + year;
            }
          }
          else if ( hasYear )
          {
            metadata += year;
          }
          metadata += ")";
        }
        // Remote items append their URI after a space, so the shared text carries a link the
        // receiver can open.
        if ( currentItem.isRemote() )
        {
          if ( metadata.length() > 0 )
          {
            metadata += " ";
          }
          metadata += currentItem.uri;
        }
        trackDescription = metadata;
      }
      else
      {
        String url = currentItem.uri;
        if ( ( url != null ) && ( url.length() > 0 ) )
        {
          trackDescription = currentItem.uri;
        }
      }
    }

    return (getString( R.string.listening_to, trackDescription ) );
  }

  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it about the parent activity.
   */
  private static MivorioActivity.ParentChecker activityHelper =
          new MivorioActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Mirrors the last text passed to setTrackTitle. Several paths compare it with the no-track text
   * to decide whether the title may be overwritten, and it is saved and restored across
   * recreation.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy; every use checks it
   * for null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True while a cache binding is held or requested: set from bindService's result in onStart and
   * on connect, cleared on disconnect and in onStop.
   */
  private boolean audioCacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * The track-info fields hold the content of dialog 2. showTrackInfo fills them, onPrepareDialog
   * shows them, and onSaveInstanceState and onCreate carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. A non-null value makes onPrepareDialog for dialog 3
   * start a fetch, and it is saved as a parcelable so a recreated activity repeats the request.
   */
  AudioItem pendingItem;
  /**
   * The fetch in flight, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  MetadataTask currentTask;
  /**
   * The stream whose status page last failed ("LastBad7Html"); isNewStream compares URLs with it.
   */
  volatile String lastFailedStream;
  /**
   * True when the track arrays need the playlist manager to load or expand them; false means
   * onCreate builds the playlist directly from the arrays.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once both the playlist and the service are available; consumed
   * by refreshList or onServiceConnected.
   */
  private boolean autoPlayPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null when the menu has no refresh item or has not been built yet.
   */
  private MenuItem refreshMenuItem;
  /**
   * Means the spinner was requested before the menu item existed. startRefreshAnimation clears it
   * once the spinner is applied, and it is saved so a recreated activity resumes the spinner.
   */
  private boolean refreshAnimating;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be showing; cleared by its OK button or by cancelling it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoader cacheServiceHolder;
  /**
   * The control views are looked up lazily by their setters. onStop nulls seekBar and
   * trackTitleView so they are found again in the next view state.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet chosen; onCreate fills it from AppLabels.getLabelId, and the share paths pass
   * it to AppLabels.getLabel.
   */
  int accentColor = -1;

  /**
   * Module id (1 ringtone, 2 notification, 3 alarm) and row index kept across permission prompts;
   * -1 in either means no request is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestTrack = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast so quick repeated messages replace the text instead of queuing.
   */
  private Toast toast = null;
  /**
   * Starting colors, overwritten by applyColors from the theme or the toolbar swatch.
   */
  private int defaultColor = 0xdfffffff;
  private int iconTint = 0xdfffffff;
  /**
   * serviceBound is set when the connection arrives; serviceStarted is set when a bind was
   * requested. onStart and playTrack check them to avoid a second bind.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flips on every blink tick.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the main thread even when a fetch
   * callback arrives elsewhere.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Row to play on a fresh start, read from the AutoPlayTrack extra, with -1 meaning none;
   * consumed by whichever of refreshList and onServiceConnected first sees both a playlist and the
   * service.
   */
  private int autoPlayTrack = -1;

  /**
   * Saves the module id and row first because both the rationale dialog and the permission result
   * arrive later. The module id doubles as the permission request code, so
   * onRequestPermissionsResult can map codes 1 to 3 back to ringtone types.
   */
  private void saveTrackWithPermission( final int moduleId, final int trackIndex )
  {
    pendingRequestCode = moduleId;
    pendingRequestTrack = trackIndex;
    if ( ContextCompat.checkSelfPermission( this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
    {
      /* Permission is not granted. */
      if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
      {
        /*
         * An explanation is asked to be displayed. Show a prompt to the user
         * and upon response, request the permission.
         */
        showConfirmDialog(
                getString( R.string.file_save_permission_request ),
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick( DialogInterface dialog, int which )
                  {
                    // The same listener serves both dialog buttons, so which tells them apart;
                    // only OK goes on to request the permission.
                    switch ( which )
                    {
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                      case DialogInterface.BUTTON_POSITIVE:
                        // pendingRequestCode still equals moduleId here unless another request
                        // replaced it while the dialog was open.
                        ActivityCompat.requestPermissions( Audio238743.this,
                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode );
                        break;
                      default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel( DialogInterface dialog )
                  {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                  }
                } );
      }
      else
      {
        /*
         * No explanation needed; request the permission.
         */
        ActivityCompat.requestPermissions( this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                moduleId );
      }
    }
    else
    {
      /* We can write to external storage. */
      switch ( moduleId )
      {
        // With storage already writable, the module id picks the RingtoneManager type directly;
        // any other id starts nothing but still clears the pending request.
        case 1:
          startSetRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
          break;
        case 2:
          startSetRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
          break;
        case 3:
          startSetRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
          break;
      }
      pendingRequestCode = -1;
      pendingRequestTrack = -1;
    }
  }

  /**
   * Requests loading of saved playlist.
   */
  private void requestPlaylistLoad( long preExpandInterval )
  {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The maximum age is passed
    // as given: onCreate passes 0 when a track-info dialog was showing and a day otherwise, and
    // onRestart always passes a day.
    Intent intent = new Intent( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.action.LOAD",
            null, this, Audio238743_PlaylistManager.class );
    intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
            "Audio238743_playlist.json" );
    intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
            preExpandInterval );
    startService( intent );
  }

  private void startSetRingtone( int position, int type )
  {
    // Refuses when external storage is not mounted, because the ringtone service is handed the
    // playlist folder to work from.
    String status = Environment.getExternalStorageState();
    if ( Environment.MEDIA_MOUNTED.equals( status ) )
    {
      AudioItem item = null;
      if ( playlist != null )
      {
        if ( playlist.isValidIndex( position ) )
        {
          item = playlist.getItem( position );
        }
        if ( item != null )
        {
          // Live streams and, on devices without a phone radio, the ringtone type are refused with
          // a toast naming the sound type.
          if ( item.type.isLiveStream() )
          {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
          }
          else
          {
            if ( !hasPhoneRadio() && ( type == RingtoneManager.TYPE_RINGTONE ) )
            {
              Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            }
            else
            {
              // The work is handed to SetRingtoneService with the item, the playlist folder and
              // the RingtoneManager type; its outcome comes back as a broadcast to
              // SetRingtoneReceiver.
              Intent intent = new Intent( this, SetRingtoneService.class );
              intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item );
              intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
              intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", type );
              startService( intent );
            }
          }
        }
        else
        {
          Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        }
      }
      else
      {
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
      }
    }
    else
    {
      Toast.makeText( this,
              getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ),
              Toast.LENGTH_LONG ).show();
    }
  }

  /**
   * Empty or null messages are ignored, so callers may pass null for no message.
   */
  private void showToast( String message )
  {
    if ( ( message != null ) && ( message.length() > 0 ) )
    {
      if ( toast == null )
      {
        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
      }
      if ( toast != null )
      {
        toast.setText( message );
        toast.show();
      }
    }
  }

  /**
   * Shuffles the activity's playlist and then the service's, skipping the service's when
   * hasSameOrder reports it already matches the freshly shuffled one. The mode is then saved under
   * PLAYLIST_MODE, where getPlaylistMode reads it back.
   */
  private void setPlaylistMode( Playlist.ShuffleMode newMode, String message )
  {
    Playlist servicePlaylist = null;
    if ( playlist != null )
    {
      playlist.shuffleMode = newMode;
      // Switching to SEQUENTIAL only records the mode; no reordering is done here.
      if ( newMode == Playlist.ShuffleMode.SHUFFLE )
      {
        playlist.shuffle();
      }
    }
    if ( audioService != null )
    {
      servicePlaylist = audioService.getPlaylist();
    }

    if ( servicePlaylist != null )
    {
      servicePlaylist.shuffleMode = newMode;
      if ( ( newMode == Playlist.ShuffleMode.SHUFFLE ) &&
              ( ( playlist != null ) ? !servicePlaylist.hasSameOrder( playlist ) : true ) )
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator( newMode );
    SharedPreferences preferences = getPrefs();
    if ( preferences != null )
    {
      SharedPreferences.Editor editor = preferences.edit();
      if ( editor != null )
      {
        editor.putString( "PLAYLIST_MODE", newMode.name() );
        // commit writes synchronously, so getPlaylistMode called right after sees the new value.
        editor.commit();
      }
    }
    if ( ( message != null ) && ( message.length() > 0 ) )
    {
      showToast( message );
    }
  }

  /**
   * The SHUFFLE state draws in the active color; SEQUENTIAL and any other mode reset the icon and
   * draw in the dimmer iconTint.
   */
  private void updateShuffleIndicator( Playlist.ShuffleMode mode )
  {
    ImageButton indicator =
            (ImageButton) findViewById( R.id.indicator_shuffle );
    if ( indicator != null )
    {
      int color;
      switch ( mode )
      {
        case SHUFFLE:
          color = defaultColor;
          break;
        case SEQUENTIAL:
        default:
          indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
          color = iconTint;
          break;
      }

      indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }
  }

  /**
   * Sets the mode on the service and on the playlist and saves it under REPEAT_MODE; the toast is
   * shown only for a non-empty message.
   */
  private void setRepeatMode( Playlist.RepeatMode newMode, String message )
  {
    if ( audioService != null )
    {
      audioService.setRepeatMode( newMode );
    }

    if ( playlist != null )
    {
      playlist.repeatMode = newMode;
    }

    updateRepeatIndicator( newMode );
    SharedPreferences preferences = getPrefs();
    if ( preferences != null )
    {
      SharedPreferences.Editor editor = preferences.edit();
      if ( editor != null )
      {
        editor.putString( "REPEAT_MODE", newMode.name() );
        editor.commit();
      }
    }
    if ( ( message != null ) && ( message.length() > 0 ) )
    {
      showToast( message );
    }
  }

  /**
   * OFF draws the plain repeat icon in iconTint; ONE_TRACK switches to the repeat-one icon and
   * ALL_TRACKS to the plain icon, both in the active color.
   */
  private void updateRepeatIndicator( Playlist.RepeatMode mode )
  {
    ImageView indicator =
            (ImageView) findViewById( R.id.indicator_repeat );
    if ( indicator != null )
    {
      int color;
      switch ( mode )
      {
        case OFF:
          indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          color = iconTint;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
          color = defaultColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          indicator.setColorFilter( ThemeUtils.resolveColor( this,
                  R.attr.colorPrimary ) );
          color = defaultColor;
          break;
        default:
          indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          color = iconTint;
          break;
      }

      indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }
  }

  /**
   * A named preferences file, separate from the activity's own getPreferences file that holds the
   * list index and playback state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences( "com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", Context.MODE_PRIVATE );
  }

  /**
   * The stored name is turned back into an enum with valueOf, so an unknown name throws
   * IllegalArgumentException. Only when no preferences object exists does it fall back to the
   * playlist, then the service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode = ( preferences != null ) ? Playlist.RepeatMode.valueOf(
            preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
    if ( mode == null )
    {
      if ( playlist != null )
      {
        mode = playlist.repeatMode;
      }
      else if ( audioService != null )
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode = ( preferences != null ) ? Playlist.ShuffleMode.valueOf(
            preferences.getString( "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
    if ( mode == null )
    {
      if ( playlist != null )
      {
        mode = playlist.shuffleMode;
      }
      else if ( audioService != null )
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row so refreshList can scroll back to it; -1 when no row is
   * fully visible becomes 0. Nothing is written before the layout manager exists.
   */
  private void savePlaybackState()
  {
    /* Save current item index and scroll position. */
    if ( layoutManager != null )
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if ( index == -1 )
      {
        index = 0;
      }
      SharedPreferences preferences = getPreferences( MODE_PRIVATE );
      if ( preferences != null )
      {
        SharedPreferences.Editor editor = preferences.edit();
        if ( editor != null )
        {
          editor.putInt( "listIndex", index );
          if ( playlist != null )
          {
            editor.putString( "playerState",
                    playlist.playbackState.name() );
            editor.putInt( "currentTrack",
                    playlist.getCurrentIndex() );
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only with a bound service whose playlist isSameAs the activity's; every control path uses
   * it to tell whether a service broadcast or command concerns this screen.
   */
  private boolean isServicePlayingPlaylist()
  {
    return ( ( audioService != null ) && ( playlist != null ) && playlist.isSameAs( audioService.getPlaylist() ) );
  }

  /**
   * Exactly one of play and pause is visible: pause only when running and the service plays this
   * playlist, play otherwise.
   */
  private void updatePlayPauseButtons( boolean isRunning )
  {
    boolean visible = isRunning && isServicePlayingPlaylist();

    if ( playButton == null )
    {
      playButton =
              (ImageButton) findViewById( R.id.play );
    }
    if ( playButton != null )
    {
      if ( visible )
      {
        playButton.setVisibility( View.GONE );
      }
      else
      {
        playButton.setVisibility( View.VISIBLE );
      }
    }

    if ( pauseButton == null )
    {
      pauseButton = (ImageButton) findViewById( R.id.pause );
    }
    if ( pauseButton != null )
    {
      if ( visible )
      {
        pauseButton.setVisibility( View.VISIBLE );
      }
      else
      {
        pauseButton.setVisibility( View.GONE );
      }
    }
  }

  /**
   * Before Android M writing system settings needs no runtime grant, so the answer is true there.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    {
      result = Settings.System.canWrite( this );
    }
    return result;
  }

  /**
   * Opens the system page for this package with request code 50. onActivityResult checks the grant
   * again and resumes through saveTrackWithPermission with the stored module and row.
   */
  private void requestSettingsPermission( final int moduleId, final int trackIndex )
  {
    pendingRequestCode = moduleId;
    pendingRequestTrack = trackIndex;
    /*
     * Show a prompt to the user and upon response, open the system settings
     * to grant the permission.
     */
    showConfirmDialog(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                switch ( which )
                {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                    settingsIntent.setData( Uri.parse( "package:com.mivorio.canto.de.passaros.sibite.aa" ) );
                    startActivityForResult( settingsIntent, 50 );
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel( DialogInterface dialog )
              {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
              }
            } );
  }

  private void showConfirmDialog( String message,
                                  DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
  {
    // The same listener is passed to two builder calls, which is why callers switch on
    // which.
    new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener )
            .setOnCancelListener( cancelListener ).create().show();
  }

  /**
   * Starts to animate the refresh menu item, or remembers to do so once it is available.
   */
  private void startRefreshAnimation()
  {
    // Before the menu is built the spinner cannot be attached, so the flag remembers the request
    // and onCreateOptionsMenu applies it later.
    if ( refreshMenuItem != null )
    {
      android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
      refreshAnimating = false;
    }
    else
    {
      refreshAnimating = true;
    }
  }

  /**
   * Stops the refresh animation.
   */
  private void stopRefreshAnimation()
  {
    // Detaches the spinner view and drops any deferred request, so a later menu rebuild does not
    // restart it.
    if ( refreshMenuItem != null )
    {
      android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
    }
    refreshAnimating = false;
  }

  /**
   * seekBar is looked up again on each call because onStop nulls it. Without a service playing
   * this playlist, every control is reset to the idle state. Otherwise the seek bar range,
   * position, times and title are read from the service.
   */
  private void refreshControls()
  {
    seekBar = (SeekBar) findViewById( R.id.seekbar );
    if ( seekBar != null )
    {
      if ( !( ( audioService != null ) && isServicePlayingPlaylist() ) )
      {
        seekBar.setEnabled( false );
        seekBar.setProgress( 0 );
        updatePlayPauseButtons( false );
        setCurrentTimeText( "0:00" );
        setTotalTimeText( "0:00" );
        setTrackTitle( getString( R.string.no_track ) );
        stopTitleBlink();
        // Rows show playback state, so the list is redrawn when the controls go idle.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        seekBar.setEnabled( true );
        // Without a track only the progress is reset; the total time and title are left as they
        // were.
        if ( audioService.hasTrack() )
        {
          seekBar.setMax( audioService.getDuration() );
          /* Don't overwrite track title - might currently be fetching new one. */
          if ( ( trackTitleView == null ) || ( statusText == null ) || statusText.equals( getString( R.string.no_track ) ) )
          {
            setTrackTitle( audioService.getNowPlayingText() );
          }
          int pos = audioService.getPosition();
          // A position or duration of -1 from the service shows as 0:00.
          if ( pos != -1 )
          {
            seekBar.setProgress( pos );
            setCurrentTimeText( TimeFormatter.format( pos ) );
          }
          else
          {
            seekBar.setProgress( 0 );
            setCurrentTimeText( "0:00" );
          }
          int duration = audioService.getDuration();
          if ( duration != -1 )
          {
            setTotalTimeText( TimeFormatter.format( duration ) );
          }
          else
          {
            setTotalTimeText( "0:00" );
          }
          if ( audioService.isPlaying() )
          {
            // Starts the once-a-second poll; progressRunnable keeps rescheduling itself only while
            // the service is still playing.
            seekBar.postDelayed( progressRunnable, 1000L );
          }
        }
        else
        {
          seekBar.setProgress( 0 );
        }
        /* Hook change listener after adjusting progress when necessary. */
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStopTrackingTouch( SeekBar seekBar )
          {
          }

          @Override
          public void onStartTrackingTouch( SeekBar seekBar )
          {
          }

          @Override
          public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
          {
            // Programmatic setProgress calls arrive with fromUser false, so only a drag by the
            // user seeks.
            if ( fromUser )
            {
              if ( ( audioService != null ) )
              {
                /* Seek only if we have the correct playlist loaded. */
                if ( isServicePlayingPlaylist() )
                {
                  audioService.seekTo( progress );
                }
                // The time label follows the drag even when the service holds another playlist and
                // no seek is sent.
                setCurrentTimeText( TimeFormatter.format( progress ) );
              }
            }
          }
        } );

        // Reached only in the branch where audioService is non-null.
        updatePlayPauseButtons( audioService.isPlaying() );
      }
    }
  }

  /**
   * Looks the view up once and keeps it; setTotalTimeText and setTrackTitle follow the same
   * pattern.
   */
  private void setCurrentTimeText( String text )
  {
    if ( currentTimeView == null )
    {
      currentTimeView = (TextView) findViewById( R.id.time_current );
    }
    if ( currentTimeView != null )
    {
      currentTimeView.setText( text );
    }
  }

  private void setTotalTimeText( String text )
  {
    if ( totalTimeView == null )
    {
      totalTimeView = (TextView) findViewById( R.id.time_total );
    }
    if ( totalTimeView != null )
    {
      totalTimeView.setText( text );
    }
  }

  /**
   * Assumes a radio when there is no TelephonyManager; PHONE_TYPE_NONE marks a device that cannot
   * have a ringtone set.
   */
  private boolean hasPhoneRadio()
  {
    boolean hasRadio = true;
    TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
    if ( tm != null )
    {
      hasRadio = ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }
    return hasRadio;
  }

  /**
   * The intent carries only the file name; the playlist goes through the manager's static holder,
   * so the holder must be set before the service starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.action.SAVE",
            null, this, Audio238743_PlaylistManager.class );
    intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
            "Audio238743_playlist.json" );
    Audio238743_PlaylistManager.setCurrentPlaylist( playlist );
    startService( intent );
  }

  /**
   * Seeds the holder with an empty playlist carrying the folder, source, modes and id. The manager
   * fills it from the four resource arrays, saves it and broadcasts PLAYLIST_EXPANDED or ERROR,
   * and either answer stops the spinner started here.
   */
  private void requestPlaylistExpand()
  {
    Intent intent = new Intent( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio238743_PlaylistManager.class );
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
    builder.folder = "Audio238743/playlist_720932_688754_238743";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    // Set before startService, because the manager reads the holder rather than the intent for the
    // playlist to fill.
    Audio238743_PlaylistManager.setCurrentPlaylist( builder.build() );
    intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio238743_track_files );
    intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio238743_track_titles );
    intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio238743_track_descriptions );
    intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio238743_track_types );
    intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
            "Audio238743_playlist.json" );
    intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    startService( intent );

    startRefreshAnimation();
  }

  /**
   * Hands a newly loaded playlist to the service, keeping the service's current position.
   */
  private void syncServicePlaylist( Playlist playlist )
  {
    if ( ( audioService != null ) && ( playlist != null ) )
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if ( servicePlaylist != null )
      {
        // By this point the playlist field already holds the new playlist, so matches compares the
        // service's list with it; when they do not match, the service's position is carried
        // across.
        if ( !servicePlaylist.matches( this.playlist ) )
        {
          // A service playing some other playlist is left alone and is not handed this one.
          if ( !servicePlaylist.isSameAs( playlist ) )
          {
            return;
          }
          /* Try to get the current service index. */
          int newIndex = servicePlaylist.getCurrentIndex();
          // Example: the service's list is at index 4 but the item now at 4 is not the service's
          // current item. The current item is then looked up in the new playlist by equality and
          // then by URI; if it sits at 6 there, the new playlist's index becomes 6.
          if ( ( newIndex == -1 ) || !AudioItem.isSame( servicePlaylist.getItem( newIndex ),
                  audioService.getCurrentItem() ) )
          {
            /* Wanted index is either missing or no longer matches. */
            AudioItem item = audioService.getCurrentItem();
            if ( item != null )
            {
              newIndex = playlist.indexOf( item );
              if ( newIndex == -1 )
              {
                newIndex = playlist.indexOfUri( item.uri );
              }
            }
            else
            {
              newIndex = -1;
            }
          }

          // An index that is still -1 or out of range leaves the new playlist's own current index.
          if ( playlist.isValidIndex( newIndex ) )
          {
            playlist.setCurrentIndex( newIndex );
          }
        }
        /* Update playlist state to match service. */
        playlist.playbackState = audioService.getState();
      }
      // Reached also when the service has no playlist yet, so it gets this one.
      audioService.setPlaylist( playlist );
      audioService.startIndex = 0;
    }
  }

  /**
   * Fires after either bindService call, the one in onStart or the one in playTrack. The binder
   * must be a ServiceBinder, and its reference can yield null, which every following step checks.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected( ComponentName name, IBinder service )
    {
      audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
      serviceBound = true;
      // Refreshing first lets the controls show the service's state before the playlist is hooked
      // up below; the paused blink is restarted here because the controls reset stops it.
      refreshControls();

      if ( ( audioService != null ) && isServicePlayingPlaylist() )
      {
        /* Blink the current time when paused. */
        if ( audioService.getState() == AudioService.PlaybackState.Paused )
        {
          if ( titleBlinker != null )
          {
            titleBlinker.start();
          }
        }
      }

      /* Hook up the playlist. */
      if ( ( playlist != null ) && ( audioService != null ) )
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks gets the activity's playlist; if it already holds the same
        // playlist, the activity adopts the service's object so both share one position and the
        // adapter draws it.
        if ( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) )
        {
          audioService.setPlaylist( playlist );
          audioService.startIndex = 0;
          audioService.setAutoStart( false );
        }
        else if ( playlist.isSameAs( servicePlaylist ) )
        {
          /* Use the playlist managed by the service. */
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart( false );
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if ( adapter != null )
          {
            adapter.setPlaylist( servicePlaylist );
          }
        }

        // The auto-play request is consumed even when the service is busy with this playlist, so
        // it never fires later by surprise.
        if ( autoPlayTrack >= 0 )
        {
          if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) ) )
          {
            playTrack( autoPlayTrack );
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if ( autoPlayPending )
        {
          playTrack( 0 );
          autoPlayPending = false;
        }
      }
      updateShuffleIndicator( getPlaylistMode() );
      updateRepeatIndicator( getRepeatMode() );

    }

    @Override
    public void onServiceDisconnected( ComponentName name )
    {
      serviceBound = false;
    }
  };

  /**
   * Opens the shared cache file and then merges this activity's cache file into it, so the order
   * of the two calls matters.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected( ComponentName name, IBinder service )
    {
      audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
      audioCacheBound = true;
      audioCacheService.openCache( "audio_cache.dat" );
      audioCacheService.mergeCache( "Audio238743_cache.dat" );
    }

    @Override
    public void onServiceDisconnected( ComponentName name )
    {
      audioCacheBound = false;
      // Dropping the service reference makes the context-menu cache actions fall back to starting
      // AudioCacheService with intents.
      cacheServiceHolder = null;
      audioCacheService = null;
    }
  };
  /**
   * Toggles the visibility of the current time, used to blink it while paused.
   */
  private BlinkTimer titleBlinker = new BlinkTimer( new Runnable()
  {
    @Override
    public void run()
    {
      if ( currentTimeView != null )
      {
        // Sets the current state and then flips the flag, so successive ticks alternate visible
        // and invisible.
        currentTimeView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  } );

  /**
   * Does nothing while currentTimeView has not been looked up; otherwise stops the timer and
   * leaves the time visible.
   */
  private void stopTitleBlink()
  {
    if ( ( titleBlinker != null ) && ( currentTimeView != null ) )
    {
      titleBlinker.stop();
      currentTimeView.setVisibility( View.VISIBLE );
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so later comparisons and the saved
   * state follow the intended title.
   */
  private void setTrackTitle( String title )
  {
    statusText = title;
    if ( trackTitleView == null )
    {
      trackTitleView = (TextView) findViewById( R.id.track_title );
    }
    if ( trackTitleView != null )
    {
      trackTitleView.setText( title );
    }
  }

  /**
   * Reposts itself every second only while the service reports playing, so a pause or stop ends
   * the loop until refreshControls starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if ( audioService != null )
      {
        if ( seekBar != null )
        {
          int pos = audioService.getPosition();
          if ( pos != -1 )
          {
            seekBar.setProgress( pos );
            setCurrentTimeText( TimeFormatter.format( pos ) );
          }
          else
          {
            seekBar.setProgress( pos );
            setCurrentTimeText( "0:00" );
          }
          if ( audioService.isPlaying() )
          {
            seekBar.postDelayed( progressRunnable, 1000L );
          }
        }
      }
    }
  };

  /**
   * Maps the three RingtoneManager types to display names; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName( int ringtoneType )
  {
    int nameId;
    switch ( ringtoneType )
    {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
    }
    return getString( nameId );
  }

  /**
   * Moves the playlist cursor first so the service receives a list already positioned at the row,
   * then sends the play action with the index. Nothing is sent when the adapter has no item at the
   * index or the service is not bound.
   */
  private void playTrack( int index )
  {
    if ( playlist != null )
    {
      playlist.setCurrentIndex( index );
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = ( adapter != null ) ? ( adapter.getItem( index ) ) : null;
    if ( item != null )
    {
      if ( audioService != null )
      {
        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;
        audioService.setAutoStart( false );
        Intent serviceIntent = new Intent( audioService.getPlayAction(), null,
                this, audioService.getClass() );

        serviceIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index );

        startService( serviceIntent );
        // Nulled so the next setTrackTitle finds the view again.
        trackTitleView = null;
        // Binding again when not connected lets onServiceConnected refresh the controls; when
        // already bound, the refresh happens at once.
        if ( !serviceBound )
        {
          serviceStarted = true;
          bindService( serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        else
        {
          refreshControls();
        }
      }
    }
  }

  /**
   * Creates the adapter on first use and later swaps the playlist into it, scrolls to the row
   * stored by savePlaybackState, and then serves any pending auto-play.
   */
  private void refreshList()
  {
    if ( recyclerView == null )
    {
      return;
    }

    PlaylistAdapter adapter = null;
    if ( recyclerView.getAdapter() == null )
    {
      adapter = new PlaylistAdapter( this, this,
              this, playlist, R.layout.audio_list_row_audio238743 );
      recyclerView.setAdapter( adapter );
    }
    else
    {
      adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ( adapter != null )
      {
        adapter.setPlaylist( playlist );
      }
    }

    SharedPreferences preferences = getPreferences( MODE_PRIVATE );
    if ( preferences != null )
    {
      int index = preferences.getInt( "listIndex", 0 );

      if ( layoutManager != null )
      {
        layoutManager.scrollToPosition( index );
      }
    }

    /* If we have a pending play action, perform it now. */
    if ( playlist != null )
    {
      if ( audioService != null )
      {
        if ( autoPlayTrack >= 0 )
        {
          boolean sameSet = playlist.isSameAs( audioService.getPlaylist() );
          // A pending play runs only if the service is stopped, or paused on a different playlist.
          // The request is consumed either way.
          if ( audioService.isStopped() ||
                  ( audioService.isPaused() && !sameSet ) )
          {
            playTrack( autoPlayTrack );
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if ( autoPlayPending )
        {
          // A bare auto-play request starts from row 0 under the same busy-service rule as above.
          boolean sameSet = playlist.isSameAs( audioService.getPlaylist() );
          if ( audioService.isStopped() ||
                  ( audioService.isPaused() && !sameSet ) )
          {
            playTrack( 0 );
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * Negative indexes from the adapter are ignored.
   */
  @Override
  public void onItemClick( int index )
  {
    if ( index < 0 )
    {
      return;
    }
    playTrack( index );
  }


  /**
   * The lookup has ended: the next one starts afresh.
   */
  void clearPendingTrackInfo()
  {
    currentTask = null;
    pendingItem = null;
  }

  /**
   * The track info dialog opens at its top.
   */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }
  /**
   * Called by the fetch callbacks, possibly off the main thread. It clears the fetch state at once
   * and posts the dialog swap to the handler, which removes progress dialog 3 and shows result
   * dialog 2.
   */
  void showTrackInfo( final AudioItem item, final TrackInfo2 result )
  {
    /* Clear pending item and current task. */
    currentTask = null;
    pendingItem = null;
    if ( handler != null )
    {
      handler.post( new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog( 3 );
          String status;
          // empty() is compared by identity, so only a real result adds the description and the
          // listener lines.
          if ( ( result != null ) && ( result != TrackInfo2.empty() ) )
          {
            String lineSeparator = System.getProperty( "line.separator" );
            // Example: item title "Radio" and song title "News" give "Radio", two line breaks,
            // then "News"; an empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator +
                    lineSeparator + result.getSongTitle() : item.title;
            // Status lines in order: online or offline, current and unique listeners, peak,
            // maximum, bitrate; the resulting text goes into trackInfoShoutcast.
            status = getString( ( result.status != 0 )
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline );
            status += lineSeparator +
                    getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners );
            status += lineSeparator +
                    getString( R.string.metadata_peak_listeners, result.peakListeners );
            status += lineSeparator +
                    getString( R.string.metadata_max_listeners, result.maxListeners );
            status += lineSeparator + getString( R.string.metadata_bitrate, result.bitrate );
          }
          else
          {
            trackInfoTitle = item.title;
            status = "";
          }
          trackInfoShoutcast = status;
          // Artist, album and year are always blanked on this path, so onPrepareDialog hides those
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog creates dialog 2 once and calls onPrepareDialog before each showing, and
          // that method copies the fields set above into the views.
          showDialog( 2 );
        }
      } );
    }
  }

  /**
   * The group id picks the action in onContextItemSelected and the item id carries the row. Track
   * info needs an item, the cache actions need a cacheable item, and pause and stop appear only on
   * the row the service is playing from this playlist.
   */
  @Override
  public void onCreateContextMenu( ContextMenu contextMenu, int rowIndex )
  {
    if ( ( playlist != null ) && playlist.isValidIndex( rowIndex ) )
    {
      AudioItem item = playlist.getItem( rowIndex );
      if ( item != null )
      {
        contextMenu.setHeaderTitle( item.title );
        contextMenu.add( 6, rowIndex, Menu.NONE, R.string.audio_context_menu_track_info );
      }
      else
      {
        contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
      }
      if ( ringtoneEnabled && hasPhoneRadio() )
      {
        contextMenu.add( 1, rowIndex, Menu.NONE,
                R.string.audio_context_menu_ringtone );
      }
      if ( notificationEnabled )
      {
        contextMenu.add( 2, rowIndex, Menu.NONE, R.string.audio_context_menu_notification_sound );
      }
      if ( alarmEnabled )
      {
        contextMenu.add( 3, rowIndex, Menu.NONE,
                R.string.audio_context_menu_alarm_sound );
      }
      if ( shareEnabled )
      {
        contextMenu.add( 4, rowIndex, Menu.NONE,
                R.string.audio_context_menu_share );
      }
      if ( ( item != null ) && item.isCacheable() )
      {
        contextMenu.add( 11, rowIndex, Menu.NONE, R.string.audio_context_menu_download_and_play );
        contextMenu.add( 12, rowIndex, Menu.NONE, R.string.audio_context_menu_download );
        contextMenu.add( 13, rowIndex, Menu.NONE, R.string.audio_context_menu_cancel_download );
        contextMenu.add( 19, rowIndex, Menu.NONE, R.string.audio_context_menu_delete_download );
      }
      contextMenu.add( 14, rowIndex, Menu.NONE, R.string.audio_context_menu_play_inline );
      contextMenu.add( 15, rowIndex, Menu.NONE, R.string.audio_context_menu_play_background );
      if ( ( audioService != null ) && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( rowIndex ) )
      {
        contextMenu.add( 16, rowIndex, Menu.NONE, R.string.audio_context_menu_pause );
        contextMenu.add( 17, rowIndex, Menu.NONE, R.string.audio_context_menu_stop );
      }
      contextMenu.add( 18, rowIndex, Menu.NONE, R.string.audio_context_menu_mark_unlistened );
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    // The activity title resource doubles as the analytics name.
    return getString( R.string.Audio238743_activity_title );
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray( R.array.activity_000_classes );
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared helper whether the parent activity can be reached, passing "material" as
    // given.
    return activityHelper.isReachable( this, "material" );
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    // 50 is the request code used by requestSettingsPermission. On a grant the pending module and
    // row go back through saveTrackWithPermission, which may still ask for storage access; a
    // refusal drops the pending request.
    if ( requestCode == 50 )
    {
      if ( canWriteSettings() )
      {
        if ( ( pendingRequestCode != -1 ) && ( pendingRequestTrack != -1 ) )
        {
          saveTrackWithPermission( pendingRequestCode, pendingRequestTrack );
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
      }
    }
    super.onActivityResult( requestCode, resultCode, data );
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play sends the service the playlist's current index; pause and stop go to the service
   * unconditionally. Previous and next go to the service when it plays this playlist, otherwise
   * they only move the local cursor and redraw.
   */
  @Override
  public void onClick( View view )
  {
    if ( view != null )
    {
      int id = view.getId();
      if ( id == R.id.play )
      {

        // The playlist is handed over before the play action so the service plays this list even
        // if it held another one.
        if ( audioService != null )
        {
          audioService.setPlaylist( playlist );
          audioService.startIndex = 0;
          Intent serviceIntent = new Intent( audioService.getPlayAction(), null,
                  this, audioService.getClass() );
          serviceIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                  ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
          serviceIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0 );
          startService( serviceIntent );
        }
      }
      else if ( id == R.id.pause )
      {

        if ( audioService != null )
        {
          startService( new Intent( audioService.getPauseAction(), null,
                  this, audioService.getClass() ) );
        }
      }
      else if ( id == R.id.stop )
      {

        if ( audioService != null )
        {
          startService( new Intent( audioService.getStopAction(), null,
                  this, audioService.getClass() ) );
        }
      }
      else if ( id == R.id.prev )
      {

        if ( isServicePlayingPlaylist() )
        {
          startService( new Intent( audioService.getPreviousAction(), null,
                  this, audioService.getClass() ) );
        }
        else
        {
          if ( playlist != null )
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
          }
        }
      }
      else if ( id == R.id.next )
      {

        if ( isServicePlayingPlaylist() )
        {
          startService( new Intent( audioService.getNextAction(), null,
                  this, audioService.getClass() ) );
        }
        else
        {
          if ( playlist != null )
          {
            playlist.next( Playlist.AdvanceReason.MANUAL );
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
          }
        }
      }
      else if ( id == R.id.indicator_shuffle )
      {
        // The shuffle button toggles between the two modes, with a toast naming the new state.
        Playlist.ShuffleMode currentMode = getPlaylistMode();
        if ( currentMode == Playlist.ShuffleMode.SEQUENTIAL )
        {
          setPlaylistMode( Playlist.ShuffleMode.SHUFFLE,
                  getString( R.string.audio_shuffle_is_on ) );
        }
        else
        {
          setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL,
                  getString( R.string.audio_shuffle_is_off ) );
        }
      }
      else if ( id == R.id.indicator_repeat )
      {
        Playlist.RepeatMode currentMode = getRepeatMode();
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        switch ( currentMode )
        {
          case OFF:
            setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                    getString( R.string.repeating_current_song ) );
            break;
          case ONE_TRACK:
            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                    getString( R.string.repeating_all_songs ) );
            break;
          case ALL_TRACKS:
            setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected( MenuItem item )
  {
    /*
     * Get the track index that was passed when the context menu
     * was created.
     */
    int index = item.getItemId();
    // The item id is the row index set in onCreateContextMenu; -1 goes to super.
    if ( index != -1 )
    {
      Intent intent;
      switch ( item.getGroupId() )
      {
        // Groups 1 to 3 need WRITE_SETTINGS first: granted goes straight to the storage permission
        // step, missing opens the system settings page. A disabled sound type does nothing.
        case 1:
          if ( ringtoneEnabled )
          {
            if ( canWriteSettings() )
            {
              saveTrackWithPermission( 1, index );
            }
            else
            {
              requestSettingsPermission( 1, index );
            }
          }
          break;
        case 2:
          if ( notificationEnabled )
          {
            if ( canWriteSettings() )
            {
              saveTrackWithPermission( 2, index );
            }
            else
            {
              requestSettingsPermission( 2, index );
            }
          }
          break;
        case 3:
          if ( alarmEnabled )
          {
            if ( canWriteSettings() )
            {
              saveTrackWithPermission( 3, index );
            }
            else
            {
              requestSettingsPermission( 3, index );
            }
          }
          break;
        case 4:
          if ( shareEnabled )
          {
            intent = null;
            AudioItem currentItem;
            String shareMessage;
            if ( playlist != null )
            {
              // The share text comes from describeTrack; only if it is empty does the invitation
              // with the app label replace it.
              currentItem = playlist.getItem( index );
              if ( currentItem != null )
              {
                shareMessage = describeTrack( currentItem );
                if ( shareMessage.length() == 0 )
                {
                  shareMessage = getString( R.string.listening_to,
                          AppLabels.getLabel( this, accentColor ) );
                }
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareMessage );
              }
              else
              {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
              }
            }
            else
            {
              Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            if ( intent != null )
            {
              startActivity( intent );
            }
          }
          break;
        case 6:
        {
          // Only pendingItem is set here; onPrepareDialog for dialog 3 starts the fetch when the
          // progress dialog is shown.
          if ( playlist != null )
          {
            AudioItem currentItem = playlist.getItem( index );
            if ( currentItem != null )
            {
              /* Show the details for this item; the metadata is fetched when the dialog is prepared. */
              pendingItem = currentItem;
              showDialog( 3 );
            }
          }
          break;
        }
        case 11:
          if ( playlist != null )
          {
            AudioItem currentItem = playlist.getItem( index );
            if ( ( currentItem != null ) && currentItem.isCacheable() && !currentItem.type.isLiveStream() )
            {
              // Distinct request codes keep the play and load PendingIntents from matching and
              // replacing earlier ones.
              int notificationId = IdGenerator.next();
              PendingIntent playPendingIntent = null;
              Playlist cachePlaylist = playlist;
              String title = currentItem.title;
              Intent serviceIntent = new Intent( "com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY", null,
                      this, AudioService.class );
              serviceIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index );
              serviceIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0 );
              if ( cachePlaylist != null )
              {
                serviceIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
                        cachePlaylist.id );
              }
              serviceIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio238743_PlaylistManager.getActionPrefix() );
              if ( ( title != null ) && !title.isEmpty() )
              {
                serviceIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title );
              }
              // The play intent carries a PendingIntent for loading the saved playlist, along with
              // the playlist id and the manager's action prefix.
              Intent playlistIntent = Audio238743_PlaylistManager.createLoadIntent( this, "Audio238743_playlist.json" );
              PendingIntent loadPendingIntent = PendingIntent.getService( this,
                      IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE );
              serviceIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent );
              playPendingIntent = PendingIntent.getService( this,
                      notificationId, serviceIntent, PendingIntent.FLAG_IMMUTABLE );
              if ( playPendingIntent != null )
              {
                // With the cache service bound, the download starts directly with the play intent
                // to fire when done; otherwise the service is started with an equivalent DOWNLOAD
                // intent.
                if ( audioCacheService != null )
                {
                  audioCacheService.startDownload( currentItem.uri, false, true, playPendingIntent );
                }
                else /* Fall back on starting the service. */
                {
                  Intent cacheIntent = new Intent( "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class );
                  cacheIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", currentItem.uri );
                  cacheIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true );
                  cacheIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", playPendingIntent );
                  startService( cacheIntent );
                }
              }
              else
              {
                Toast.makeText( this,
                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
              }
            }
          }
          break;
        // Queues a download without autoplay, through the bound service or by starting it.
        case 12:
          if ( playlist != null )
          {
            AudioItem currentItem = playlist.getItem( index );
            if ( ( currentItem != null ) && currentItem.isCacheable() && !currentItem.type.isLiveStream() )
            {
              /* Queue current track for caching, but do not start playing it. */
              if ( audioCacheService != null )
              {
                audioCacheService.download( currentItem.uri );
              }
              else /* Start the service to allow caching to continue. */
              {
                Intent cacheIntent = new Intent( "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class );
                cacheIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", currentItem.uri );
                cacheIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false );
                startService( cacheIntent );
              }
            }
          }
          break;
        case 13:
          if ( playlist != null )
          {
            // Cancel works only through a bound cache service; there is no intent fallback.
            if ( audioCacheService != null )
            {
              AudioItem currentItem = playlist.getItem( index );
              if ( currentItem != null )
              {
                audioCacheService.cancelDownload( currentItem.uri );
              }
            }
          }
          break;
        // Both play choices lead to the same playTrack call.
        case 14:
        case 15:
          playTrack( index );
          break;
        case 16:
          // The pause and stop checks repeat the conditions used to show these entries, because
          // the playlist or service may have changed while the menu was open.
          if ( audioService != null )
          {
            /* Pause only if the selected track belongs to the service's playlist. */
            if ( ( playlist != null ) &&
                    ( playlist.isSameAs( audioService.getPlaylist() ) ) && playlist.isCurrentIndex( index ) )
            {
              audioService.startIndex = 0;
              audioService.setAutoStart( false );
              intent = new Intent( audioService.getPauseAction(), null,
                      this, audioService.getClass() );
              startService( intent );
            }
          }
          break;
        case 17:
          if ( audioService != null )
          {
            /* Stop only if the selected track belongs to the service's playlist. */
            if ( ( playlist != null ) && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
            {
              audioService.startIndex = 0;
              audioService.setAutoStart( false );
              intent = new Intent( audioService.getStopAction(), null,
                      this, audioService.getClass() );
              startService( intent );
            }
          }
          break;
        case 18:
          if ( ( audioService != null ) && ( playlist != null ) )
          {
            // Resets the stored progress to 0. The player also seeks to 0 when it holds this
            // playlist and the track is its current one. The list is redrawn only if something was reset.
            boolean doNotify = false;
            /* Reset to initial position. */
            if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
            {
              audioService.startIndex = 0;
              audioService.setAutoStart( false );
              audioService.seekTo( 0 );
              if ( audioCacheService != null )
              {
                audioCacheService.updateProgress( playlist.getUri( index ), 0 );
              }
              doNotify = true;
            }
            else if ( audioCacheService != null )
            {
              audioCacheService.updateProgress( playlist.getUri( index ), 0 );
              doNotify = true;
            }
            if ( doNotify )
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if ( adapter != null )
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached copy through the bound service or by starting AudioCacheService with
        // a DELETE intent.
        case 19:
          if ( playlist != null )
          {
            /* Get the item and delete the cached copy. */
            AudioItem currentItem = playlist.getItem( index );
            if ( ( currentItem != null ) )
            {
              if ( audioCacheService != null )
              {
                audioCacheService.deleteCacheFile( currentItem.uri );
              }
              else
              {
                Intent removeIntent = new Intent( "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class );
                removeIntent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", currentItem.uri );
                startService( removeIntent );
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected( item );
      }
      return true;
    }

    return super.onContextItemSelected( item );
  }

  /**
   * Wires the controls before any data arrives, restores dialog and title state, then obtains the
   * playlist. An expandable playlist is requested from the manager and arrives later as a
   * broadcast; otherwise it is built from the arrays and shown at once.
   */
  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    /* Prepare receivers. */
    localBroadcastManager = LocalBroadcastManager.getInstance( this );

    setToolbarTitle( R.string.Audio238743_activity_title );

    // The controls live in a ViewStub, so it must be inflated before the buttons below can be
    // found.
    ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
    if ( stub != null )
    {
      stub.setLayoutResource( R.layout.music_controls );
      stub.setInflatedId( View.NO_ID );
      View inflated = stub.inflate();
      if ( inflated == null )
      {
        stub.setVisibility( View.GONE );
      }
    }

    if ( playButton == null )
    {
      playButton =
              (ImageButton) findViewById( R.id.play );
    }
    if ( playButton != null )
    {
      playButton.setOnClickListener( this );
    }

    if ( pauseButton == null )
    {
      pauseButton = (ImageButton) findViewById( R.id.pause );
    }
    if ( pauseButton != null )
    {
      pauseButton.setOnClickListener( this );
    }

    ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
    if ( prevButton != null )
    {
      prevButton.setOnClickListener( this );
    }

    ImageButton nextButton =
            (ImageButton) findViewById( R.id.next );
    if ( nextButton != null )
    {
      nextButton.setOnClickListener( this );
    }

    ImageButton shuffleIndicator =
            (ImageButton) findViewById( R.id.indicator_shuffle );
    if ( shuffleIndicator != null )
    {
      shuffleIndicator.setOnClickListener( this );
    }

    ImageButton repeatIndicator =
            (ImageButton) findViewById( R.id.indicator_repeat );
    if ( repeatIndicator != null )
    {
      repeatIndicator.setOnClickListener( this );
    }

    recyclerView = (RecyclerView) findViewById( R.id.recycler );
    // recyclerView is assumed present in the layout; later code calls it without null checks.
    recyclerView.setHasFixedSize( true );
    layoutManager = new LinearLayoutManager( this );
    recyclerView.setLayoutManager( layoutManager );

    if ( accentColor == -1 )
    {
      accentColor = AppLabels.getLabelId( this );
    }

    boolean oldShowingTrackInfo = false;
    if ( savedInstanceState != null )
    {
      oldShowingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
      showingTrackInfo = oldShowingTrackInfo;
      lastFailedStream = savedInstanceState.getString( "LastBad7Html" );
      pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
      // A fetch that was in progress counts as a showing dialog when deciding the playlist's
      // maximum age below.
      if ( pendingItem != null )
      {
        oldShowingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
      statusText = savedInstanceState.getString( "StatusText" );
      if ( statusText != null )
      {
        // Puts the saved title back into the view at once.
        setTrackTitle( statusText );
      }
      /* Restore progress animation. */
      refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    }
    Intent intent = getIntent();
    // The auto-play extra is honoured only on a fresh start, so recreation does not restart
    // playback.
    if ( intent != null && savedInstanceState == null )
    {
      autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
    }
    autoPlayPending = false;

    // If the manager is already working, no second request is sent; the broadcast it sends will
    // deliver the playlist. The spinner is restarted only when the work in progress is an
    // expansion.
    if ( Audio238743_PlaylistManager.isLoading( this ) )
    {
      if ( savedInstanceState == null )
      {
        /* Set default value for save playlist flag. */
        needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
                R.array.Audio238743_track_types,
                R.array.Audio238743_track_files );
      }
      if ( Audio238743_PlaylistManager.isExpanding( this ) )
      {
        startRefreshAnimation();
      }
    }
    else
    {
      playlistExpandable = Playlist.isExpandable( this,
              R.array.Audio238743_track_types,
              R.array.Audio238743_track_files );
      if ( playlistExpandable )
      {
        needRefreshAction = true;
        // With a track-info dialog showing or pending, a maximum age of 0 is passed to the load
        // request; otherwise a day.
        requestPlaylistLoad( ( showingTrackInfo || oldShowingTrackInfo ) ? 0L : DateUtils.DAY_IN_MILLIS );
      }
      else
      {
        // The non-expandable path gives the playlist the same folder and id as
        // requestPlaylistExpand, with shuffle and repeat modes read from preferences.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.folder = "Audio238743/playlist_720932_688754_238743";
        builder = builder.fromResources( this,
                R.array.Audio238743_track_files, R.array.Audio238743_track_titles,
                R.array.Audio238743_track_descriptions, R.array.Audio238743_track_types );
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }

    setVolumeControlStream( AudioManager.STREAM_MUSIC );

    LinearLayout adLayout = (LinearLayout)
            findViewById( R.id.contentAdLayout );
    AdManager.loadContentAd( this, adLayout );

    // The rotation is stored in displayRotation.
    Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
    if ( display != null )
    {
      displayRotation = display.getRotation();
    }

    // -1 makes applyColors take the text color from the toolbar theme.
    applyColors( -1 );
  }

  /**
   * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it; dialog 3 is
   * an indeterminate progress dialog for the fetch.
   */
  @Override
  protected Dialog onCreateDialog( final int id )
  {
    switch ( id )
    {
      case 2:
      {
        LayoutInflater inflater = LayoutInflater.from( this );
        trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
        return new android.support.v7.app.AlertDialog.Builder( this ).setTitle( R.string.audio_context_menu_track_info ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick( DialogInterface dialog, int which )
          {
            showingTrackInfo = false;
          }
        } ).setOnCancelListener( new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel( DialogInterface dialog )
          {
            showingTrackInfo = false;
          }
        } ).create();
      }
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog( this );
        progressDialog.setMessage( getString( R.string.getting_track_info ) );
        progressDialog.setIndeterminate( true );
        // Cancelling stops the fetch and removes the dialog. The removal is inside the currentTask
        // check, so it is skipped when no task is set.
        progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel( DialogInterface dialog )
          {
            if ( currentTask != null )
            {
              currentTask.cancel( true );
              currentTask = null;
              pendingItem = null;
              removeDialog( 3 );
            }
          }
        } );
        return progressDialog;
      }
    }
    return super.onCreateDialog( id );
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate( R.menu.audio_list_options_menu, menu );
    // The share item is shown as an action when sharing is on and removed otherwise.
    if ( shareMenuEnabled )
    {
      MenuItem shareItem =
              menu.findItem( R.id.share );
      if ( shareItem != null )
      {
        shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if ( shareItem != null )
        {
          shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          shareItem.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    }
    else
    {
      menu.removeItem( R.id.share );
    }
    // The refresh item is kept only for expandable playlists; a spinner deferred by
    // startRefreshAnimation is applied now that the item exists.
    if ( needRefreshAction )
    {
      refreshMenuItem = menu.findItem( R.id.refresh );
      if ( refreshAnimating )
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }

    return super.onCreateOptionsMenu( inflater, menu, false );
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Reloads the content ad into the same layout used in onCreate.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)
            findViewById( R.id.contentAdLayout );
    AdManager.loadContentAd( this, adLayout );
  }

  /**
   * Cancels any fetch and stops the blink timer so neither touches views after destruction.
   */
  @Override
  protected void onDestroy()
  {
    if ( currentTask != null )
    {
      currentTask.cancel( true );
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    if ( titleBlinker != null )
    {
      titleBlinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    boolean handled = true;
    // The text to share; the statusText field and the title on screen are not changed here.
    String shareText;

    /* Handle item selection. */
    switch ( item.getItemId() )
    {
      case R.id.stop:
        if ( audioService != null )
        {
          startService( new Intent( audioService.getStopAction(), null,
                  this, audioService.getClass() ) );
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        break;
      // The shuffle and repeat menu choices pass no toast message, and the shuffle ones leave
      // handled false, so the base class also receives those items.
      case R.id.shuffle_mode_on:
        setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // The repeat choices are refused when there is no playlist, leaving the item to the base
        // class.
        if ( playlist != null )
        {
          setRepeatMode( Playlist.RepeatMode.OFF, null );
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if ( playlist != null )
        {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if ( playlist != null )
        {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
        }
        else
        {
          handled = false;
        }
        break;
      // Saving first records the scroll row, so refreshList returns to it when the expanded
      // playlist arrives.
      case R.id.refresh:
        /* Rebuild the playlist. */
        savePlaybackState();
        requestPlaylistExpand();
        break;
      case R.id.share:
        shareText = "";
        /* Construct a string describing the currently playing track. */
        if ( ( audioService != null ) && audioService.hasTrack() )
        {
          String trackTitle = audioService.getNowPlayingText();
          if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) &&
                  !trackTitle.equals( getString( R.string.no_track ) ) )
          {
            shareText = getString( R.string.listening_to, trackTitle );
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ( ( currentItem != null ) && currentItem.isRemote() )
          {
            if ( shareText.length() > 0 )
            {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        }
        else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
        {
          shareText = describeTrack( playlist.getCurrentItem() );
        }
        /* Emit an invitation to listen. */
        if ( shareText.length() == 0 )
        {
          shareText = getString( R.string.listening_to, AppLabels.getLabel( this, accentColor ) );
        }
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_TEXT, shareText );
        startActivity( intent );
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected( item );
  }

  @Override
  protected void onPause()
  {
    // Writes the list position and playback state to the activity's preferences each time it
    // leaves the foreground.
    super.onPause();

    /* Write the current settings to shared prefs before leaving. */
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Runs before each showing. For dialog 2 each of five sections (title, artist, album, year,
   * stream status, description) is filled or hidden when empty. For dialog 3 a fetch suited to the
   * item type is started.
   */
  @Override
  protected void onPrepareDialog( int id, Dialog dialog )
  {
    super.onPrepareDialog( id, dialog );
    if ( id == 2 )
    {
      if ( showingTrackInfo && ( trackInfoView != null ) )
      {
        {
          /* Adjust and set up all the text. */
          String trackTitle = trackInfoTitle;
          TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
          if ( textView != null )
          {
            // An empty title is replaced by a placeholder; the title view is never hidden.
            trackTitle = trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                    getString( R.string.track_has_no_title );
            textView.setText( trackTitle );
          }

          View header = trackInfoView.findViewById( R.id.artist_heading );
          View line = trackInfoView.findViewById( R.id.artist_line );
          textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
          if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
          {
            if ( header != null )
            {
              header.setVisibility( View.VISIBLE );
            }
            if ( line != null )
            {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null )
            {
              textView.setText( trackInfoArtist );
              textView.setVisibility( View.VISIBLE );
            }
          }
          else
          {
            if ( header != null )
            {
              header.setVisibility( View.GONE );
            }
            if ( line != null )
            {
              line.setVisibility( View.GONE );
            }
            if ( textView != null )
            {
              textView.setVisibility( View.GONE );
            }
          }

          header = trackInfoView.findViewById( R.id.album_heading );
          line = trackInfoView.findViewById( R.id.album_line );
          textView = (TextView) trackInfoView.findViewById( R.id.album_text );
          if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
          {
            if ( header != null )
            {
              header.setVisibility( View.VISIBLE );
            }
            if ( line != null )
            {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null )
            {
              textView.setText( trackInfoAlbum );
              textView.setVisibility( View.VISIBLE );
            }
          }
          else
          {
            if ( header != null )
            {
              header.setVisibility( View.GONE );
            }
            if ( line != null )
            {
              line.setVisibility( View.GONE );
            }
            if ( textView != null )
            {
              textView.setVisibility( View.GONE );
            }
          }

          header = trackInfoView.findViewById( R.id.year_heading );
          line = trackInfoView.findViewById( R.id.year_line );
          textView = (TextView) trackInfoView.findViewById( R.id.year_text );
          if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
          {
            if ( header != null )
            {
              header.setVisibility( View.VISIBLE );
            }
            if ( line != null )
            {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null )
            {
              textView.setText( trackInfoYear );
              textView.setVisibility( View.VISIBLE );
            }
          }
          else
          {
            if ( header != null )
            {
              header.setVisibility( View.GONE );
            }
            if ( line != null )
            {
              line.setVisibility( View.GONE );
            }
            if ( textView != null )
            {
              textView.setVisibility( View.GONE );
            }
          }

          header = trackInfoView.findViewById( R.id.shoutcast_heading );
          line = trackInfoView.findViewById( R.id.shoutcast_line );
          textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
          if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
          {
            if ( header != null )
            {
              header.setVisibility( View.VISIBLE );
            }
            if ( line != null )
            {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null )
            {
              textView.setText( trackInfoShoutcast );
              textView.setVisibility( View.VISIBLE );
            }
          }
          else
          {
            if ( header != null )
            {
              header.setVisibility( View.GONE );
            }
            if ( line != null )
            {
              line.setVisibility( View.GONE );
            }
            if ( textView != null )
            {
              textView.setVisibility( View.GONE );
            }
          }

          header = trackInfoView.findViewById( R.id.description_heading );
          line = trackInfoView.findViewById( R.id.description_line );
          textView = (TextView) trackInfoView.findViewById( R.id.description_text );
          if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
          {
            if ( header != null )
            {
              header.setVisibility( View.VISIBLE );
            }
            if ( line != null )
            {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null )
            {
              textView.setText( trackInfoDescription );
              textView.setVisibility( View.VISIBLE );
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
              if ( scrollView != null )
              {
                // The scroll is posted so it happens after layout, when the restored offset can
                // take effect.
                scrollView.post( new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo( 0, trackInfoScrollY );
                  }
                } );
              }
            }
          }
          else
          {
            if ( header != null )
            {
              header.setVisibility( View.GONE );
            }
            if ( line != null )
            {
              line.setVisibility( View.GONE );
            }
            if ( textView != null )
            {
              textView.setVisibility( View.GONE );
            }
          }
        }
      }
    }
    else if ( id == 3 )
    {
      if ( pendingItem != null )
      {
        AudioItem target = pendingItem;
        // Live streams get stream status from LiveStreamInfoTask, assets read tags from the
        // packaged file, and other items go to RemoteInfoTask; all three report back to
        // showTrackInfo.
        if ( target.type.isLiveStream() )
        {
          // A live stream is fetched only when its URL is not lastFailedStream. Otherwise the
          // info is shown with no stream data.
          if ( isNewStream( target.uri ) )
          {
            pendingItem = target;
            LiveStreamInfoTask task = new LiveStreamInfoTask( new LiveStreamInfoListener( this, target ) );
            currentTask = task;
            task.execute( target.uri );
          }
          else
          {
            showTrackInfo( target, TrackInfo2.empty() );
          }
        }
        else
        {
          pendingItem = target;

          if ( target.isAsset() )
          {

            AssetMetadataTask task = new AssetMetadataTask( new TrackInfoLoadedCallback238743( this, target ) );
            currentTask = task;
            try
            {
              String url = target.uri;
              // Example: folder "F" and URI "t.mp3" open asset "F/t.mp3"; an empty folder opens
              // the URI as given.
              String folder = ( playlist != null ) ? playlist.folder
                      : "Audio238743/playlist_720932_688754_238743";
              if ( ( folder != null ) && !"".equals( folder ) )
              {
                url = folder + "/" + url;
              }
              task.execute( getAssets().openFd( url ) );
            }
            catch ( IOException e )
            {
              // If the asset cannot be opened, the fetch state is cleared and a posted runnable
              // shows the info without metadata.
              e.printStackTrace();
              // Clear pending item and current task.
              currentTask = null;
              pendingItem = null;
              if ( handler != null )
              {
                handler.post( new ShowTrackInfoRunnable238743( this, target ) );
              }
            }
          }
          else
          {
            RemoteInfoTask task = new RemoteInfoTask( new TrackInfoLoadedCallback238743( this, target ) );
            currentTask = task;
            task.execute( target.uri );
          }
        }
      }
      else
      {
        // With no item to fetch for, the progress dialog is taken down with a toast right away through a posted
        // call.
        if ( handler != null )
        {
          handler.post( new TrackInfoErrorRunnable238743( this ) );
        }
      }
    }
  }

  private boolean isNewStream( String url )
  {
    // null never counts as new.
    return ( url != null ) && !url.equals( lastFailedStream );
  }

  /**
   * Marks the current mode in the shuffle and repeat submenus before each showing; unknown repeat
   * modes mark OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu( Menu menu )
  {
    MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
    if ( shuffleModeItem != null )
    {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if ( subMenu != null )
      {
        /* Check off the current value. */
        Playlist.ShuffleMode mode = getPlaylistMode();
        int targetId = ( mode == Playlist.ShuffleMode.SEQUENTIAL ) ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem itemToCheck = subMenu.findItem( targetId );
        if ( itemToCheck != null )
        {
          itemToCheck.setChecked( true );
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
    if ( repeatModeItem != null )
    {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if ( subMenu != null )
      {
        /* Check off the current value. */
        Playlist.RepeatMode mode = getRepeatMode();
        int targetId;
        switch ( mode )
        {
          case OFF:
            targetId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            targetId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            targetId = R.id.repeat_mode_all;
            break;
          default:
            targetId = R.id.repeat_mode_off;
            break;
        }
        MenuItem itemToCheck = subMenu.findItem( targetId );
        if ( itemToCheck != null )
        {
          itemToCheck.setChecked( true );
        }
      }
    }
    return super.onPrepareOptionsMenu( menu );
  }

  /**
   * Codes 1 to 3 come from saveTrackWithPermission and map to ringtone, notification and alarm.
   * The pending row is used only when access was granted, and the pending request is cleared for
   * every code, including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult( int requestCode,
                                          String permissions[], int[] grantResults )
  {
    switch ( requestCode )
    {
      /* If request is cancelled, the result arrays are empty. */
      case 1:
        if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
        {
          startSetRingtone( pendingRequestTrack, RingtoneManager.TYPE_RINGTONE );
        }
        break;
      case 2:
        if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
        {
          startSetRingtone( pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION );
        }
        break;
      case 3:
        if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
        {
          startSetRingtone( pendingRequestTrack, RingtoneManager.TYPE_ALARM );
        }
        break;
      default:
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        break;
    }
    pendingRequestCode = -1;
    pendingRequestTrack = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // A non-expandable playlist needs nothing on return. Otherwise the manager's last status
    // decides: EXPANDED expands again, SAVED reloads with a maximum age of one day.
    if ( playlistExpandable )
    {
      AdManager.refresh();
      PlaylistStatus status = Audio238743_PlaylistManager.readStatus( this );
      if ( status == PlaylistStatus.EXPANDED )
      {
        requestPlaylistExpand();
      }
      else if ( status == PlaylistStatus.SAVED )
      {
        /* Load the saved playlist. */
        requestPlaylistLoad( DateUtils.DAY_IN_MILLIS );
      }
    }
  }

  @Override
  protected void onRestoreInstanceState( Bundle savedInstanceState )
  {
    super.onRestoreInstanceState( savedInstanceState );
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Flags that the activity is being recreated with retained state; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState( Bundle outState )
  {
    // Mirrors the keys read in onCreate. The dialog's scroll offset is read from the live view
    // only while the dialog is showing; otherwise the key is not written.
    super.onSaveInstanceState( outState );
    if ( pendingItem != null )
    {
      outState.putParcelable( "GettingTrackInfo", pendingItem );
    }
    outState.putString( "LastBad7Html", lastFailedStream );
    outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
    if ( showingTrackInfo && ( trackInfoView != null ) )
    {
      View scrollView = trackInfoView.findViewById( R.id.scrollview );
      if ( scrollView != null )
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
      }
    }

    outState.putString( "TrackInfoTitle", trackInfoTitle );
    outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outState.putString( "TrackInfoArtist", trackInfoArtist );
    outState.putString( "TrackInfoYear", trackInfoYear );
    outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    outState.putString( "TrackInfoDescription", trackInfoDescription );
    /* Preserve progress animation. */
    outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
    outState.putBoolean( "NeedRefreshAction", needRefreshAction );
    outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    outState.putString( "StatusText", statusText );
  }

  /**
   * Binds the playback service once per start, binds the cache service, registers the three local
   * receivers and refreshes the controls. onStop undoes each step.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    /* Read persistent settings. */
    playerType = PodcastPreferences.getPlayerType( this );

    // serviceStarted guards against a second bind when playTrack has already requested one.
    if ( !serviceBound && !serviceStarted )
    {
      serviceStarted = true;
      Intent intent = new Intent( "com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null,
              this, AudioService.class );
      intent.putExtra( "com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0 );

      bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
    }
    if ( !audioCacheBound )
    {
      // audioCacheBound takes bindService's result, so a failed bind leaves it false and the next
      // onStart tries again.
      audioCacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
    }
    if ( audioServiceReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED" );
      filter.addAction( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      audioServiceReceiver = new AudioServiceReceiver();
      if ( audioServiceReceiver != null )
      {
        localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
      }
    }

    if ( setRingtoneReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      setRingtoneReceiver = new SetRingtoneReceiver();
      if ( setRingtoneReceiver != null )
      {
        localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
      }
    }

    if ( playlistManagerReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.mivorio.canto.de.passaros.sibite.aa.Audio238743.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if ( playlistManagerReceiver != null )
      {
        localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
      }
    }

    refreshControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving it, cancels the cache sync,
   * unbinds both services, unregisters the receivers and drops the cached views that
   * refreshControls and setTrackTitle look up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ( playlistExpandable )
    {
      if ( !Audio238743_PlaylistManager.isSaving( this ) )
      {
        /* Write the playlist when stopping the activity. */
        savePlaylist();
      }
    }
    if ( cacheTask != null )
    {
      cacheTask.cancel( true );
      cacheTask = null;
    }
    if ( serviceBound || serviceStarted )
    {
      // Unbinding also when a bind was requested but not yet connected keeps the connection from
      // arriving after stop.
      unbindService( audioServiceConnection );
      serviceBound = false;
      serviceStarted = false;
    }
    if ( audioCacheBound )
    {
      unbindService( cacheServiceConnection );
      audioCacheBound = false;
      audioCacheService = null;
    }
    if ( audioServiceReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
    }
    if ( setRingtoneReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
      setRingtoneReceiver = null;
    }
    if ( playlistManagerReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A primary of -1 leaves the controls' background as it was; the accent is always passed on to
   * applyColors.
   */
  @Override
  protected void onToolbarSwatchReady( int primary, int accent )
  {
    /* Color toolbar and music controls. */
    if ( primary != -1 )
    {
      toolbarColor = primary;
      LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
      if ( layout != null )
      {
        layout.setBackgroundColor( toolbarColor );
      }
    }
    applyColors( accent );
  }

  /**
   * An accent of -1 resolves the color from the toolbar theme; if the theme has no resource,
   * defaultColor stays unchanged. iconTint is then derived from defaultColor as an inactive shade
   * for the shuffle and repeat icons, while the other controls and texts take defaultColor.
   */
  private void applyColors( int accent )
  {
    if ( accent == -1 )
    {
      int themeTarget = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
      if ( themeTarget != 0 )
      {
        accent = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeTarget ) );
        defaultColor = accent;
      }
    }
    else
    {
      defaultColor = accent;
    }
    iconTint = defaultColor;
    int themeTarget = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
    if ( themeTarget != 0 )
    {
      iconTint = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, themeTarget ), defaultColor );
    }

    ImageView imageView = (ImageView)
        findViewById( R.id.play );
    if ( imageView != null )
    {
      imageView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
    }
    imageView = (ImageView) findViewById( R.id.pause );
    if ( imageView != null )
    {
      imageView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
    }
    TextView textView = (TextView)
        findViewById( R.id.track_title );
    if ( textView != null )
    {
      textView.setTextColor( defaultColor );
    }
    textView = (TextView)
            findViewById( R.id.time_current );
    if ( textView != null )
    {
      textView.setTextColor( defaultColor );
    }
    imageView = (ImageView)
        findViewById( R.id.prev );
    if ( imageView != null )
    {
      imageView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
    }
    imageView = (ImageView)
        findViewById( R.id.next );
    if ( imageView != null )
    {
      imageView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
    }
    imageView = (ImageView)
        findViewById( R.id.indicator_shuffle );
    if ( imageView != null )
    {
      imageView.setColorFilter( iconTint, PorterDuff.Mode.SRC_IN );
    }
    imageView = (ImageView)
        findViewById( R.id.indicator_repeat );
    if ( imageView != null )
    {
      imageView.setColorFilter( iconTint, PorterDuff.Mode.SRC_IN );
    }
    textView = (TextView)
            findViewById( R.id.time_total );
    if ( textView != null )
    {
      textView.setTextColor( defaultColor );
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    // Every view id looked up in this activity, including the controls stub and the recycler,
    // comes from this layout.
    setContentView( R.layout.audio_main );
  }
}
