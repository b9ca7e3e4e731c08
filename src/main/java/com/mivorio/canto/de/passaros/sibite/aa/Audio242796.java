/*
 * Runs one playlist screen for audio tracks: it shows the tracks in a RecyclerView, drives a bound
 * AudioService for playback, and uses a bound AudioCacheService for downloads. The playlist is
 * either built at once from four parallel resource arrays, or it is loaded and expanded by
 * Audio242796_PlaylistManager, which hands its results back through a static shared playlist and
 * local broadcasts. Playback state reaches the screen through AudioServiceReceiver broadcasts and
 * through polling the service once a second while a track plays. Shuffle and repeat choices are
 * kept in shared preferences and pushed into both the activity's playlist and the service's. A
 * long press on a row opens a context menu that starts a chain of permission checks for sounds,
 * sharing, downloads, playback control, or an asynchronous track-info lookup shown in a managed
 * dialog.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row-click and row-context-menu callbacks,
 * so every control on the screen and every playlist row routes back into this one activity.
 */
@SuppressWarnings({"Convert2Diamond", "Convert2Lambda"})
public class Audio242796 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // A swatch value of -1 leaves the music-controls background and toolbarColor unchanged; a
    // title value of -1 is passed on so that applyToolbarColors derives the text color from the
    // toolbar theme instead.
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            // The inflated music-controls layout is looked up by the id that onCreate keeps on it,
            // and it is tinted only when that lookup succeeds.
            LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);
            if (frame != null)
            {
                frame.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    // Holds the last swatch color accepted by onToolbarSwatchReady; in this class it is written
    // only there.
    private int toolbarColor;

    // Works out activeColor and inactiveColor, then tints the transport buttons, title and times
    // with activeColor and the shuffle and repeat indicators with inactiveColor. activeColor comes
    // from titleColor, or from the toolbar theme's text color when titleColor is -1; if no toolbar
    // theme resolves in that case, it keeps its previous value. The indicators are tinted as if
    // off here, and updateShuffleIndicator and updateRepeatIndicator later recolor them from the
    // saved modes.
    private void applyToolbarColors(int titleColor)
    {
        if (titleColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            activeColor = titleColor;
        }
        // Without a resolvable toolbar theme, the inactive color falls back to the active color,
        // so the indicators look the same as the other controls.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // The inactive color is derived from the active color in the toolbar's themed context,
            // so both stay consistent when a swatch changes the title color.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null)
        {
            currentText.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null)
        {
            totalText.setTextColor(activeColor);
        }
    }

    // Protected rather than private because CacheSyncTask reaches it through its activity
    // reference to redraw rows after background cache changes.
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Starts as -1 and is replaced in onCreate by AppLabels.getLabelId; the stored value is later
    // handed to AppLabels.getLabel to build the fallback share text.
    int accentColor = -1;

    private static boolean enabled = true;
    // Static, so one checker is shared by every instance of this screen; isParentReachable asks it
    // whether the parent screen can be reached.
    private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();

    // True when the track list is supplied by the playlist manager rather than built directly from
    // resources; it decides whether onStop saves and onRestart reloads, and it survives recreation
    // through the instance state.
    private boolean playlistExpandable;
    // When true and the service is bound, the first track is started once the list or the
    // connection is ready; onCreate resets it to false.
    private boolean autoPlayPending;
    // Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    private boolean retainingConfig;
    // Records that the refresh spinner was requested before the options menu existed;
    // onCreateOptionsMenu starts the spinner when it sees this flag, and the flag is kept in the
    // instance state.
    private boolean startProgressWhenReady;
    // Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for a playlist
    // the manager can expand.
    private boolean needRefreshAction;
    // True while the track-info dialog is on screen; it is saved so a recreated activity knows the
    // dialog was open and skips the automatic playlist refresh.
    boolean showingTrackInfo;

    // Null until onCreateOptionsMenu keeps the refresh item; start and stop of the refresh spinner
    // act on it only when it is set.
    private MenuItem refreshMenuItem;

    // -1 means no request is pending. Otherwise it holds the context-menu group (1 ringtone, 2
    // notification, 3 alarm) while a permission dialog, system prompt or settings screen is open,
    // and it is used as the request code.
    private int pendingPermissionRequest = -1;
    // The playlist index that the pending sound request applies to; it is cleared to -1 together
    // with pendingPermissionRequest whenever the request ends or is refused.
    private int pendingPermissionTrack = -1;

    private CacheLoader cacheConnectionHolder;

    // The default used until applyToolbarColors computes themed colors; inactiveColor starts at
    // the same value.
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    // The last text passed to setTrackTitle. Several branches compare it with the no_track string
    // to decide whether a title may be replaced, and it is saved and restored with the instance
    // state.
    private String statusText;

    // One Toast reused by showToast, so quick successive messages replace each other's text
    // instead of queueing separate toasts.
    private Toast toast = null;

    private Playlist playlist;

    // These flags gate the matching context-menu entries and their handlers; each starts as true.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // All three receivers are registered through this instance, so they receive only broadcasts
    // sent inside this app process through LocalBroadcastManager.
    private LocalBroadcastManager localBroadcastManager;

    // Refreshed from PodcastPreferences at every onStart.
    private PlayerType playerType = PlayerType.STREAM;

    // serviceBound is set by the connection callback, and serviceBinding marks a bindService call
    // still in flight; onStart uses both to avoid binding twice, and onStop clears both after
    // unbinding.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Taken from the binder in onServiceConnected and cleared in onDestroy; every use checks for
    // null because the connection arrives asynchronously after onStart.
    private AudioService audioService;
    // On connection the activity and the service settle on one playlist. A non-empty service
    // playlist that isSameAs the activity's replaces the activity's instance, so both share index
    // and state. A null or empty service playlist receives the activity's playlist. A different
    // non-empty service playlist is left alone. A pending auto-play request is then honoured, and
    // the indicators are redrawn from the saved modes.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService; any
            // other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updateUi runs before the playlist is reconciled, so the seek bar and title first
            // reflect whatever playlist the service already held.
            updateUi();
            if (audioService != null)
            {
                // For a paused track of this playlist, the elapsed-time blink is stopped so the
                // time does not flash while nothing plays.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.stop();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's instance means later index moves made by the service
                    // are seen directly by this screen and its adapter.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Whenever this screen hands over or adopts a playlist, it resets the
                        // service's start index to 0 and turns off the service's auto start;
                        // playTrack and the context-menu actions do the same before sending
                        // commands.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An AutoPlayTrack index from the launching intent is played only when the service
                // is stopped, or paused on a different playlist, so running playback is not
                // interrupted; the request is then cleared so it runs at most once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the saved preferences, not from the service, so the
            // user's last choice is what the screen shows.
            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy,
        // so later calls may still reach the old service object.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    // The cache connection opens one cache file and then merges this screen's own cache file; the
    // merge runs after the open on every connection.
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio242796_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Drops both references so that menu actions fall back to sending intents to
            // AudioCacheService instead of calling it directly.
            cacheBound = false;
            cacheConnectionHolder = null;
            audioCacheService = null;
        }
    };

    // Each tick of the timer flips the elapsed-time view between visible and invisible; with no
    // cached time view, the tick does nothing.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Starts false, so the first tick after startBlinking hides the time and the second shows it
    // again; ticks alternate from then on.
    private boolean blinkVisible = false;

    // Created when the activity is built, so it posts to that thread's looper; showTrackInfo and
    // the dialog code use it to switch dialogs there whatever thread they are called from.
    private final Handler uiHandler = new Handler();

    // Builds the screen in a fixed order: it inflates the music controls, wires the buttons and
    // list, restores saved state, reads the auto-play request, and then picks the playlist source.
    // When the manager is idle, an expandable playlist is requested from the manager, and a fixed
    // one is built from resources and shown at once. When the manager is busy, only the flags are
    // restored and the spinner is resumed if it is expanding. Colors are applied last so they
    // cover the views inflated above.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio242796_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout file, which is the id
        // onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need a click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain the recycler view, since the next calls use it without a null
        // check.
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        // The label id is fetched only once per instance, while the field still holds its -1
        // default.
        if (accentColor == -1)
        {
            accentColor = AppLabels.getLabelId(this);
        }

        // restoringTrackInfo becomes true if the info dialog was open or a lookup was running when
        // state was saved; either case suppresses the day-old refresh below so the restored dialog
        // keeps its data.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = restoringTrackInfo;
            lastFailedStream = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo |= (gettingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before the service reconnects and supplies a
            // fresh one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so a rotation does not replay the
        // track that launched the screen.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this screen starts the work itself;
        // otherwise it waits for the broadcasts that the running job sends.
        if (!Audio242796_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio242796_track_types, R.array.Audio242796_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // On an ordinary start the cutoff is 24 * 60 * 60 * 1000 = 86,400,000 ms and is
                // sent to the manager as MAX_AGE_MILLISECS; when track info was showing or being
                // fetched, 0 is sent instead.
                boolean refreshPlaylist = !showingTrackInfo && !restoringTrackInfo;
                long ageCutoff = refreshPlaylist ? 24 * 60 * 60 * 1000 : 0; // 24 hr in ms
                loadPlaylist(ageCutoff);
            }
            else
            {
                // A fixed playlist is built from four parallel resource arrays; the same folder
                // and the class-name id are used by expandPlaylist, so both paths produce
                // playlists with matching ids.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio242796/playlist_720932_688754_242796";

                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio242796_track_files,
                        R.array.Audio242796_track_titles,
                        R.array.Audio242796_track_descriptions,
                        R.array.Audio242796_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedPlaylistMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // refreshList creates the adapter and runs any pending auto-play if the service is
                // already bound; otherwise onServiceConnected does that later.
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes these two flags; after recreation, the saved values
            // restored above are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction =
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio242796_track_types, R.array.Audio242796_track_files);
            }

            // manager is expanding so animate refresh icon
            if (Audio242796_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is stored in displayRotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme colors; a palette swatch, if one arrives later, overrides them
        // through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    // Called during a configuration change teardown; the flag it sets is cleared again at the next
    // onPause.
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Receives the playlist manager's results. LOADED and EXPANDED both take the shared playlist,
    // apply the saved modes, reconcile it with the service, redraw the list and indicators, and
    // hand it to a service that had none or an equal one. LOADED also saves and refreshes the
    // playback controls; EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR
    // stops the spinner only when expanding failed.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // This check is made before playlist is replaced, so it compares the service's
                // playlist with the old one; it is also true when the service holds no playlist
                // yet.
                boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedPlaylistMode();
                // The manager returns its result through a static shared slot instead of inside
                // the broadcast, so a null slot means there is nothing to apply.
                newPlaylist = Audio242796_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The saved preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the service's current track and playback state into the
                    // new playlist and normally hands it to the service too; at this point
                    // activity.playlist already refers to newPlaylist.
                    syncPlaylist(Audio242796.this, playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Saving right after a load sets the shared slot to this playlist again and
                    // asks the manager to write it back.
                    savePlaylist();

                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateUi();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedPlaylistMode();
                newPlaylist = Audio242796_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    // No savePlaylist call is made here, because expandPlaylist already asked the
                    // manager to save after expanding.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Audio242796.this, playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the shared playlist was null, so a finished
                // expansion never leaves it running.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws if the name is not
                // one of its constants.
                String statusString = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error needs cleanup here, because only expandPlaylist
                        // starts the spinner.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Registered in onStart for the ringtone service's result actions; both recognized actions are
    // accepted and ignored.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Ignores every broadcast unless the service is playing this screen's playlist, so playback
    // started from another playlist never changes this UI. A state change updates buttons, blink,
    // seek bar and title and then redraws the rows; position, text and error broadcasts update
    // only their own view.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
                // The STATE extra must be a PlaybackState name; valueOf throws on a missing or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // While preparing, the pause button is shown and the elapsed time blinks at
                    // 0:00 until playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateUi reads the new duration and starts the one-second progress
                        // polling for the track that just started.
                        updateUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                        break;
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again before it is
                        // reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) Audio242796.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // A stop clears the title unless it already shows the no_track text, which
                        // stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The SEEK_POSITION extra defaults to 0 when missing, which resets the bar and
                    // time to the start.
                    int seekPosition = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While stopped, a new text blanks the
                // title instead, except when the title already shows no_track; this matches the
                // Stopped case above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                // A service error message replaces the track title; a missing message leaves the
                // title unchanged.
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Handles nothing; onStart does not register it.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // True only when the service is bound, this screen has a playlist, and the service's playlist
    // isSameAs it; most playback UI updates are gated on this.
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // The scroll position and playback state are written on every pause, so refreshList can
    // restore them after the screen comes back.
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Binds both services and registers the three local receivers, each guarded so that a repeated
    // onStart does not do it twice; onStop undoes all of it. The final updateUi shows the idle
    // state until the service connects.
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while a connection is pending. Both flags are
        // reset in onStop when the service was bound or a binding was pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and the player-type extra go to the service through the bind
            // intent; BIND_AUTO_CREATE creates the service if it is not yet running.
            Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The category is added to match broadcasts sent with Intent.CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // The filter lists every manager action that PlaylistManagerReceiver branches on,
            // including SAVED, which it ignores.
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateUi();
    }

    // Saves a manager-backed playlist unless the manager is already saving or expanding, then
    // tears down what onStart set up: the cache task, both service bindings and the three
    // receivers. The cached title view and seek bar are dropped so they are looked up again later,
    // and the spinner is stopped.
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Skipping the save while the manager is busy keeps this request from overlapping its
            // current save or expansion.
            if (!Audio242796_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding flag is included so that a bind still in flight is also unbound, and its
        // connection cannot arrive after the screen stops.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView null, the next updateUi takes the branch that rewrites the title
        // from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Cancels any running metadata lookup and stops the blink timer before the superclass tears
    // down the views they touch; audioService is cleared so late callbacks see no service.
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Delegates to the static shared checker with the key "material".
    @Override
    protected boolean isParentReachable()
    {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio242796_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // audio_main must provide the recycler, the music_controls stub and contentAdLayout that
    // onCreate looks up.
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Overridden with an empty body, so the superclass version does not run when the user leaves
    // the screen.
    @Override
    protected void onUserLeaveHint()
    {
    }

    // Stores the first fully visible row, or 0 when none is fully visible, as listIndex in this
    // activity's own preferences. With a playlist, it also stores the playlist's playback state
    // name and current index. For example, with rows 3 to 7 fully visible, listIndex becomes 3.
    // commit writes synchronously, so the values are on disk before onPause returns.
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
            {
                i = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // -1 means no request. Otherwise it is the index from the launching intent, consumed by
    // refreshList or onServiceConnected, whichever first sees a bound service.
    private int autoPlayTrack = -1;

    // The adapter is created once, with this activity as its click and menu listener, and
    // afterwards only given the new playlist; then the list scrolls to the saved listIndex. When
    // the service is already bound, any pending auto-play request is then handled. With no
    // playlist, the method returns after scrolling.
    private void refreshList()
    {
        if (playlistRecycler == null)
        {
            return;
        }
        if (playlistRecycler.getAdapter() == null)
        {
            playlistRecycler.setAdapter(new PlaylistAdapter(Audio242796.this, Audio242796.this, Audio242796.this, playlist, R.layout.audio_list_row_audio242796));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
        }

        if (playlist == null)
        {
            return;
        }

        if (audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or when it is paused on a
                // different playlist. Playback that is already running for this playlist is not
                // restarted. The pending request is cleared either way, so it is consumed at most
                // once.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Moves the playlist's cursor to index and, when the adapter has an item there and the service
    // is bound, hands the playlist to the service and sends a play intent with TRACK_INDEX.
    // startService keeps the service running apart from the binding. Without a service, only the
    // cursor moves.
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        if (adapter != null)
        {
            // The item comes through the adapter, so an index outside the adapter's list plays
            // nothing.
            selectedItem = adapter.getItem(index);
        }
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next updateUi rewrite the title from
                // the service for the new track.
                trackTitleView = null;

                // When the binding was lost, the play intent itself is used to bind again, and the
                // connection callback then refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play resumes from the playlist's current index, or 0 without a playlist, after
            // handing the playlist to the service.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, previous and next are sent to the service;
            // otherwise only the playlist's own cursor moves and the rows are redrawn to show it.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any saved mode other than SEQUENTIAL counts as on, so one tap always ends in either
            // SHUFFLE or SEQUENTIAL.
            if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            switch (getSavedRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Each menu item's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
    // track info, 11 to 13 and 19 downloads, 14 and 15 play, 16 pause, 17 stop, 18 mark
    // unlistened), and its item id is the track index; onContextItemSelected decodes both. Invalid
    // indexes get no menu.
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio, as judged by
        // hasTelephony.
        if (ringtoneAllowed && hasTelephony())
        {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // Download entries are offered only for items that report themselves cacheable.
        if (item != null && item.isCacheable())
        {
            contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
            contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
        contextMenu.add(14, index, 0, R.string.audio_context_menu_play_inline);
        contextMenu.add(15, index, 0, R.string.audio_context_menu_play_background);
        // Pause and stop appear only on the row that the service is currently playing from this
        // playlist.
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
        {
            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        contextMenu.add(18, index, 0, R.string.audio_context_menu_mark_unlistened);
    }

    // Before Android M, writing system settings needs no runtime grant, so the result is true
    // there.
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE yields false.
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    // Decodes the group as the action and the item id as the track index. Cases that break instead
    // of returning still reach the final return true, so the menu click counts as handled. Unknown
    // groups go to the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Each sound type first needs permission to write system settings; only with that
            // granted does the flow move on to the storage permission check. The group number
            // travels on as the request code.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkSetSoundPermission(1, id);
                    }
                    else
                    {
                        checkWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkSetSoundPermission(2, id);
                    }
                    else
                    {
                        checkWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkSetSoundPermission(3, id);
                    }
                    else
                    {
                        checkWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            }
            case 4:
            {
                if (shareAllowed)
                {
                    String text = null;
                    Intent shareIntent = null;
                    // A share builds one text line from describeItem for the chosen track and
                    // hands it to the system chooser; a missing playlist or item shows a toast
                    // instead.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            text = describeItem(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // The item is stored first because onPrepareDialog for dialog 3
            // (GETTING_TRACK_INFO_DIALOG) reads gettingTrackInfo to start the lookup.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    // Download-and-play is refused for live streams and for items that are not
                    // cacheable.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes keep each download's PendingIntent separate, because
                        // the system treats PendingIntents that differ only in their extras as the
                        // same one when their request codes match.
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX", Audio242796_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
                        }

                        // A nested PendingIntent that loads the saved playlist file travels inside
                        // the play intent.
                        Intent loadIntent = Audio242796_PlaylistManager.createLoadIntent(this, "Audio242796_playlist.json");
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // The play command is wrapped as an immutable PendingIntent and given to
                        // the cache service as the action to run once the download completes.
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY set to true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        return true;
                    }
                }
                break;
            }
            case 19:
            {
                // Deleting a download works both with a bound cache service and, through a DELETE
                // intent, without one.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; without it, nothing is sent.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Playing inline and playing in the background both go through playTrack.
            case 14:
            case 15:
            {
                playTrack(id);
                return true;
            }
            case 16:
            {
                // Pause and stop act only on the track the service is playing from this playlist,
                // the same condition under which the menu offered them.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17:
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case 18:
            {
                // For the track now playing, it seeks to 0 and resets the stored progress; for any
                // other track, it resets the stored progress only when the cache service is bound.
                // The rows are redrawn only if something changed.
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(id), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Turns a sound type code into its display name: 1 ringtone, 2 notification sound, 4 alarm
    // sound; any other value throws IllegalArgumentException. Callers convert menu group 3 to type
    // 4 before calling.
    private String getSoundTypeName(int type)
    {
        int typeId;
        switch (type)
        {
            case 1:
                typeId = R.string.ringtone;
                break;
            case 2:
                typeId = R.string.notification_sound;
                break;
            case 4:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel and tells them apart by the which argument;
        // dismissal by back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Records the pending request. Without storage permission, it either explains and asks or asks
    // directly, with the group as request code, and the answer arrives in
    // onRequestPermissionsResult. With permission, it applies the sound at once, mapping groups 1,
    // 2 and 3 to types 1, 2 and 4, and clears the pending state.
    private void checkSetSoundPermission(final int requestCode, final int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // which is the group recorded when this dialog was opened.
                                        ActivityCompat.requestPermissions(Audio242796.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });

            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Sends the item, the playlist folder and the type to SetRingtoneService after several checks:
    // external storage must be mounted, the index valid, the item not a live stream, and a
    // ringtone needs telephony. Each failure shows a toast. The type must be 1, 2 or 4 because the
    // messages use getSoundTypeName.
    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == 1) // ringtone
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Stores the pending request and explains why system settings access is needed; OK opens the
    // system write-settings screen for this package with request code 50, and any other answer
    // clears the pending request.
    private void checkWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // For request 50 the resultCode is not consulted; canWriteSettings is read again. When access
    // is now granted and a request is still pending, the flow continues to the storage permission
    // check with the saved group and track. Otherwise the pending request is dropped.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    {
                        checkSetSoundPermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Request codes 1, 2 and 3 are the menu groups and map to types 1, 2 and 4; only the first
    // result is checked because one permission is requested. An empty result array, as when the
    // prompt is interrupted, applies nothing. The pending state is cleared in every case.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, 1);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, 2);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    // Runs each time the menu is shown and checks the submenu entries that match the saved modes;
    // for example, a saved ALL_TRACKS checks repeat_mode_all, and any mode other than SEQUENTIAL
    // checks shuffle_mode_on.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // The share item is pinned to the action bar with its icon, or removed. The refresh item is
    // kept and remembered only for expandable playlists. A spinner requested before the menu
    // existed is started now.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Refresh saves the scroll state and then rebuilds the list through the manager. Share
    // describes what is playing. Stop is sent to the service. The repeat entries need a playlist.
    // The shuffle entries leave processed false, so after applying the mode they are also passed
    // to the superclass.
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                processed = true;

            }
            break;

            case R.id.share:
            {
                String text = "";

                // With a loaded track, the share text is the service's now-playing title, plus the
                // URI for remote items; otherwise it describes the playlist's current item. An
                // empty result falls back to the app label.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeItem(currentItem);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                processed = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
            }
            break;

            case R.id.goto_current_track:
            {
                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                processed = true;
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            default:
            {
                break;
            }
        }

        if (!processed)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    // The keys match those read in onCreate. The scroll position of the info dialog is stored only
    // while the dialog shows and its view exists; otherwise onCreate falls back to 0.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStream);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Returning to an expandable playlist refreshes the ad and then acts on the manager's status:
    // EXPANDED expands again, SAVED reloads with a 24-hour cutoff (86,400,000 ms), and any other
    // status does nothing.
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio242796_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hr in ms
            }
        }
    }

    // Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS; the
    // outcome is handled by PlaylistManagerReceiver.
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.action.LOAD", null, this, Audio242796_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242796_playlist.json");
        loadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // The shared slot is set before the SAVE request is sent, so the save request finds this
    // playlist there.
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.action.SAVE", null, this, Audio242796_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242796_playlist.json");
        Audio242796_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    // Publishes an empty playlist with this screen's folder, source, modes and id, then sends the
    // resource ids of the four track arrays to the manager to fill it, asking it to save
    // afterwards. The application context is used so the request does not depend on this
    // activity's lifetime. The spinner runs until EXPANDED or an expansion error arrives.
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242796.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio242796_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio242796/playlist_720932_688754_242796";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio242796_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio242796_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio242796_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio242796_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio242796_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio242796_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Swaps the refresh item for a progress layout; if the menu is not built yet, it only records
    // the request so onCreateOptionsMenu can start the spinner later.
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start
    // a spinner that was already stopped.
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Redraws the transport area from the service. While this playlist plays, it enables the seek
    // bar and, for a loaded track, sets the range to the duration, the title, the position and
    // total time, and starts polling. Otherwise it shows the idle state: disabled bar, 0:00 times,
    // the no_track title, a blinking time and redrawn rows. The seek bar is looked up again on
    // each call because onStop clears it.
    private void updateUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service only when no title view is cached
                    // yet, no text is stored, or the placeholder no_track is showing; other text,
                    // such as an error message, stays.
                    if (trackTitleView == null || statusText == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    else if (statusText != null && statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String posString = "0:00";
                    // getPosition and getDuration return -1 when unknown, which is shown as 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(posString);

                    int totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00"));

                    if (audioService.isPlaying())
                    {
                        // Polling starts only while audio actually plays; progressRunnable then
                        // keeps posting itself.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service; the polling's own setProgress calls report
                // fromUser false, so they never feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Updates the bar and elapsed time from the service and posts itself again after 1000 ms while
    // audio plays. The chain ends when playback stops, the service reference is cleared, or onStop
    // drops seekBar.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // A -1 position is passed to the SeekBar, which clamps it to the bottom of its
                    // range.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Shows pause while this playlist plays and play otherwise; playback of another playlist
    // counts as not playing. GONE lets the visible button take the shared slot.
    @SuppressWarnings("deprecation")
    private void updatePlayPauseButtons(boolean enable)
    {
        enable = enable && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(enable ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    // The time views are looked up once and cached; without the view, the text is dropped.
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) Audio242796.this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) Audio242796.this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    // statusText is updated even when no title view exists, so the saved state and the no_track
    // comparisons still see the latest title.
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) Audio242796.this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    // Null or empty text shows nothing; otherwise the single shared toast gets the new text and is
    // shown again.
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio242796.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Blinking needs the cached time view; the view is made visible as the timer starts, so the
    // blink begins from a shown state.
    private void startBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Applies the repeat mode to the service, the playlist and the indicator, and saves it as
    // REPEAT_MODE; menu choices pass a null toast, so only the indicator button shows a message.
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    // OFF shows the plain repeat icon in the inactive color, and ONE_TRACK shows the repeat-one
    // icon; every case that breaks out of the switch ends with the filter set after it. An
    // unexpected mode returns early with the plain icon in the inactive color.
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        int color = activeColor;
        if (repeat != null)
        {
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // note that this is primary color and not inactiveColor
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Reads REPEAT_MODE, defaulting to OFF; valueOf throws on an unknown stored name. The fallback
    // to the playlist or service applies only when no preferences object is returned.
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    // SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current icon and
    // tints it with the active color.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = activeColor;
        if (shuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the mode on this playlist and reshuffles it when turning shuffle on, then sets the mode
    // on the service's playlist. The service's copy is shuffled only when hasSameOrder reports a
    // different order from this playlist, or when this screen has no playlist. The choice is saved
    // as PLAYLIST_MODE.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null && !servicePlaylist.hasSameOrder(playlist)) || playlist == null))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    // Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; as with the repeat mode, the fallback chain
    // runs only when no preferences object is returned.
    private Playlist.ShuffleMode getSavedPlaylistMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    // A named preferences file for the modes, kept apart from the getPreferences file that
    // savePlaybackState and refreshList use for the scroll and playback state.
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", MODE_PRIVATE);
    }

    private int displayRotation = -1;

    // Hands newPlaylist to the service after carrying over the service's position. If the service
    // playlist does not match activity.playlist, it must be isSameAs newPlaylist, or the method
    // returns without handing anything over. The service's index is kept when its item is the
    // service's current item; otherwise the current item is searched in newPlaylist, first as an
    // item and then by URI. Any valid result becomes newPlaylist's current index, and the
    // service's playback state is copied.
    private void syncPlaylist(Audio242796 activity, Playlist newPlaylist)
    {
        if (activity.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.matches(activity.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    AudioItem serviceItem = null;
                    // Example: the service plays index 4 and item 4 is that track, so 4 is kept;
                    // if item 4 differs because the list changed, the track is looked up, say at
                    // 5, and 5 is used.
                    if (serviceIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(serviceIndex), activity.audioService.getCurrentItem()))
                    {
                        serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1)
                            {
                                String url = serviceItem.uri;
                                serviceIndex = newPlaylist.indexOfUri(url);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new list, leaves newPlaylist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                newPlaylist.playbackState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    // Fills the strings read by onPrepareDialog. With metadata, the title becomes the item title,
    // a blank line and the song title when one exists, and the stream section lists the online or
    // offline status, listeners, peak, maximum and bitrate on separate lines. Without metadata,
    // only the item title is set and the stream section is empty, which hides it. Artist, album
    // and year are always blanked, and the description comes from the item.
    private void fillTrackInfo(Audio242796 activity, AudioItem item, TrackInfo2 info)
    {
        String shoutcast = "";
        // TrackInfo2.empty() is compared by reference, and it marks "no metadata" just like null
        // does.
        if (info != null && info != TrackInfo2.empty())
        {
            String br = System.getProperty("line.separator");

            String trackInfo = "";
            if (info.getSongTitle().length() > 0)
            {
                trackInfo = item.title + br + br + info.getSongTitle();
            }
            else
            {
                trackInfo = item.title;
            }
            trackInfoTitle = trackInfo;

            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Builds the listening_to text. A titled item gives its title plus any of album, artist and
    // year in parentheses, then the URI for remote items. For example, a title "Song" with artist
    // "A" and year "1999" but no album gives "Song (A, 1999)". An untitled item gives its URI or
    // an empty label.
    private String describeItem(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            String text = item.title;
            if (text != null && text.length() > 0)
            {
                String albumLine = item.album;
                String artistLine = item.artist;
                String yearLine = item.year;

                boolean haveAlbum = (albumLine != null && albumLine.length() > 0);
                boolean haveArtist = (artistLine != null && artistLine.length() > 0);
                boolean haveYear = (yearLine != null && yearLine.length() > 0);
                if (haveAlbum || haveArtist || haveYear)
                {
                    text += " (";
                    if (haveAlbum)
                    {
                        text += albumLine;
                        if (haveArtist)
                        {
                            text += ", "; // NON-NLS
                            text += artistLine;
                        }
                        if (haveYear)
                        {
                            text += ", "; // NON-NLS
                            text += yearLine;
                        }
                    }
                    else if (haveArtist)
                    {
                        text += artistLine;
                        if (haveYear)
                        {
                            text += ", "; // NON-NLS
                            text += yearLine;
                        }
                    }
                    else
                    {
                        if (haveYear)
                        {
                            text += yearLine;
                        }
                    }
                    text += ")";
                }
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
                label = text;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }


    // A URL counts as new when it is non-null and differs from lastFailedStream, which is kept
    // across recreation in the instance state.
    private boolean isNewStream(String url)
    {
        return (url != null && !url.equals(lastFailedStream));
    }

    // Background pass that reconciles the cache service's records with the files on disk and with
    // the current playback. The activity field must be set before execution, because
    // doInBackground reads the playlist and both services through it. A true result makes
    // onPostExecute redraw the rows.
    final class CacheSyncTask extends AsyncTask
    {
        Audio242796 activity;

        /**
         * True only when the cache service is bound, the name is non-empty, and a file exists at
         * the service's cache path for it.
         */
        private boolean isCached(String fileName)
        {
            boolean result = false;
            if (activity.audioCacheService != null && fileName != null && fileName.length() > 0)
            {
                String cachePath = activity.audioCacheService.getCachePath(fileName);
                File file = new File(cachePath);
                if (file.exists())
                {
                    result = true;
                }
            }
            return result;
        }

        /**
         * For each playlist item with a cache record, a downloaded flag is cleared when caching is
         * off or the file is gone, and a DOWNLOADED state without the flag becomes flagged when
         * the file exists, or NONE otherwise. With the service bound, it also starts queued
         * auto-downloads, stops stale PLAYING or STREAMING states, and marks the current item
         * PLAYING, STREAMING or PAUSED. Every loop stops early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                }
            }
            else
            {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean matchingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current one, so no row matches it.
                    AudioItem currentItem = (matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int index = 0; index < n && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean currentMatch = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    boolean cachedFile = keepCache && isCached(cacheItem.fileName);
                                    if (!cachedFile)
                                    {
                                        // clear the download flag when the cache file is gone
                                        activity.audioCacheService.setDownloadFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileMissing = !keepCache;
                                    if (!fileMissing)
                                    {
                                        fileMissing = !isCached(cacheItem.fileName);
                                    }
                                    if (fileMissing)
                                    {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setDownloadFlag(url, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // Only the item now playing from this playlist may keep a
                                    // playing or streaming state; any other is set to STOPPED.
                                    if (!matchingPlaylist || !currentMatch)
                                    {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (matchingPlaylist)
                            {
                                if (currentMatch)
                                {
                                    CacheItem.CacheState newState = null;
                                    if (activity.audioService.isPlaying())
                                    {
                                        newState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        activity.audioCacheService.updateStatus(url, newState);
                                        changed = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        newState = CacheItem.CacheState.PAUSED;
                                        activity.audioCacheService.updateStatus(url, newState);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                }
                else
                {
                    int n = activity.playlist.size();
                    for (int index = 0; index < n && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    boolean cachedFile = keepCache && isCached(cacheItem.fileName);
                                    if (!cachedFile)
                                    {
                                        activity.audioCacheService.setDownloadFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileMissing = !keepCache;
                                    if (!fileMissing)
                                    {
                                        fileMissing = !isCached(cacheItem.fileName);
                                    }
                                    if (fileMissing)
                                    {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setDownloadFlag(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            }
            return new Boolean(changed);
        }

        /**
         * Rows are redrawn only when the pass changed a record and the task was not cancelled in
         * the meantime.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (activity.playlistRecycler != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    private CacheSyncTask cacheTask;

    // Managed dialog ids; the context menu's showDialog(3) opens GETTING_TRACK_INFO_DIALOG.
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // The info dialog's content view, inflated in onCreateDialog; onSaveInstanceState reads its
    // scroll view to save the scroll position.
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose info is being fetched; it is saved with the instance state, and
    // onPrepareDialog starts the lookup from it.
    AudioItem gettingTrackInfo;
    MetadataTask infoTask;
    // Compared by isNewStream so that live-stream metadata is not fetched again for this URL; it
    // is saved under the LastBad7Html key. volatile makes writes from any thread visible to
    // readers.
    volatile String lastFailedStream;

    // The lookup has ended: the next one starts afresh.
    static void clearTrackInfoDialog(Audio242796 activity)
    {
        activity.infoTask = null;
        activity.gettingTrackInfo = null;
    }

    // The track info dialog opens at its top.
    static void updateTrackInfoViews(Audio242796 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // Clears the lookup state at once, then on the UI handler removes the progress dialog so it is
    // rebuilt fresh next time, fills the info strings, resets the scroll to the top and shows the
    // info dialog, which onPrepareDialog populates.
    @SuppressWarnings("SuspiciousMethodCalls")
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(Audio242796.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    // The progress dialog's cancel stops a running lookup and removes the dialog, but only while a
    // task is recorded. The info dialog inflates its own view, and both OK and cancel clear
    // showingTrackInfo, so a closed dialog is not restored after recreation.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }

            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create());
            }
            default:
                break;
        }
        return (super.onCreateDialog(id));
    }

    // Runs on each showDialog. For the info dialog, the artist, album, year, stream and
    // description sections are shown only when their strings are non-empty, with heading, divider
    // and text switched together, and a missing title becomes track_has_no_title. For the progress
    // dialog, it starts the lookup that suits the item's type.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        String titleText = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText = trackInfoTitle;
                        }
                        title.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so that it runs after layout; before layout
                                // the content height is not known and scrollTo would have no
                                // effect.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG:
            {
                final AudioItem item = gettingTrackInfo;
                if (item != null)
                {
                    // Live streams use LiveStreamInfoTask unless the URL matches lastFailedStream,
                    // in which case the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose URL equals lastFailedStream is not fetched again. The
                        // dialog is shown at once with no metadata.
                        if (isNewStream(item.uri))
                        {
                            gettingTrackInfo = item;
                            LiveStreamInfoTask task = new LiveStreamInfoTask(new TrackInfoDialogCallback242796(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    gettingTrackInfo = item;
                    // Bundled assets are read through an AssetFileDescriptor for the file at
                    // folder/uri; an IOException clears the lookup state and posts the fallback
                    // runnable instead.
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(new TrackInfoLoadedCallback242796(this, item));
                        infoTask = task;
                        try
                        {
                            String url = item.uri;
                            // With folder "F" and uri "a.mp3" the path is "F/a.mp3"; an empty or
                            // null folder leaves the uri as the whole path.
                            String folder = (playlist != null ? playlist.folder : "Audio242796/playlist_720932_688754_242796");
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        break;
                    }

                    // Any other item is treated as remote and its URI is fetched by
                    // RemoteInfoTask.
                    RemoteInfoTask task = new RemoteInfoTask(new TrackInfoLoadedCallback242796(this, item));
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                }
                else
                {
                    // With no item to look up, as when the dialog is shown again without a stored
                    // item, the error runnable is posted instead.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new TrackInfoErrorRunnable242796(this));
                    }
                }
            }
            break;
            default:
                break;
        }
    }
}
