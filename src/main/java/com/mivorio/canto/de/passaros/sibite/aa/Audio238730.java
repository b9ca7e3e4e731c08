/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and a seek bar, and drives playback through a bound AudioService. The playlist either
 * comes straight from resource arrays or, when Playlist.isExpandable says so, from the
 * Audio238730_PlaylistManager service, which loads, expands and saves it and reports back by local
 * broadcast. onStart binds the audio and cache services and registers three receivers; onStop
 * saves the list, unbinds them and unregisters the receivers. The connection callback, refreshList
 * and PlaylistManagerReceiver reconcile the activity's Playlist with the one the service holds.
 * isPlayingCurrent gates most controls. Context-menu actions set ringtones through a chain of
 * permission requests, manage cached downloads and show a track-info dialog filled by background
 * tasks.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so onClick, onItemClick and onCreateContextMenu
 * below receive those events.
 */
public class Audio238730 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The launching intent may carry a track index under this key. onCreate reads it only on first
     * creation, and it is played once the service and the playlist are both ready.
     */
    private static final String AUTOPLAY_TRACK_INTENT_EXTRA = "AutoPlayTrack";
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int GET_SETTINGS_REQUEST = 50;
    private static boolean sharedFlag = true;
    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text put into the title view. It is kept even when the view is missing, saved under
     * "StatusText", and compared against the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * leaves it set. Every use in this class checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set on connection and set to null on disconnect or in onStop. While it is null the
     * context-menu download and delete actions start AudioCacheService by intent instead of
     * calling it.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, so true means
     * a bind was requested and onStop must unbind.
     */
    private boolean cacheBound;
    private CacheLoader pendingLoad;
    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * -1 means the label id has not been looked up yet; onCreate resolves it once through
     * AppLabels and the share actions use it as the fallback text.
     */
    int appLabelId = -1;
    /**
     * permissionType and permissionTrack hold a sound request while permission dialogs or the
     * settings screen are open. Type 1 is ringtone, 2 notification and 3 alarm; -1 in either field
     * means no request is pending.
     */
    private int permissionType = -1;
    private int permissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Both tints start with this built-in value and are replaced by applyTheme; shuffle and repeat
     * icons use inactiveColor when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from the bind request
     * until onStop. onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches, all on here. The first four gate context-menu entries and
     * optionsShareEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Visibility the next blinker tick will apply to the current-time text; it flips on every
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * A Handler built with no Looper attaches to the thread that creates the activity, the main
     * thread, so runnables posted to it from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the AudioService once bound and reconciles the service's playlist with the one this
     * screen built or loaded.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service object is read from its
            // serviceRef; the steps below still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed at once so the seek bar, times and buttons reflect the
            // service's state on first connection.
            updateControls();

            // A service paused on this screen's playlist restarts the blinking time, matching what
            // a Paused state broadcast would do.
            if (audioService != null
                    && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service holds none, it is handed this one
            // without auto-start. If it holds the same list, the activity adopts the service's
            // instance so both share one current index and shuffle order, and the adapter is
            // pointed at that instance.
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(activePlaylist))
                {
                    playlist = activePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // A track named by the launching intent is played only when the service is
                // stopped, or paused on a different list, so a track already playing from this
                // list is not restarted. The index is cleared either way so it runs only once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators show the modes stored in preferences, which may differ from the
            // service's own modes until they are next set.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it opens the shared cache file first and then
     * merges this screen's own cache file into it; the merge relies on the cache already being
     * open.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCache("Audio238730_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheService makes the context-menu download and delete actions fall back
            // to starting the cache service by intent.
            cacheBound = false;
            pendingLoad = null;
            cacheService = null;
        }
    };
    /**
     * Each tick toggles the current-time text between visible and invisible. It is started while
     * paused, and stopBlink halts it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service for the position and reposts itself after 1000 ms only while the service
     * reports playing, so polling ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                // A position of -1 means the service has none; the time then shows "0:00".
                int pos = audioService.getPosition();

                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Index of a track to start once playback is possible; -1 means none. It is consumed by
     * onServiceConnected or refreshList, whichever first finds both the playlist and the service
     * ready.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first point where both playlist and service are ready plays track 0. onCreate
     * clears it.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once refreshItem is found. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set when the list is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track list is built by the playlist manager service. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcast;

    /**
     * The track-info fields below are saved in onSaveInstanceState and restored in onCreate, so an
     * open info dialog survives recreation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata lookup, if any. It is cancelled in onDestroy and when the progress
     * dialog is cancelled, and cleared when a result is shown.
     */
    MetadataTask infoTask;
    /**
     * The item whose details are being fetched. It is saved under "GettingTrackInfo"; when it is
     * restored, onCreate loads the playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * A live-stream uri equal to this value is not queried again. It is saved under
     * "LastBad7Html"; volatile makes each read see the latest write from any thread.
     */
    volatile String lastFailedStream;
    private int lastRotation = -1;

    /**
     * Before API 23 there is no runtime check for writing system settings, so writing is always
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. textColor is still passed to
     * applyTheme, where -1 means "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // The existing comment covers -1; otherwise the colour is also kept in toolbarColor.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);

            if (view != null)
            {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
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

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the parent class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio238730_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The title view is looked up lazily and cached; onStop and playTrack clear the cache so the
     * next call finds the current view. statusText is updated even when no view is found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Lazily caches the current-time view; the blinker and stopBlink use the same field to toggle
     * and restore its visibility.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable and tints it inactive. SHUFFLE only tints the drawable
     * already shown with activeColor. Any other mode resets to the inactive icon and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
     * repeat icon active. The final SRC_IN filter after the switch sets the tint shown for each of
     * these three.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument. The
     * cancel listener handles back-press or outside taps, which reach neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request is stored in the fields first, because the dialog and permission callbacks
     * arrive later and need it. Example: alarm for row 5 with storage granted calls setSound(5,
     * TYPE_ALARM) at once and clears the fields; without the grant, the permission request carries
     * code 3 and onRequestPermissionsResult finishes the job.
     */
    private void requestSetSound(final int type, final int track)
    {
        permissionType = type;
        permissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale is due, the explanation dialog comes first and the
            // real request is sent only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio238730.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else
        {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets
            // nothing, but the pending fields are still cleared.
            switch (type)
            {
                case 1:
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionType = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Stores the pending request and explains before opening the system screen for this package.
     * The user's choice comes back through onActivityResult with GET_SETTINGS_REQUEST.
     */
    private void requestWriteSettings(int type, int track)
    {
        permissionType = type;
        permissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri takes the settings screen straight to this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                        Audio238730.this.startActivityForResult(intent, GET_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionType = -1;
                        permissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionType = -1;
                permissionTrack = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the settings screen, a granted permission resumes the stored request through
        // requestSetSound, which may still need the storage grant. A refusal drops the request.
        // Other request codes go only to super.
        if (requestCode == GET_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (permissionType != -1 && permissionTrack != -1)
                {
                    requestSetSound(permissionType, permissionTrack);
                }
            } else
            {
                permissionType = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 match the types stored by requestSetSound. An empty grantResults array, as
        // when the request is interrupted, sets nothing. The pending fields are cleared after
        // every result, including codes passed to super.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used in setSound.
     */
    private String getTypeLabel(int type)
    {
        int labelId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false. It hides the ringtone menu entry and blocks ringtone requests.
     */
    private boolean hasTelephony()
    {
        TelephonyManager phone = (TelephonyManager) getSystemService("phone");
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * telephony for ringtones. The work itself runs in SetRingtoneService, which reports back
     * through SetRingtoneReceiver.
     */
    private void setSound(int track, int type)
    {
        String state = Environment.getExternalStorageState();
        // Environment.MEDIA_MOUNTED has the value "mounted"; any other storage state gives the
        // no-external-storage toast.
        if ("mounted".equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // An invalid index leaves item null, which gives the could-not-get-item toast
                // below.
                if (playlist.isValidIndex(track))
                {
                    item = playlist.getItem(track);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead on a device without a phone.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The service is given the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio238730_activity_title);

        // The controls live in a ViewStub that is inflated here, once per creation. If inflation
        // returns null, the stub is hidden so it takes no space.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            // With View.NO_ID the inflated view keeps the id from its own layout.
            // onToolbarSwatchReady finds the controls again through R.id.music_controls.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();

            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayButtons toggles them on every
        // state change; the other buttons only need their listener.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // No null check here: the layout must contain R.id.recycler, and later code calls
        // recyclerView without checking. Rows keep a fixed size, so adapter changes do not
        // re-measure the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending = false;

        // Restores the track-info state, flags and title from before recreation. A non-null
        // pendingItem means an info lookup was interrupted, which marks trackInfoPending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStream = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch track is read only on first creation, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INTENT_EXTRA, -1);
        }

        refreshPending = false;
        boolean expandable;

        // When the manager service is idle, an expandable list is loaded from the saved file. The
        // maximum age is 0 while track info is shown or pending, and otherwise 86400000 ms, one
        // day. A plain list is built at once from the resource arrays and shown.
        if (!Audio238730_PlaylistManager.isLoadingOrExpanding(this))
        {
            expandable = Playlist.isExpandable(this, R.array.Audio238730_track_types, R.array.Audio238730_track_files);
            playlistExpandable = expandable;

            if (expandable)
            {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
            } else
            {
                // The folder, AUTOMATIC source, stored modes and class name as id match the fields
                // expandPlaylist sets, so lists built either way describe the same screen.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio238730/playlist_720932_688754_238730";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio238730_track_files, R.array.Audio238730_track_titles,
                        R.array.Audio238730_track_descriptions, R.array.Audio238730_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else
        {
            // While the manager service is busy, its result arrives later through
            // PlaylistManagerReceiver. The flags are worked out again only on first creation,
            // since on recreation the saved bundle already restored them. A running expansion
            // shows the spinner.
            if (savedInstanceState == null)
            {
                expandable = Playlist.isExpandable(this, R.array.Audio238730_track_types, R.array.Audio238730_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            if (Audio238730_PlaylistManager.isExpanding(this))
            {
                startRefreshSpin();
            }
        }

        // The hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats the same call later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Until a toolbar swatch arrives, -1 makes applyTheme take the text colour from the
        // toolbar theme.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Retries the content ad when the base class signals a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps share as an always-shown action or removes it, and keeps refresh only when
     * needRefreshAction is set. A spinner requested before the menu existed starts once
     * refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startRefreshSpin();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu to finish building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked shuffle and repeat items follow the stored
        // modes even after the indicator buttons change them.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem checkedModeItem = submenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedModeItem != null)
                {
                    checkedModeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // OFF, and any mode the switch does not list, checks the "off" item.
                int menuItemId = R.id.repeat_mode_off;

                switch (currentMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedModeItem = submenu.findItem(menuItemId);

                if (checkedModeItem != null)
                {
                    checkedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids that leave handled false, including both shuffle items, are passed on to
        // super.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                handled = true;
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;

                if (audioService != null)
                {
                    // Stop is sent as an intent to the service's own class instead of a direct
                    // call, so the service handles it through its start-command path.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            case R.id.share:
                handled = true;
                // The text starts from the service's now-playing text unless that is empty or the
                // no_track string, and a remote item's uri is appended after a space. Example:
                // "Dawn" playing from a remote item becomes the listening_to text for "Dawn", then
                // a space and the uri. With no service track, the playlist's current item is
                // described instead.
                String trackText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();

                    if (streamItem != null)
                    {
                        if (streamItem.isRemote())
                        {
                            if (trackText.length() > 0)
                            {
                                trackText = trackText + " ";
                            }

                            trackText = trackText + streamItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackText = describeTrack(playlist.getCurrentItem());
                }

                // With nothing to describe, the message names the app through its label.
                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackText);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is stored first so refreshList can scroll back once the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle items pass a null toast, so no toast appears.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Each repeat item counts as handled only when a playlist exists; otherwise the
                // item goes to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            default:
                break;
        }

        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            Intent intent;

            // Play hands the service this playlist and sends the play action with the current
            // index, or 0 when there is no playlist, and player type 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else
            {
                RecyclerView.Adapter adapter;

                if (id == R.id.prev)
                {
                    // When the service holds this list, the service moves to the previous track.
                    // Otherwise only the local current index moves, and the list is redrawn so its
                    // highlighted row follows.
                    if (isPlayingCurrent())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null)
                    {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next)
                {
                    // Same split as previous: the service advances when it holds this list;
                    // otherwise the local list steps forward with reason MANUAL and is redrawn.
                    if (isPlayingCurrent())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle)
                {
                    // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                    // the new state.
                    Playlist.ShuffleMode currentMode = getShuffleMode();
                    Playlist.ShuffleMode newMode;

                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                    } else
                    {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat)
                {
                    Playlist.RepeatMode currentMode = getRepeatMode();
                    Playlist.RepeatMode newMode;

                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast for each step.
                    switch (currentMode)
                    {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(newMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(newMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads the mode stored under "REPEAT_MODE", defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant, and it never
     * returns null, so the fallback chain runs only when getAppPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode currentMode = null;

        if (prefs != null)
        {
            currentMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                currentMode = audioService.getRepeatMode();
            } else
            {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    /**
     * Applies the mode to the service and the local playlist, which may be separate objects, then
     * updates the icon and stores the mode so getRepeatMode returns it. commit writes
     * synchronously before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Same scheme as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode currentMode = null;

        if (prefs != null)
        {
            currentMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                currentMode = audioService.getShuffleMode();
            } else
            {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    /**
     * The local list is reshuffled first. The service's list is reshuffled too, unless matches
     * reports it is this same list, which would otherwise be shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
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

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;

                if (playlist != null)
                {
                    if (servicePlaylist.matches(playlist))
                    {
                        shuffle = false;
                    }
                }

                if (shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // The mode is stored after both lists are updated, so getShuffleMode matches what the
        // lists now use.
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index. They go in this activity's own preferences, which
     * refreshList reads back to restore the scroll.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int firstFullItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstFullItem == -1)
            {
                firstFullItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstFullItem);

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

    /**
     * The seek bar is enabled and the title, position, total and polling are refreshed only when
     * the service holds this playlist. Otherwise the controls reset to a disabled bar, "0:00", the
     * no_track title and a stopped blink, and the list is redrawn to clear its highlight.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when none is shown yet or the
                    // no_track string is showing, so an error message or other text already in
                    // place survives.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means unknown and shows "0:00".
                    int total = audioService.getDuration();
                    String totString = "0:00";

                    if (total != -1)
                    {
                        totString = TimeFormatter.format(total);
                    }

                    setTotalTime(totString);
                    if (audioService.isPlaying())
                    {
                        // Position polling starts only while the service is playing;
                        // progressUpdater keeps it going.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags act: they seek when the
                // service holds this list and always update the shown time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrent())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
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
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause is shown only when the flag is set and the service holds this list; otherwise play is
     * shown. Exactly one of the two is visible after the call.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (!isPlaying || !isPlayingCurrent())
        {
            isPlaying = false;
        } else
        {
            isPlaying = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending info item is saved only when a lookup is running; onCreate treats its
        // presence as an interrupted lookup.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedStream);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while track info is showing;
        // otherwise no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info lookup and drops the service reference; unbinding has already
        // happened in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is reloaded on return. EXPANDED triggers a new expansion, SAVED
        // loads the file with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio238730_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        // Each pause stores the list position, so refreshList can restore it later.
        super.onPause();

        savePosition();
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first is still pending.
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and player type 0. The connection arrives
            // asynchronously in playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's result at once, before the connection is made.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // The receivers use LocalBroadcastManager, so they get only broadcasts sent inside this
        // process.
        if (audioReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls refresh from whatever service reference is held now; onServiceConnected
        // refreshes them again once the binding completes.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager service is already saving or
        // expanding, which would produce its own save.
        if (playlistExpandable
                && !Audio238730_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens whenever a bind was requested, even if it is still pending or the
        // service disconnected. Both flags are cleared so onStart binds afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }


        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlink();

        if (blinker != null)
        {
            blinker.stop();
        }

        // The cached title and seek-bar views are dropped, so the next lookups find the views
        // again.
        titleView = null;
        seekBar = null;

        // Resets the spinner and clears progressWhenReady.
        stopRefreshSpin();
    }

    /**
     * The Playlist object goes to the manager through its static setLastPlaylist, not the intent;
     * the intent only names the action and the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.action.SAVE",
                null, this, Audio238730_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238730_playlist.json");
        Audio238730_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, which takes the list from getLastPlaylist, or
     * PLAYLIST_NOT_LOADED, which starts an expansion. The maximum age is passed as a long extra.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.action.LOAD",
                null, this, Audio238730_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238730_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list carrying this screen's folder, source, modes and id,
     * then passes the resource ids the tracks are built from and asks for a save afterwards. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio238730_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio238730/playlist_720932_688754_238730";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio238730_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238730_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238730_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238730_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238730_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238730_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as row-click and context-menu
        // listener; later calls swap in the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238730));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row savePosition stored, or to 0 when none was stored.
            int itemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        // Same auto-play rule as onServiceConnected, and it needs both the playlist and the
        // service. A launch track is played only when the service is stopped or paused on another
        // list, and is then cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: stopped, or both paused and on a
                // different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else
            {
                // With no launch track and no pending refresh there is nothing to start, and the
                // method returns here.
                if (!refreshPending)
                {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Sets the local current index, then takes the item from the adapter, so the index must exist
     * there too. With an item and a service, it hands the service this playlist and sends play for
     * that index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;

        if (adapter != null)
        {
            selected = adapter.getItem(index);
        }

        if (selected != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again on the next title update.
            titleView = null;

            // When no binding is active, the same play intent is used to bind again, and
            // onServiceConnected then refreshes the controls; otherwise they refresh now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateControls();
            }
        }
    }

    /**
     * One Toast is reused, so rapid changes replace its text instead of queuing several.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the title, then adds the artist, album and year that are present, joined by ", "
     * inside parentheses. Example: title "Dawn", artist "A" and album "B" give "Dawn (A, B)".
     * Without a title the uri alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem track)
    {
        String text = "";

        if (track != null)
        {
            String title = track.title;

            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (hasYear)
                    {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if (track.isRemote())
                {
                    // The uri follows the title after a space, only for items whose isRemote
                    // is true.
                    text = (title.length() > 0 ? title + " " : title) + track.uri;
                } else
                {
                    text = title;
                }
            } else
            {
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position means no valid row and is ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
    }

    private boolean isPlayingCurrent()
    {
        // True only when a service is connected and holds a playlist that isSameAs matches
        // with ours. Most controls key off this.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Managed dialogs: the track-info dialog, id 2, is created once and refilled by
     * onPrepareDialog each time it is shown. The progress dialog, id 3, is created for each
     * lookup, and cancelling it aborts the task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog discards this progress dialog, so the next
                            // showDialog(3) creates a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2, each field is shown with its heading and divider when non-empty and hidden as a
     * group when empty, and the title falls back to track_has_no_title. For id 3, the lookup for
     * pendingItem starts here, so calling showDialog(3) is what starts it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    String title = trackInfoTitle;

                    if (title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollview != null)
                        {
                            // The scroll is posted so it runs after layout has measured the
                            // description text; an immediate scrollTo would be clamped to the
                            // unmeasured height.
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3)
        {
            // Three sources: live streams are queried by uri through LiveStreamInfoTask, bundled
            // assets through AssetMetadataTask on a file descriptor, and any other item through
            // RemoteInfoTask by uri.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live-stream uri equal to lastFailedStream is not fetched again; the dialog
                    // shows the playlist's own details instead.
                    if (isNewStream(item.uri))
                    {
                        pendingItem = item;
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new AudioPlaybackListenerAlt(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else
                {
                    pendingItem = item;

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(new AudioTrackInfoCallbackAlt(this, item));
                        infoTask = task;

                        try
                        {
                            String assetFile = item.uri;
                            // Asset paths sit under the playlist folder, or under the folder the
                            // builders use when there is no playlist. Example: folder "F" and uri
                            // "a.mp3" open "F/a.mp3"; an empty folder uses the uri as it is.
                            String folder = playlist != null ? playlist.folder
                                    : "Audio238730/playlist_720932_688754_238730";

                            if (folder != null && !"".equals(folder))
                            {
                                assetFile = folder + "/" + assetFile;
                            }

                            // openFd throws IOException when the asset cannot be opened, leading
                            // to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exc)
                        {
                            exc.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                // Fall back to the details the playlist already holds.
                                handler.post(new AudioTrackInfoFallbackAlt(this, item));
                            }
                        }
                    } else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(new AudioTrackInfoCallbackAlt(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null)
            {
                // With no pending item, an error toast is posted instead of starting a task.
                handler.post(new AudioTrackInfoErrorToastAlt(this));
            }
        }
    }

    /**
     * With real info, which excludes the shared empty instance, the title becomes the item title,
     * two line breaks and the current song title, and five status lines are built. Artist, album
     * and year are set empty, so onPrepareDialog hides them. The description always comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcastText;

        if (info != null && info != TrackInfo2.empty())
        {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + nl + nl + info.getSongTitle()
                    : item.title;

            // Any status other than 0 shows online; 0 shows offline.
            int statusTextId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastText = getString(statusTextId) + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The lookup has ended: the next one starts afresh.
     */
    void clearPendingTrackInfo()
    {
        infoTask = null;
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
     * Task callbacks call this, so the dialog work is posted to the main-thread handler. Lookup
     * state is cleared first so a new request can start. The runnable removes the progress dialog,
     * fills the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private boolean isNewStream(String url)
    {
        // A null uri counts as not new, so no lookup starts for it.
        return url != null && !url.equals(lastFailedStream);
    }

    /**
     * The blink stops only when the time view is known. The view is then forced visible, so a tick
     * that hid it does not leave the time hidden.
     */
    private void stopBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With the menu item present, its action view becomes a progress layout. Without it,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpin()
    {
        boolean waitforCallback = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            waitforCallback = false;
        }

        progressWhenReady = waitforCallback;
    }

    /**
     * Restores the plain refresh item and clears any request still waiting for the menu.
     */
    private void stopRefreshSpin()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. If the
     * service's list does not match the old one but is the same as the new one, the service's
     * current item is found in the new list, by identity and then by uri. Example: service on item
     * X at index 4, X at index 6 in the new list, so the new list's index becomes 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // A service playing some unrelated list is left alone; the new list is not
                        // handed over.
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service list's own index is kept only while it still points at the
                    // service's current item; otherwise the item is searched for in the new list.
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(serviceItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, then replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * -1 takes the text colour from the toolbar theme when one is defined, and otherwise keeps
     * activeColor unchanged. inactiveColor is derived from activeColor under the same theme, or
     * equals it when no theme is set. Play, pause, previous, next, title and times use
     * activeColor; shuffle and repeat start inactive until their update methods retint them.
     */
    private void applyTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = swatchColor;
            }
        } else
        {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int controlsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (controlsTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, controlsTheme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null)
        {
            timeText.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null)
        {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null)
        {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationText = (TextView) findViewById(R.id.time_total);

        if (durationText != null)
        {
            durationText.setTextColor(activeColor);
        }
    }

    /**
     * Each entry's item id is the row position and its group id names the action, which
     * onContextItemSelected reads back. Info is offered only for a row with an item; ringtone also
     * needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);

            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Every entry from share down to mark-unlistened is added only inside this
            // contextShareEnabled branch.
            if (contextShareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

            // Only cacheable items get the download, play-after-download, cancel and delete
            // entries.
            if (track != null && track.isCacheable())
            {
                menu.add(MENU_GROUP_PLAY_AFTER_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }

            menu.add(MENU_GROUP_PLAY_INLINE, position, 0, R.string.audio_context_menu_play_inline);
            menu.add(MENU_GROUP_PLAY_BACKGROUND, position, 0, R.string.audio_context_menu_play_background);

            // Pause and stop are offered only on the row the service is currently playing from
            // this list.
            if (isPlayingCurrent() && playlist.isCurrentIndex(position))
            {
                menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }

            menu.add(MENU_GROUP_RESET, position, 0, R.string.audio_context_menu_mark_unlistened);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position; -1 means it is not one of these entries and goes
        // to super.
        int position = item.getItemId();

        if (position != -1)
        {
            int group = item.getGroupId();

            switch (group)
            {
                case MENU_GROUP_INFO:
                    if (playlist != null)
                    {
                        AudioItem listedItem = playlist.getItem(position);
                        if (listedItem != null)
                        {
                            // Storing the item and showing dialog 3 starts the lookup in
                            // onPrepareDialog.
                            pendingItem = listedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // The group id doubles as the sound type for requestSetSound. Without
                        // write-settings access, the settings screen comes first and the request
                        // resumes from onActivityResult.
                        if (canWriteSettings())
                        {
                            requestSetSound(1, position);
                        } else
                        {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(2, position);
                        } else
                        {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(3, position);
                        } else
                        {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (contextShareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);

                            if (track != null)
                            {
                                String shareString = describeTrack(track);

                                if (shareString.length() == 0)
                                {
                                    shareString = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareString);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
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
                case MENU_GROUP_PLAY_AFTER_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);

                        // Only cacheable, non-live items can be downloaded and then played.
                        if (track != null && track.isCacheable() && !track.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator. An
                            // intent equal in action, data and component would
                            // otherwise return the existing PendingIntent and keep the first
                            // request's extras, so a second "play after download" would play the
                            // wrong track.
                            int autoPlayRequest = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String autoPlayTitle = track.title;

                            // The play intent carries the row index, player type 0, the playlist
                            // id, the manager's action prefix and the title, plus a PendingIntent
                            // for the manager's load intent under its own fresh request code.
                            Intent autoPlayIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio238730_PlaylistManager.getActionPrefix());

                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
                            {
                                autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE",
                                        autoPlayTitle);
                            }

                            Intent loadIntent = Audio238730_PlaylistManager.createLoadIntent(this,
                                    "Audio238730_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent callback = PendingIntent.getService(this, autoPlayRequest, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);

                            // If no PendingIntent came back, the toast explains why and the
                            // selection is consumed.
                            if (callback == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly; otherwise the same
                            // download is requested by intent with AUTOPLAY set and the callback
                            // attached.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(track.uri, false, true, callback);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", callback);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isCacheable() && !track.type.isLiveStream())
                        {
                            // Plain download without auto-play: a direct call when the cache
                            // service is bound, else a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling works only through a bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(position);

                        if (track != null)
                        {
                            cacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_INLINE:
                case MENU_GROUP_PLAY_BACKGROUND:
                    // Both play entries start the row through playTrack.
                    playTrack(position);
                    return true;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds; other rows fall to the shared return.
                    if (audioService != null
                            && playlist != null
                            && isPlayingCurrent()
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null
                            && playlist != null
                            && isPlayingCurrent()
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                case MENU_GROUP_RESET:
                    // Marking unlistened rewinds the service when the row is playing now and
                    // resets the cached progress to 0. For other rows only the cache progress is
                    // reset, which needs a bound cache service. The list is redrawn after any
                    // change.
                    if (audioService != null && playlist != null)
                    {
                        boolean refreshed = false;

                        if (isPlayingCurrent() && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.updateProgress(playlist.getUri(position), 0);
                            }

                            refreshed = true;
                        } else if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                            refreshed = true;
                        }

                        if (refreshed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);

                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCacheFile(track.uri);
                                return true;
                            }

                            // Without a bound cache service, the file is deleted by sending a
                            // DELETE intent to AudioCacheService.
                            Intent deleteIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Cases that break without acting still reach here and return true, so the selection
            // is consumed.
            return true;
        } else
        {
            return super.onContextItemSelected(item);
        }
    }

    private SharedPreferences getAppPrefs()
    {
        // The modes live in this named preferences file, separate from the per-activity
        // preferences savePosition uses.
        return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with playback, off
     * the main thread, and returns whether any record changed. onPostExecute redraws the list. It
     * reads the owner's fields directly, so they must stay set while it runs.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio238730 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService == null)
                {
                    int n = owner.playlist.size();

                    // The loop checks isCancelled on each pass, so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem entry = owner.playlist.getItem(i);
                        if (entry != null)
                        {
                            String uri = entry.uri;

                            if (owner.cacheService.hasItem(uri))
                            {
                                CacheItem item = owner.cacheService.getItem(uri);

                                // Without a service: a record marked downloaded whose file is
                                // missing loses the flag. A record in state DOWNLOADED without the
                                // flag gains it if the file exists, or else resets to NONE.
                                // Records in other states are skipped.
                                if (item.downloaded)
                                {
                                    boolean fileExists = false;

                                    // fileExists becomes true only when caching is on, the
                                    // item has a file name, and that file exists.
                                    if (cacheEnabled &&
                                            owner.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0)
                                    {
                                        String path = owner.cacheService.getCachePath(item.fileName);
                                        File cacheFile = new File(path);

                                        if (cacheFile.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists)
                                    {
                                        // A downloaded record whose file exists needs no change
                                        // and skips the changed flag.
                                        continue;
                                    }

                                    owner.cacheService.setDownloadFlag(uri, false);
                                } else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    boolean fileExists = false;

                                    if (cacheEnabled && owner.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0)
                                    {
                                        String path = owner.cacheService.getCachePath(item.fileName);
                                        File cacheFile = new File(path);

                                        if (cacheFile.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists)
                                    {
                                        owner.cacheService.setDownloadFlag(uri, true);
                                    } else
                                    {
                                        owner.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // When the service plays another list, the current track is the empty item, so
                    // no entry matches it and no row is marked current.
                    boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack = playingPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int n = owner.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem entry = owner.playlist.getItem(i);

                        if (entry != null)
                        {
                            String uri = entry.uri;
                            boolean isCurrent = entry.isSameAs(currentTrack);

                            if (owner.cacheService.hasItem(uri))
                            {
                                CacheItem item = owner.cacheService.getItem(uri);

                                if (item.downloaded)
                                {
                                    boolean fileExists = false;

                                    if (cacheEnabled && owner.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0)
                                    {
                                        String path = owner.cacheService.getCachePath(item.fileName);
                                        File cacheFile = new File(path);

                                        if (cacheFile.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        owner.cacheService.setDownloadFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if (cacheEnabled && owner.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0)
                                    {
                                        String path = owner.cacheService.getCachePath(item.fileName);
                                        File cacheFile = new File(path);

                                        if (cacheFile.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists)
                                    {
                                        owner.cacheService.setDownloadFlag(uri, true);
                                    } else
                                    {
                                        owner.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = item.state;

                                // Queued items are re-queued only when auto-download is enabled, and
                                // never for live streams or non-downloadable items.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (entry.isCacheable() && !entry.type.isLiveStream())
                                    {
                                        owner.cacheService.download(entry.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent))
                                {
                                    owner.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, or PAUSED while paused.
                            if (playingPlaylist && isCurrent)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        owner.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the task was not cancelled and something changed.
            Boolean mustRefresh = (Boolean) result;

            if (!isCancelled())
            {
                if (mustRefresh && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace the current one,
     * take the stored shuffle and repeat modes, go to the service through syncServicePlaylist, and
     * refresh the list and icons. A missing saved list starts an expansion; only an
     * ERROR_EXPANDING status acts, stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean shouldPlay = true;

                // shouldPlay is worked out before the list is replaced. It is false with no
                // service or when the service holds a different list; a service with no list
                // counts as a match.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    shouldPlay = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio238730_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now with the stored modes, is saved back through the
                    // manager, and controls and the blink are refreshed.
                    savePlaylist();

                    if (shouldPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldPlay = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    shouldPlay = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio238730_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner started by expandPlaylist stops here whether or not a list came
                // back.
                stopRefreshSpin();
            } else
            {
                if (!"com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                    if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238730.PlaylistManager.broadcast.ERROR".equals(action))
                    {
                        String statusName = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");

                        if (statusName != null)
                        {
                            // valueOf throws IllegalArgumentException for a status name that is
                            // not a PlaylistStatus constant.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                            switch (status)
                            {
                                case ERROR_SAVING:
                                    break;
                                case ERROR_LOADING:
                                    break;
                                case ERROR_EXPANDING:
                                    stopRefreshSpin();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts, but only while the service holds this screen's playlist; all
     * others are ignored at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text;

            if (!isPlayingCurrent())
            {
                return;
            }

            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
                // Enum.valueOf throws NullPointerException when the state extra is missing.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);

                switch (serviceState)
                {
                    // Stopped resets the bar, time, buttons and blink. The title is blanked unless
                    // it already shows the no_track string.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's text and the pause button and resets the
                    // position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing runs a full updateControls, which also restarts position
                        // polling.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the current row's state stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The SEEK_POSITION extra defaults to 0 when missing.
                    int seekPos = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                text = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track string. While stopped, new text is blanked unless
                // the title already shows no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Context-menu group ids name the action, since item ids hold the row position. Groups 1 to 3
     * equal the sound types passed to requestSetSound.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_INLINE = 14;
    private static final int MENU_GROUP_PLAY_BACKGROUND = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
}
