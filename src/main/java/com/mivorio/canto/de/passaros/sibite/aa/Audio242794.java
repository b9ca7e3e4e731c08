/*
 * Lists one playlist described by resource arrays, plays it through a bound AudioService, caches
 * tracks through a bound AudioCacheService, and offers per-track actions such as setting a device
 * sound, sharing, downloading and showing track details. onCreate either builds the list directly
 * from the arrays or asks Audio242794_PlaylistManager to load or expand it. That answer returns as
 * a local broadcast, and PlaylistManagerReceiver swaps it into the playlist field and moves the
 * service's playing position across. onStart binds both services and registers the three
 * receivers; onStop saves the list, unbinds and unregisters, so these links exist only between
 * those two callbacks. The fields playlist and audioService, and the pending* fields, are shared
 * by the click, menu, dialog and permission handlers, which hand work to each other through
 * asynchronous callbacks.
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

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces split input three ways: onClick serves the music control buttons,
 * onItemClick serves a tap on a list row, and onCreateContextMenu builds the long-press menu for a
 * row, whose choice returns through onContextItemSelected.
 */
public class Audio242794 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys for onSaveInstanceState and onCreate; a value written under one key is only
     * found again if both methods use the same constant, so rename them together.
     */
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String IS_PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once through
     * AppLabels.getLabelId, and the share paths use it for the fallback text when no track text is
     * available.
     */
    int appLabelId = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private String statusText;
    /**
     * Together with pendingTrackIndex, this carries a sound request across the asynchronous
     * permission steps: the code is 1 for ringtone, 2 for notification or 3 for alarm, and the
     * index is the list row. -1 in either field means nothing is pending, and each path that ends
     * the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean pendingAutoPlay;
    /**
     * Captured in onCreateOptionsMenu and null until then, or when the refresh entry was removed;
     * updateRefreshAction uses null to decide whether it must defer the progress spinner.
     */
    private MenuItem refreshItem;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * The track whose details are being fetched; group 6 of the context menu sets it before
     * showDialog(3), and onPrepareDialog reads it to start the lookup. It is saved in the bundle
     * so a recreated activity knows a lookup was running.
     */
    private AudioItem pendingItem;
    /**
     * isNewStream compares a live stream's uri with this value to decide whether to start a fresh
     * lookup; volatile guarantees that a write on one thread is seen by reads on another, such as
     * the UI thread.
     */
    volatile String lastFailedStream;
    /**
     * True when the resource arrays describe a list that must go through the playlist manager; it
     * gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private CacheLoader cacheHolder;
    /**
     * The metadata task now running, if any; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo drops the reference once a result arrives.
     */
    private MetadataTask pendingTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A Handler built with no Looper attaches to the constructing thread's looper, which for an
     * activity is the main thread, so runnables posted here run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is only true
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingConfig;

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so only newer
     * devices need the runtime check through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First gate for setting a device sound on API 23 and later. It stores the type and row, then
     * asks for confirmation. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult matches that code and resumes with
     * saveTrackWithPermission. Cancel, the negative button or backing out clears the pending pair,
     * so a later result finds nothing to resume.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                                // The request code 50 must match the case in onActivityResult, or
                                // the return from the settings screen is ignored.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second gate: external-storage write permission, then the actual sound change. If the
     * permission is already granted, it maps the type straight to a RingtoneManager type and
     * clears the pending pair; type 2 with row 4, for example, calls setTrackAsSound(4,
     * TYPE_NOTIFICATION). Otherwise it returns with the pair still set, and
     * onRequestPermissionsResult finishes the work, because the request code passed to the system
     * is the sound type itself.
     */
    private void saveTrackWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        // Check permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Check if we should show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system says a rationale should be shown, so the request is made only after
                // the user agrees in this dialog; declining clears the pending pair here.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than type as the request
                                        // code; both hold the same value, set at the start of this
                                        // method, unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio242794.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                // Both early returns leave pendingRequestCode and pendingTrackIndex set on
                // purpose, because the dialog and onRequestPermissionsResult still need them.
                return;
            }
            // Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Types other than 1, 2 and 3 do nothing, and the pending pair is still cleared below.
        switch (type) {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the which argument.
     * Dismissing with back or an outside touch fires neither button, so the separate cancel
     * listener is what clears state in that case.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager service to load the list from its JSON file, passing
     * ageLimitMilliseconds as the maximum age it should accept. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver handles the second
     * by expanding the list from resources.
     */
    private void loadPlaylist(long ageLimitMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.action.LOAD",
                null,
                this,
                Audio242794_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio242794_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageLimitMilliseconds);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. playing is forced to false unless the service
     * holds this activity's playlist, so playback of another list still shows the play button
     * here. Both buttons are looked up lazily, because this can run before onCreate has cached
     * them.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With no title,
     * the uri is used alone. Otherwise non-empty artist, album and year follow in brackets, joined
     * by ", ": title "Song", artist "A" and year "2000" give "Song (A, 2000)", and album "B" with
     * year "1999" gives "Song (B, 1999)". A remote item then gets a space and its uri appended. A
     * null item formats an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent is
     * started, so it is in place when the request goes out; the manager answers with
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.action.SAVE",
                null,
                this,
                Audio242794_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio242794_playlist.json");
        Audio242794_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A null url never counts as new, so a live stream without a uri goes straight to the info
     * dialog with empty stream details.
     */
    private boolean isNewStream(String url) {
        return (url != null && !url.equals(lastFailedStream));
    }

    /**
     * The lookup has ended: the next one starts afresh.
     */
    void clearPendingTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Result sink for the metadata lookups. It clears the pending task and item at once, then
     * posts the dialog work to the main looper, so it may be called from any thread. The posted
     * part removes progress dialog 3, fills the trackInfo* fields and opens dialog 2, which
     * onPrepareDialog then fills. A null result or TrackInfo2.empty() yields only the item's title
     * and description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lf = System.getProperty("line.separator");
                        // With a song title the heading becomes two lines apart: item "Radio X"
                        // and song "Tune" give "Radio X", an empty line, then "Tune".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                item.title + lf + lf + trackInfo.getSongTitle() :
                                item.title;
                        // Status is online for any non-zero status and offline for 0, followed by
                        // four more lines for current and unique listeners, peak, maximum and
                        // bitrate, each separated by the platform line separator.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lf +
                                getString(
                                        R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) +
                                lf +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                lf +
                                getString(
                                        R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                lf +
                                getString(
                                        R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three rows; only title, stream details and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result starts the dialog at its top, not at a scroll offset saved
                    // for an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryTint and keeps the current drawable; SEQUENTIAL, and
     * any other value, also resets the drawable and uses the dimmer secondaryTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleBtn.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, then persists it.
     * The local list is reshuffled at once. The service's list is reshuffled only when the local
     * list is missing or its new order differs from the service's, since && binds tighter than ||.
     * The mode is stored as PLAYLIST_MODE, which getShuffleMode reads back, so the preference is
     * what later code treats as the current mode. commit writes synchronously. The toast appears
     * only for non-empty text; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null && !servicePlaylist.hasSameOrder(playlist) ||
                            (playlist == null))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * ALL_TRACKS and OFF share the same drawable and differ only in tint; ONE_TRACK has its own
     * drawable. The second setColorFilter call on ALL_TRACKS is the one that remains in effect.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the local list, the icon and the REPEAT_MODE preference, in
     * that order; getRepeatMode reads the preference, so it is the value later code sees. Menu
     * paths pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * One Toast object is created lazily and reused, so repeated taps update the same toast
     * instead of creating a new one each time; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Rebuilds the list from the resource arrays through the playlist manager. It first hands the
     * manager an empty playlist that carries folder, source, modes and id, then passes the ids of
     * the four arrays. It asks for the result to be saved to the same JSON file that loadPlaylist
     * reads. The refresh spinner starts now and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio242794_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.folder = "Audio242794/playlist_720932_688754_242794";
        plb.source = Playlist.PlaylistSource.AUTOMATIC;
        plb.shuffleMode = this.getShuffleMode();
        plb.repeatMode = this.getRepeatMode();
        // The id is the activity's class name, the same value onCreate gives the resource-built
        // list, so lists from either path carry one id.
        plb.id = this.getClass().getName();
        Audio242794_PlaylistManager.setCurrentPlaylist(plb.build());
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio242794_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio242794_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio242794_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio242794_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio242794_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, a file
     * rather than a live stream, and, for ringtones only, a phone radio. Each failure shows a
     * toast naming the sound type. Otherwise SetRingtoneService receives the item, the folder and
     * the RingtoneManager type, and replies through the broadcasts that SetRingtoneReceiver
     * listens for. type must be one of the three RingtoneManager types, because getSoundTypeName
     * throws for any other.
     */
    private void setTrackAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each menu entry stores the action in its group id and the row position in its item id, and
     * onContextItemSelected decodes both. Groups: 6 info; 1, 2, 3 ringtone, notification, alarm; 4
     * share; 11, 12, 13, 19 download-and-play, download, cancel, delete; 14 and 15 play; 16 and 17
     * pause and stop; 18 mark unlistened. An invalid row gets no menu entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs a phone radio as well as the flag, matching the check
                // in setTrackAsSound.
                if (showRingtoneOption && hasTelephony()) {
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
                if (item != null && item.isCacheable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play_inline);
                menu.add(15, position, 0, R.string.audio_context_menu_play_background);
                // Pause and stop are offered only for the row that is the current track of a list
                // the service is playing.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_mark_unlistened);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio242794_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the static checker shared by all instances, asked about the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestSettingsPermission. The permission is checked again, because the user may have left
     * without granting it; if it was granted and a request is pending, the flow continues with the
     * storage permission step. Otherwise the pending pair is cleared. super is called for every
     * code, including 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and starts at the list's current index, or 0 when there
     * is no list. Pause and stop are forwarded only when the service is bound. Previous and next
     * move the service when it plays this list; otherwise they only move the local cursor and
     * redraw the rows. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                            (playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0));
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is only true with a bound service, so audioService is not
                // null inside this branch.
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                } else {
                    if (playlist != null) {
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
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The next repeat mode follows the one read from preferences, for example
                // ONE_TRACK becomes ALL_TRACKS; a value outside the three cases leaves the mode
                // unchanged.
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the group id (action) and item id (row) set in onCreateContextMenu; an item id of -1
     * goes straight to super. A group that matches is reported handled even when its option flag
     * is off or a check fails, so super never sees it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Groups 1 to 3 pass through both permission gates: write settings first, then storage
            // inside saveTrackWithPermission.
            if (1 == groupId) {
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                handled = true;
            } else if (2 == groupId) {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                handled = true;
            } else if (3 == groupId) {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                handled = true;
            } else if (4 == groupId) {
                // Shares plain text built from the row's item, not from the playing track, through
                // a chooser-free ACTION_SEND.
                if (showShareOption) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingString = buildNowPlayingText(selectedItem);
                            if (nowPlayingString.length() == 0) {
                                nowPlayingString = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                handled = true;
            } else if (11 == groupId) {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // PendingIntents that differ only in their extras count as the same one,
                        // and an existing one is returned with its old extras. Each
                        // one therefore gets a fresh request code from IdGenerator.
                        int requestCode = IdGenerator.next();
                        Playlist queuedPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent playerIntent = new Intent(
                                "com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playerIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", position);
                        playerIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                        if (queuedPlaylist != null) {
                            playerIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
                                    queuedPlaylist.id);
                        }
                        playerIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio242794_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playerIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio242794_PlaylistManager.createLoadIntent(
                                this,
                                "Audio242794_playlist.json");
                        playerIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent cachePendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playerIntent,
                                PendingIntent.FLAG_IMMUTABLE);
                        // If no PendingIntent could be made, the user is told and the item is
                        // still reported handled.
                        if (cachePendingIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound service is called directly. Before the bind completes, the
                        // same request goes out as a DOWNLOAD intent via the application context,
                        // so the choice works either way.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(
                                    selectedItem.uri,
                                    false,
                                    true,
                                    cachePendingIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", cachePendingIntent);
                            this.startService(intent);
                        }
                    }
                }
                handled = true;
            } else if (12 == groupId) {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                handled = true;
            } else if (13 == groupId) {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                handled = true;
            } else if (19 == groupId) {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCacheFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                handled = true;
            } else if (14 == groupId || 15 == groupId) {
                this.playTrackAt(position);
                handled = true;
            } else if (16 == groupId) {
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                }
                handled = true;
            } else if (17 == groupId) {
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                }
                handled = true;
            } else if (18 == groupId) {
                if (audioService != null && this.playlist != null) {
                    boolean done = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(
                                    this.playlist.getUri(position),
                                    0);
                        }
                        done = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(
                                this.playlist.getUri(position),
                                0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
            } else if (6 == groupId) {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                handled = true;
            }
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * The order matters: the controls stub is inflated before any button lookup, the recycler and
     * its layout manager exist before refreshTrackList can run, and saved flags are restored
     * before the playlist source is chosen. Listeners are attached only to buttons found in the
     * layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio242794_activity_title);
        ViewStub rhsStub = (ViewStub) findViewById(R.id.music_controls);
        if (rhsStub != null) {
            rhsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id its own layout gives it
            // instead of a new one.
            rhsStub.setInflatedId(-1);
            View inflated = rhsStub.inflate();
            if (inflated == null) {
                rhsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause fields are declared further down with no initializer, so on a new
        // instance they are null here and are looked up now.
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
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        boolean restoringTrackInfo = false;
        // State restored here is written by onSaveInstanceState. A restored pendingItem means a
        // metadata lookup was in progress, and restoringTrackInfo then sets a 0 age limit for the
        // load below.
        if (savedInstanceState != null) {
            // statusText is pushed to the title view at once, so the last status shows before the
            // service reconnects.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastFailedStream = savedInstanceState.getString(LAST_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        // The launching intent's AutoPlayTrack is read only on a fresh start, so recreating the
        // activity, for example after rotation, does not replay it; -1 means no autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable list is loaded from its file, and a fixed list
        // is built from resources at once. When the manager is busy, a fresh start only recomputes
        // the flags, while a recreated activity keeps the restored ones. The spinner is shown if
        // an expansion is running, and the running job's broadcast delivers the list.
        if (!Audio242794_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio242794_track_types,
                            R.array.Audio242794_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Up to 1 day old
                long timeAllowed = 24 * 60 * 60 * 1000;
                // The default age limit is 24*60*60*1000 = 86,400,000 ms; an open or restoring
                // info dialog passes 0 instead.
                if (showingTrackInfo || restoringTrackInfo) {
                    timeAllowed = 0;
                }
                loadPlaylist(timeAllowed);
            } else {
                // A fixed list is built synchronously from the four arrays, with the persisted
                // shuffle and repeat modes, and shown without any broadcast.
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.folder = "Audio242794/playlist_720932_688754_242794";
                Playlist.PlaylistBuilder loaded = plb.fromResources(
                        this,
                        R.array.Audio242794_track_files,
                        R.array.Audio242794_track_titles,
                        R.array.Audio242794_track_descriptions,
                        R.array.Audio242794_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.id = this.getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio242794_track_types,
                        R.array.Audio242794_track_files);
            }
            if (Audio242794_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyColorTheme to take the tint from the toolbar theme rather than from a
        // swatch colour.
        applyColorTheme(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track details load; cancelling it stops
     * the task and removes the dialog, so it is rebuilt next time. Dialog 2 is the details view,
     * kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. OK or cancel
     * clears showingTrackInfo, so the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View dialogView;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup and removal happen only while a task is running; with no task
                        // the dialog just dismisses.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                dialogView = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = dialogView;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(dialogView)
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced onto the toolbar with its icon, or removed when showShareAction is false.
     * The refresh item is kept only for expandable lists, and if progress was requested before the
     * menu existed, it starts now. The menu is then passed to the superclass's three-argument
     * variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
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
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, stops the blinker and drops the service reference, so later
     * callbacks find no service to call.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh first saves the scroll position and state, then rebuilds the list. Share prefers the
     * service's now-playing text whenever it has any track, even from another list, skipping the
     * no_track placeholder and adding the uri for remote items. Otherwise it uses the current item
     * of this list, and finally the app label. The shuffle cases leave handled false, so those ids
     * are also passed to the superclass afterwards; the repeat cases count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                String nowPlayingString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String statusString = audioService.getNowPlayingText();
                    if (statusString != null &&
                            statusString.length() > 0 &&
                            !statusString.equals(getString(R.string.no_track))) {
                        nowPlayingString = getString(R.string.listening_to, statusString);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString += " ";
                        }
                        nowPlayingString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The scroll row and play state are saved on every pause, so a later refreshTrackList can
     * scroll back to them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each of title, artist, album, year, stream details and description has a
     * heading, a divider and a text; all three are shown when the value is non-empty and hidden
     * otherwise. The title alone falls back to track_has_no_title. Every path through case 2
     * returns, so it never falls into case 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView valueView;
        switch (id) {
            case 2:
                // The framework can prepare dialog 2 again when it is restored; it is filled only
                // while the flag is set and the view exists.
                if (!(showingTrackInfo && trackInfoView != null)) {
                    return;
                }
                valueView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (valueView != null) {
                    valueView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                artistTitleView = trackInfoView.findViewById(R.id.album_heading);
                artistLineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                artistTitleView = trackInfoView.findViewById(R.id.year_heading);
                artistLineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                artistTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                artistLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                artistTitleView = trackInfoView.findViewById(R.id.description_heading);
                artistLineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling now would be clamped to the old content height. It reads
                        // trackInfoScrollY when it runs, so it picks up a value restored in
                        // onCreate.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
            case 3:
                // Dialog 3 starts the lookup for pendingItem. With no item, removal and a toast are
                // posted because the dialog is still being prepared when this runs.
                final AudioItem selectedItem = pendingItem;
                // Live streams are looked up by uri only when it differs from lastFailedStream;
                // otherwise the dialog opens at once with empty stream details.
                if (selectedItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio242794InfoErrorToast(this));
                    }
                    return;
                } else if (selectedItem.type.isLiveStream()) {
                    if (isNewStream(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        LiveStreamInfoTask loader = new LiveStreamInfoTask(new Audio242794StreamInfoCallback(this, selectedItem));
                        pendingTask = loader;
                        loader.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    showTrackInfo(selectedItem, TrackInfo2.empty());
                    return;
                } else {
                    pendingItem = selectedItem;
                    // Assets are opened from the playlist folder: uri "a.mp3" in folder "F"
                    // becomes "F/a.mp3". An empty folder leaves the uri unchanged, and the fixed
                    // folder is used when there is no playlist.
                    if (selectedItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(new Audio242794AssetInfoCallback(this, selectedItem));
                        pendingTask = assetTask;
                        try {
                            String pathToUse = selectedItem.uri;
                            String folder = playlist != null ? playlist.folder
                                    : "Audio242794/playlist_720932_688754_242794";
                            if (folder != null && !"".equals(folder)) {
                                pathToUse = folder + "/" + pathToUse;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathToUse)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio242794ShowOwnInfo(this, selectedItem));
                            }
                            return;
                        }
                    }
                    // Any other item is treated as remote and looked up by its uri; this also
                    // covers non-asset files.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio242794AssetInfoCallback(this, selectedItem));
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{selectedItem.uri});
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Runs each time the menu is shown, so the radio checks follow the persisted modes even after
     * they were changed from the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle
        int id;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes equal the sound types from saveTrackWithPermission: 1 ringtone, 2
     * notification, 3 alarm. A grant applies the type to pendingTrackIndex; a denial does nothing.
     * Every result, including codes passed to super, clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react. EXPANDED status runs the expansion again, and SAVED reloads the
     * file with the one-day limit; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio242794_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only during a lookup, so its presence tells onCreate to resume one.
     * The scroll offset is read live from the open dialog's scroll view; when the dialog is closed
     * no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        bundle.putString(LAST_HTML_KEY, lastFailedStream);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        bundle.putBoolean(IS_PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds AudioService with a START intent only when neither bound nor already requested;
     * bindRequested stops a second bind while the first is still connecting. cacheBound takes
     * bindService's return value, so a failed bind is retried on the next start. Each receiver is
     * registered only while its field is null; onStop unregisters it and nulls the field, so
     * registrations stay balanced across restarts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent(
                    "com.mivorio.canto.de.passaros.sibite.aa.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * The list is saved only for expandable lists and only when the manager is not already saving
     * or expanding. The cache sync task is cancelled, both services are unbound and the receivers
     * are removed. titleView and seekBar are cleared so the next start looks them up again, and
     * the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the current playlist
        if (playlistExpandable &&
                !Audio242794_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * primary -1 means the swatch gave no toolbar colour, and the controls background is left
     * unchanged; the secondary value, -1 or not, is passed on to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Contents of the details dialog (id 2), filled by showTrackInfo and saved across recreation;
     * package-private rather than private.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Row to play once the service and list are both ready; -1 means none, and every consumer sets
     * it back to -1.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tint only; applyColorTheme replaces both values in onCreate and again on each
     * toolbar swatch.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    private CacheSyncTask cacheTask;
    /**
     * serviceBound is true once the connection arrives; bindRequested is true from the bind call
     * onward, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * On connect, the service is taken from the binder's serviceRef, and the clock blinks if this
     * list is paused. If the service already holds a non-empty list equal to ours, that instance
     * replaces ours and feeds the adapter, so both share one current index. If it holds no list or
     * an empty one, ours is handed over. A pending autoplay request then runs, and the shuffle and
     * repeat icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The request is dropped even when it did not play, so reconnecting does not
                    // retry it.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * On connect, the shared cache index file is opened and this activity's own cache file is
     * merged into it; on disconnect the references are dropped so other code falls back to
     * intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio242794_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
            audioCacheService = null;
        }
    };
    private int displayRotation = -1;
    /**
     * Each tick flips the clock text between visible and invisible; stopBlinking stops the timer
     * and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: it sets the seek bar and clock, then reposts
     * itself on the seek bar. A -1 position shows "0:00". The loop ends on its own at the first
     * tick where the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String positionText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(positionText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Does nothing until the clock view has been looked up, so the blinker keeps running in that
     * case.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Shows progress on the refresh item, or defers it until the options menu exists
    private void updateRefreshAction() {
        // startProgressWhenReady is also saved in the bundle, so a spinner requested before the
        // menu existed is still shown after recreation.
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Always clears the deferred flag, even without a menu item, so a later onCreateOptionsMenu
     * does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call. It is active only while the service plays this
     * list: max is the duration, the position and total times are shown, and polling starts if
     * playing. The title is refreshed only when unset or showing no_track, so it does not
     * overwrite a status such as an error. Otherwise every control is reset and the rows are
     * redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                    String totText = "0:00";
                    int total = audioService.getDuration();
                    if (total != -1) {
                        totText = TimeFormatter.format(total);
                    }
                    setTotalTimeText(totText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list plays; progress set in
                        // code, such as by the poller, does not cause a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The single test used to decide whether the service's playback belongs to this screen; false
     * when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * statusText keeps the last title text; it is saved in the bundle and compared with no_track
     * elsewhere to decide whether the title may be overwritten.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the list's current index first, then looks the item up through the adapter. Without an
     * adapter item or a bound service nothing is sent. Otherwise the list goes to the service with
     * auto-start off, and a play action is sent with the index. titleView is cleared so the next
     * updateControls fetches the title afresh. If the service is not bound yet, the same intent is
     * used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent i = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index);
                startService(i);
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // Moves the playing position of the service's playlist over to a freshly loaded one
    private void transferPlaybackState(Playlist newPlaylist) {
        // Runs only with both a service and a new list. If the service's list no longer matches
        // the local one, it continues only when that list is the same as the new one. The index is
        // copied unless it is -1 or points at an item other than the one playing; in that case the
        // playing item is searched in the new list, first as an item and then by uri. For example,
        // service index 3 with the playing item at row 5 of the new list gives row 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Copy playing track
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied even when no index was moved, and the service always
                // ends holding the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background check of every track's cache record against the files on disk and the service's
     * play state. owner must be set before execute, because doInBackground uses it without a null
     * check. The loop checks isCancelled on every track, and the result is a Boolean saying
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio242794 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (owner.playlist != null && owner.audioCacheService != null) {

                // Read once per run, so a setting changed mid-run takes effect on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is playing, the status block below is skipped anyway,
                    // because isCurrentPlaylist is false.
                    AudioItem currentItem =
                            isCurrentPlaylist ?
                                    owner.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int numTracks = owner.playlist.size();
                    for (int i=0; !isCancelled() && i<numTracks; ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache = owner.audioCacheService.getItem(uri);
                                // A record marked downloaded loses that mark when caching is off,
                                // the file name is empty or the file is gone. A record in
                                // DOWNLOADED state without the mark gains it if the file exists,
                                // or is reset to NONE otherwise.
                                if (cache.downloaded) {
                                    // Remove downloaded flag if no longer downloaded
                                    boolean isDownloadCurrent =
                                            (cacheEnabled &&
                                                owner.audioCacheService != null &&
                                                cache.fileName != null &&
                                                cache.fileName.length() > 0 &&
                                                new File(owner.audioCacheService.getCachePath(cache.fileName)).exists());
                                    if (!isDownloadCurrent) {
                                        owner.audioCacheService.setDownloadFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloadCurrent =
                                                (cacheEnabled &&
                                                        owner.audioCacheService != null &&
                                                        cache.fileName != null &&
                                                        cache.fileName.length() > 0 &&
                                                        new File(owner.audioCacheService.getCachePath(cache.fileName)).exists());
                                        if (isDownloadCurrent) {
                                            owner.audioCacheService.setDownloadFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                                // Clear old status
                                CacheItem.CacheState state = cache.state;
                                // With auto-download on, QUEUED cacheable files are started. A
                                // PLAYING or STREAMING state left on a track that is not the
                                // current one of this list is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrent)) {
                                    owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // Set new status
                            if (isCurrentPlaylist && isCurrent) {
                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged while
                                // stopped.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the download marks are reconciled; play states
                    // are left as they are.
                    int numTracks = owner.playlist.size();
                    for (int i=0; !isCancelled() && i<numTracks; ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache = owner.audioCacheService.getItem(uri);
                                if (cache.downloaded) {
                                    // Remove downloaded flag if no longer downloaded
                                    boolean isDownloadCurrent =
                                            (cacheEnabled &&
                                            owner.audioCacheService != null &&
                                            cache.fileName != null &&
                                            cache.fileName.length() > 0 &&
                                                    new File(owner.audioCacheService.getCachePath(cache.fileName)).exists());
                                    if (!isDownloadCurrent) {
                                        owner.audioCacheService.setDownloadFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloadCurrent =
                                                (cacheEnabled &&
                                                        owner.audioCacheService != null &&
                                                        cache.fileName != null &&
                                                        cache.fileName.length() > 0 &&
                                                        new File(owner.audioCacheService.getCachePath(cache.fileName)).exists());
                                        if (isDownloadCurrent) {
                                            owner.audioCacheService.setDownloadFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the task was not cancelled and at least one record
            // changed.
            Boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Broadcasts are ignored unless the service plays this list, so playback of another list does
     * not move these controls. The STATE extra must name an AudioService.PlaybackState constant,
     * since Enum.valueOf throws for any other string or null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                // Change appearance of media buttons depending on
                // service state
                String stateName = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
                // Preparing and Playing show the pause button and stop the blink; Stopped resets
                // the seek bar and clock and blanks the title unless it already reads no_track;
                // Paused shows play and starts the blink. Every state then redraws the rows.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is taken as 0.
                    int position = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text arriving while
                // the service is stopped blanks the title unless the title already reads no_track.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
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
     * LOADED and EXPANDED both swap in the manager's current list, keep the persisted shuffle and
     * repeat modes, move the play position across and refresh the rows and icons. isPlayingCurrent
     * is computed before the swap, from the old list, which is why it comes first. NOT_LOADED
     * starts an expansion. An ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Mark if it was playing
                boolean isPlayingCurrent =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio242794_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Transfer state
                    transferPlaybackState(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back through the manager before the service gets it
                    // again.
                    savePlaylistToFile();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Restore blinking status
                    if (audioService != null) {
                        // The blink state is not kept across the swap, so a paused track starts
                        // blinking again here.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrent =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio242794_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Transfer state
                    transferPlaybackState(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even if the manager returned no list.
                hideRefreshAction();
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio242794.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // ERROR_EXPANDING is the only status that changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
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

    /**
     * Creates the adapter on the first call and only swaps the list afterwards. It scrolls back to
     * the row saved by savePlaybackState, then runs a pending autoplay once both a list and a
     * service exist. With neither request pending it returns before touching pendingAutoPlay.
     */
    private void refreshTrackList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio242794));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int index = 0;
        // getPreferences is this activity's own preferences file, separate from getPrefs, which
        // holds the mode settings.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isPlayingCurrent =
                    playlist.isSameAs(audioService.getPlaylist());
            // This reads as isStopped() || (isPaused() && !isPlayingCurrent). Autoplay proceeds
            // while the service is stopped, or when it is paused on another list. The request is
            // dropped either way.
            if (audioService.isStopped() ||
                    audioService.isPaused() && !isPlayingCurrent) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean isPlayingCurrent =
                    playlist.isSameAs(audioService.getPlaylist());
            // The pendingAutoPlay path plays row 0 under the same stopped-or-paused-elsewhere
            // rule, and the flag is cleared below whether or not it played.
            if (audioService.isStopped() ||
                    audioService.isPaused() && !isPlayingCurrent) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        pendingAutoPlay = false;
    }

    /**
     * Named preferences file for REPEAT_MODE and PLAYLIST_MODE, read and written by the mode
     * getters and setters.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.canto.de.passaros.sibite.aa.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF when the key is missing; Enum.valueOf throws if the stored
     * name is not a RepeatMode constant. The list, the service and then OFF are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result =
                prefs != null ?
                        Playlist.RepeatMode.valueOf(prefs.getString(
                                "REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name())) :
                        null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup order as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result =
                prefs != null ?
                        Playlist.ShuffleMode.valueOf(prefs.getString(
                                "PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                        null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, with 0 when none is fully visible (NO_POSITION), plus the
     * list's play state and current index when there is a list. Everything goes under this
     * activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * PHONE_TYPE_NONE means the device has no phone radio; if no TelephonyManager is returned,
     * telephony is assumed present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Only the three RingtoneManager types have names; anything else throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * With -1, the primary tint comes from the toolbar theme's text colour, and stays unchanged
     * when the theme attribute does not resolve; otherwise the given colour is used. The secondary
     * tint is the theme's inactive form of the primary, or the primary itself without a theme.
     * Play, pause, previous, next, title and times take the primary tint; shuffle and repeat take
     * the secondary, and updateShuffleIcon and updateRepeatIcon later retint those two by mode.
     */
    private void applyColorTheme(int secondary) {
        int color = secondary;
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTint =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint =
                    ThemeUtils.getInactiveColor(
                            ThemeUtils.getThemedContext(this, themeId),
                            this.primaryTint);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }
}
