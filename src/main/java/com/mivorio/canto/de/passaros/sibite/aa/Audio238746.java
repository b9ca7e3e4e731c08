/*
 * Presents a fixed set of audio tracks as a list with a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback through a bound AudioService, while a bound
 * AudioCacheService handles downloads and saved progress. The playlist is either built at once
 * from resource arrays or, when those arrays are expandable, loaded and expanded by
 * Audio238746_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves, unbinds and unregisters them, so code that touches audioService or
 * audioCacheService checks for null first. A per-row context menu leads to ringtone, notification
 * and alarm setting through a write-settings then storage permission chain, to sharing, to cache
 * actions and to a track info dialog filled by background metadata lookups. Track info, status
 * text and refresh state survive recreation through the instance state bundle.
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

import com.mivorio.canto.de.passaros.sibite.aa.Playlist.AdvanceReason;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.RepeatMode;
import com.mivorio.canto.de.passaros.sibite.aa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and as the adapter's row click and context
 * menu listener; the adapter reports rows by their index into playlist.
 */
public class Audio238746 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Found in onCreate; refreshList attaches a PlaylistAdapter once and afterwards only swaps the
     * adapter's playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; set only for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before refreshItem exists, so onCreateOptionsMenu can
     * start the spinner once the item is created.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both a playlist and a bound service exist plays track 0, and
     * the flag is cleared at that point.
     */
    private boolean autoPlayPending;
    /**
     * Null until the options menu is built with the refresh item, and null again when
     * needRefreshAction removes that item.
     */
    private MenuItem refreshItem;
    /**
     * Last text put in the title view; compared with the no_track string to tell the placeholder
     * from real text, and saved across recreation.
     */
    private String statusText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * True while the track info dialog is on screen; cleared by its OK button or cancel, and saved
     * so onPrepareDialog refills it after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState read its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured on save and reapplied after
     * layout in onPrepareDialog; showTrackInfo and resetTrackInfoScroll set it back to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed the dialog sections; a null or empty string hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is running or about to run; non-null means a lookup is in progress,
     * and it is saved as a Parcelable so the wait dialog can restart it.
     */
    AudioItem pendingItem;
    /**
     * Live stream URI that isNewStream refuses, so that stream shows empty info instead of a new
     * lookup; kept in saved state.
     */
    volatile String lastFailedStream;
    /**
     * The running lookup task; the wait dialog's cancel and onDestroy cancel it through this
     * reference.
     */
    MetadataTask metadataTask;

    /**
     * Each receiver field is null while unregistered: onStart registers only when null, and onStop
     * unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained first in onCreate because onStart registers all three receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio238746.CacheUpdateTask cacheTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    /**
     * These flags hide context menu entries and the share menu item, and onContextItemSelected
     * checks the first four again before acting.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    /**
     * Alternates on each blink tick between showing and hiding the elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler is bound to the thread that creates the activity, so posted runnables
     * run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it is started while
     * this playlist is paused and stopped by stopBlinking, which leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private static boolean initialFlag = true;
    /**
     * One checker shared by all instances of this screen, used to test whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour given to the control bar when a toolbar swatch arrives.
     */
    private int swatchColor;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A swatch of -1 means none was found and the control bar keeps its colour; the text colour is
     * applied in either case, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if(swatch != -1) {
            swatchColor = swatch;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238746_activity_title);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Both start as white with partial alpha; applyToolbarTheme replaces them, and the indicator
     * updaters read them afterwards.
     */
    private int controlColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * With accent -1 the control colour is the text colour of the toolbar theme, otherwise accent
     * is used as is; the inactive colour is derived from it under the same theme. Play, pause,
     * previous, next and the texts take the control colour, while shuffle and repeat start in the
     * inactive colour until their indicator updaters recolour them.
     */
    private void applyToolbarTheme(int accent) {
        if(accent == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // An unresolved theme attribute gives 0, and controlColor then keeps its earlier
            // value.
            if(themeAttr != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else {
            controlColor = accent;
        }
        // Falls back to the control colour when the theme attribute below cannot be resolved.
        inactiveColor = controlColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeAttr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(controlColor);
        }

        // Controls.
        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Stays -1 until onCreate fills it from AppLabels.getLabelId; it is passed to
     * AppLabels.getLabel for the default share text.
     */
    private int accentColor = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Codes 1 to 3 name the sound action and double as permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set; 50 marks the return from the
     * system write-settings screen.
     */
    private static final int REQUEST_ACTION_SET_RINGTONE = 1;
    private static final int REQUEST_ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ACTION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Action type and row waiting on a permission step; -1 in both means nothing waits. The row is
     * kept here because a permission result carries only the request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of the sound-setting chain. With storage permission already granted it runs the
     * action at once and clears the pending pair; otherwise it asks, showing an explanation dialog
     * first when the platform says one is due, and leaves the pair set for
     * onRequestPermissionsResult.
     */
    private void requestSavePermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the pending type, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio238746.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair so a later
                                        // write-settings result cannot resume this action.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Same request as the dialog path, without the explanation.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // A type outside 1 to 3 does nothing here, but the pair is still cleared below.
            switch(type) {
                case REQUEST_ACTION_SET_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ACTION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ACTION_SET_ALARM_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps the request code back to a sound type and acts on the row kept in pendingTrackIndex.
     * Denial or cancellation does nothing, and the pending pair is cleared for every code,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACTION_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_ACTION_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ACTION_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the return from the write-settings screen. If the permission is now held and an
     * action waits, it continues with the storage step; if not, the waiting action is dropped.
     * Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the first fully visible row (0 when no row is fully visible), the playback state name
     * and the current track index to this activity's private preferences; refreshList reads
     * listIndex back to restore the scroll. commit writes synchronously, so the values are stored
     * before the caller continues. Nothing is written while layoutManager is null.
     */
    private void savePosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when both the timer and the view exist; the view ends visible whichever phase the
     * blink was in.
     */
    void stopBlinking() {
        if(blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound and holds a playlist isSameAs this one; the controls
     * talk to the service only in that case and otherwise act on the local list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Null never counts as new, and neither does the URI last recorded in lastFailedStream.
     */
    private boolean isNewStream(String url) {
        return url != null && !url.equals(lastFailedStream);
    }

    /**
     * Pause shows only when showPause is set and the service plays this playlist; otherwise play
     * shows. The buttons are looked up lazily since they live in the inflated control bar.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean pauseVisible = showPause && isPlayingPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(pauseVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which switches on the button; back or an outside touch
     * goes to cancelListener instead, so both listeners must clear pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Throws IllegalArgumentException for any other type; every call in this class passes one of
     * the three RingtoneManager constants.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Final step of the sound-setting chain. It needs mounted external storage, a playlist and a
     * valid row; live streams are refused, and so are ringtones on devices without telephony.
     * Otherwise it hands item, playlist folder and type to SetRingtoneService, which reports back
     * through RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if(playlist != null) {
                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API level 23 (M) there is no write-settings permission to grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, then appends the URI for
     * remote items. For example title "Dawn", no artist, album "Birds", year "2001" gives "Dawn
     * (Birds, 2001)"; with no artist, album or year the parentheses are left out. An item without
     * a title falls back to its URI alone, a null item to an empty description, and the result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Each entry encodes the action in its group id and the row in its item id, which
     * onContextItemSelected decodes. An invalid row yields an empty menu. Track info needs a
     * non-null item, ringtone needs a phone, and pause and stop appear only for the row that is
     * the service's current track of this playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog for this row.
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1 to 4 are ringtone, notification sound, alarm sound and share, each behind
            // its show flag.
            if(showRingtoneAction && hasPhone()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(showNotificationAction) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmAction) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(showShareAction) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Offline play, inline or background play, pause, stop and mark as unlistened, read
            // back under groups 11 to 19 in onContextItemSelected.
            if(item != null && item.isCacheable()) {
                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play_inline);
            menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play_background);
            if(isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            }
            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_mark_unlistened);
        }
    }

    /**
     * The group id picks the action and the item id is the row. For the three sound actions the
     * write-settings permission is sought before storage permission. Every known group returns
     * true even when a check skips the work, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = menuItem.getItemId();
        // An item id of -1 carries no row, so the item is left to super.
        if(index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;

        switch(menuItem.getGroupId()) {
            case 1:
                if(showRingtoneAction) {
                    // Chain: requestWriteSettingsPermission, the system screen, onActivityResult,
                    // requestSavePermission, onRequestPermissionsResult, then setRingtoneFromItem;
                    // a step already granted skips straight to the next.
                    if(canWriteSettings()) {
                        requestSavePermission(REQUEST_ACTION_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ACTION_SET_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if(showNotificationAction) {
                    if(canWriteSettings()) {
                        requestSavePermission(REQUEST_ACTION_SET_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ACTION_SET_NOTIFICATION_SOUND,
                                index);
                    }
                }
                break;
            case 3:
                if(showAlarmAction) {
                    if(canWriteSettings()) {
                        requestSavePermission(REQUEST_ACTION_SET_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ACTION_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case 4:
                // Sends a plain-text ACTION_SEND with describeItem's text, using the app label
                // instead if that text were empty.
                if(showShareAction) {
                    String infoMessage;
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if(item != null) {
                            infoMessage = describeItem(item);
                            if(infoMessage.length() == 0) {
                                infoMessage = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, infoMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only stores the item and shows the wait dialog; onPrepareDialog for that dialog
            // starts the lookup.
            case 6:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null) {
                        pendingItem = item;
                        showDialog(TRACK_INFO_WAIT_DIALOG);
                    }
                }
                break;
            // Download-then-play for remote, non-live items. A PendingIntent for the PLAY action
            // carries row, player type, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist file; the cache service receives it as the
            // autoplay action. The bound cache service is used directly when present, else
            // AudioCacheService is started with a DOWNLOAD intent.
            case 11:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep these PendingIntents from
                        // matching earlier ones, which would otherwise be returned carrying their
                        // old extras.
                        int code = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                        if(list != null) {
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio238746_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio238746_PlaylistManager.createLoadIntent(this,
                                "Audio238746_playlist.json");
                        playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, code, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if(playPendingIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true,
                                        playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; the started-service form sets AUTOPLAY false.
            case 12:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Inline and background play take the same path as a row tap.
            case 14:
            case 15:
                playTrack(index);
                break;
            // Pause and stop act only on the row that is the current track of the service's
            // playlist; autostart is turned off first so the service does not resume on its own.
            case 16:
                if(audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if(audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets stored progress to 0. For the current track of this playlist the service also
            // seeks to 0; for other rows the cache service must be bound. The list is redrawn only
            // when something was reset.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean handled = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if(handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCacheFile(item.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Negative indexes are ignored; any other row plays at once.
     */
    @Override
    public void onItemClick(int index) {
        if(index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * First step of the sound-setting chain when writing system settings is not yet allowed. OK
     * opens the system screen for this package under REQUEST_WRITE_SETTINGS, whose result arrives
     * in onActivityResult; Cancel or back drops the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Binds AudioService with a START intent unless already bound or waiting; bindRequested blocks
     * a second bind before onServiceConnected arrives. cacheBound takes the bind call's return
     * value. The three receivers are registered only when their fields are null, matching the
     * unregistering in onStop. refreshControls usually finds no service yet and shows the stopped
     * layout until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create the broadcast receiver for playback status broadcasts if AudioService sends them.
        if(audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        // Create the broadcast receiver for ringtone broadcasts if needed.
        if(setRingtoneReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        // Create the broadcast receiver for playlist manager broadcasts.
        if(playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        refreshControls();
    }

    /**
     * Checks the radio items to match the stored modes: any shuffle mode other than SEQUENTIAL
     * checks the on item, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int resId;
                switch(mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int TRACK_INFO_WAIT_DIALOG = 3;

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides empty ones. For
     * the wait dialog, preparing it starts the lookup that matches the pending item: live stream,
     * bundled asset or remote file. Managed dialogs are prepared again when restored after
     * recreation, so a restored pendingItem restarts its lookup here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
                // Filled only while showingTrackInfo is set and the view exists.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.
                                    findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_WAIT_DIALOG:
                if(pendingItem != null) {
                    // Live streams go to LiveStreamInfoTask, whose callback receives this activity
                    // and the item.
                    final AudioItem item = pendingItem;
                    if(item.type.isLiveStream()) {
                        // A live stream whose URI equals lastFailedStream skips the lookup and shows
                        // empty info.
                        if(isNewStream(item.uri)) {
                            pendingItem = item;
                            LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(new Audio238746StreamInfoCallback(this, item));
                            metadataTask = liveStreamInfoTask;
                            liveStreamInfoTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        // Bundled assets are read through a file descriptor opened from the app's
                        // assets; remote items go to RemoteInfoTask with their URI.
                        if(item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(new Audio238746AssetInfoCallback(this, item));
                            metadataTask = task;
                            String fullPath = null;
                            try {
                                fullPath = item.uri;
                                String folder = playlist != null ? playlist.folder
                                        : "Audio238746/playlist_720932_688754_238746";
                                // The folder prefixes the URI only when non-empty: folder "F" and
                                // uri "a.mp3" give "F/a.mp3". With no playlist, the fixed folder
                                // used to build the playlist applies.
                                if(folder != null && !"".equals(folder)) {
                                    fullPath = folder + "/" + fullPath;
                                }
                                task.execute(getAssets().openFd(fullPath));
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Audio238746ShowOwnInfo(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(new Audio238746AssetInfoCallback(this, item));
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if(handler != null) {
                    // With no pending item there is nothing to fetch. The wait dialog is removed
                    // on the next loop pass, not while it is being prepared, with a toast that no
                    // info came.
                    handler.post(new Audio238746InfoErrorToast(this));
                }
                break;
        }
    }

    /**
     * The lookup has ended: a later cancel or save sees none in progress.
     */
    void clearPendingTrackInfo() {
        // Both are cleared together so the wait dialog's cancel listener finds no task.
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears lookup state at once, then on the UI thread removes the wait dialog and fills the
     * info fields. Null info, or the instance returned by TrackInfo2.empty() (compared by
     * reference), gives just the item title and an empty stream section. Otherwise a non-empty
     * song title follows two line breaks, so "Radio" and "Tune" become "Radio", a blank line,
     * "Tune". Artist, album and year are emptied, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                    if(trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + eol + eol + trackInfo.getSongTitle() : item.title;
                        // A non-zero status selects the online text and 0 the offline text;
                        // listeners, peak, maximum and bitrate follow on separate lines.
                        int resId =  trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(resId)
                                + eol + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                                + eol + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * The info dialog's view is inflated once per created dialog and kept in trackInfoView; both
     * closing paths clear showingTrackInfo. The wait dialog is indeterminate and its cancel stops
     * a running lookup; removeDialog then discards it, so the next showDialog builds a new one and
     * onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_DIALOG:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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
            case TRACK_INFO_WAIT_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Stores the pending lookup item, the refused stream URI, whether the info dialog is open and
     * its scroll offset (read from the live view only while open), all info strings, refresh flags
     * and the status text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStream);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Saved values are read back in onCreate, so this override only delegates.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainedInstance = false;
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters the
     * receivers and stops the blink and refresh spinner. Unbinding also happens while a bind is
     * only requested, since bindService had already registered the connection. The cached title
     * view and seek bar are dropped so later refreshes look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // isSaving keeps a second save from starting while the manager is already saving.
        if(playlistExpandable
                && !Audio238746_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            // Both flags reset so the next onStart binds again.
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister the broadcast receivers, if needed.
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A running lookup is cancelled and the service reference dropped before the activity goes.
     */
    @Override
    protected void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The list shown; onServiceConnected may swap in the service's own instance, and
     * PlaylistManagerReceiver replaces it with the manager's result.
     */
    private Playlist playlist;
    private CacheLoader cacheConnectionTask;
    /**
     * View caches filled lazily by the setters and refreshControls; onStop clears titleView and
     * seekBar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;

    /**
     * The share item is forced into the action bar when shown. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reads "PLAYLIST_MODE" from getPrefs, defaulting to SEQUENTIAL. valueOf either returns a
     * constant or throws, so the fallback to the playlist, then the service, then SEQUENTIAL runs
     * only when getPrefs yields null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(name);
        }
        if(shuffleMode == null) {
            shuffleMode = playlist != null
                    ? playlist.shuffleMode
                    : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Same scheme for "REPEAT_MODE", defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        if(repeatMode == null) {
            repeatMode = playlist != null
                    ? playlist.repeatMode
                    : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Named preference file holding shuffle and repeat modes, apart from the activity-private file
     * that holds list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 with no
     * playlist. Previous and next go to the service when it plays this playlist; otherwise they
     * only move the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent = null;
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                if(isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                int resId;
                switch(mode) {
                    case OFF:
                        resId = R.string.repeating_current_song;
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(resId));
                        break;
                    case ONE_TRACK:
                        resId = R.string.repeating_all_songs;
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(resId));
                        break;
                    case ALL_TRACKS:
                        resId = R.string.repeat_is_off;
                        setRepeatMode(RepeatMode.OFF, getString(resId));
                        break;
                }
            }
        }
    }

    /**
     * statusText is set before the view so placeholder checks and saved state see the text even
     * when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * bindRequested marks a bind in flight; audioBound is set on connection and cleared on
     * disconnect or unbind.
     */
    private boolean bindRequested = false;
    private boolean audioBound = false;
    private AudioService audioService;

    /**
     * Takes the service from the binder, refreshes the controls and resumes blinking if this
     * playlist is paused. An auto-play track from the launch intent, or track 0 when pending,
     * plays only if the service is stopped or paused on another playlist, so ongoing playback of
     * this list is not interrupted. The indicators are then redrawn from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            refreshControls();
            if(audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives the local list but is told not
                // to start by itself.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if(playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance lets activity, adapter and service share one
                    // object, so index changes by either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // The launch track is consumed whether or not it played, so a reconnect never
                    // replays it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only audioBound is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * On each connection the cache is opened before the second cache file is merged.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio238746_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // All cache references are dropped, so the download and delete actions fall back to
            // starting the service with intents.
            cacheBound = false;
            cacheConnectionTask = null;
            audioCacheService = null;
        }
    };

    /**
     * Moves the selection even with no service, then plays only when the adapter has an item at
     * that row and the service is bound. Clearing titleView makes refreshControls take the
     * service's now-playing text, since it rewrites the title only when titleView is null or no
     * real text is shown. If the service is not yet bound, the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if(!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshControls();
            }
        }
    }

    /**
     * Publishes an empty playlist descriptor (fixed folder, automatic source, stored modes, class
     * name as id) through setCurrentPlaylist, then asks the manager to expand it from the four
     * resource arrays and save the result. The reply is PLAYLIST_EXPANDED or an ERROR broadcast,
     * and both EXPANDED and ERROR_EXPANDING stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio238746_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio238746/playlist_720932_688754_238746";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio238746_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238746_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238746_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238746_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238746_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238746_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so it is set just before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.action.SAVE", null, this,
                Audio238746_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238746_playlist.json");
        Audio238746_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand instead; maxAge is passed through as the age limit in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.action.LOAD", null, this,
                Audio238746_PlaylistManager.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME", "Audio238746_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Without the menu item yet, it only records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Returning to a stopped screen with an expandable playlist re-expands it if the manager
     * reports EXPANDED, or reloads the saved file with a one-day limit if SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio238746_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Re-reads the seek bar each call. When the service plays this playlist and has a track, the
     * bar spans the duration, the title comes from the service if no real text is shown, and a
     * position or duration of -1 shows "0:00"; seekRunnable is scheduled one second later while
     * playing. Otherwise the bar is disabled and every label reset.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar returns to 0 but stays enabled.
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1
                            ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also reaches this listener,
                        // with fromUser false.
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The rows are redrawn so none still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the mode on the local list and shuffles it, then on the service's list, whose shuffle
     * is skipped when hasSameOrder reports the local order, so a shared list is not shuffled
     * twice. The mode is stored under "PLAYLIST_MODE" and the optional toast shown.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the shown text instead of creating another
     * toast.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current icon in
     * the control colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            int color = controlColor;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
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
     * OFF uses the plain repeat icon in the inactive colour; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the control colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            int color = controlColor;
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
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
     * Pushes the mode to the service and the local list, updates the icon, stores it under
     * "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the adapter once with this activity as context and both listeners, afterwards only
     * swapping its playlist, then scrolls to the row saved by savePosition. With both playlist and
     * service present it resolves auto-play the way onServiceConnected does, so whichever runs
     * first with both consumes it.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio238746));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if(!autoPlayPending) {
                    // Nothing is pending, so the flag stays as it is.
                    return;
                }
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // If the service's list already matches, only the playback state is copied before
                // the hand-over. Otherwise, and only when the service holds the same playlist by
                // isSameAs, its current track is carried over: the service's index is kept if it
                // still points at the service's current item, else that item is looked up in the
                // new list by identity and then by URI. Any other playlist in the service is left
                // untouched.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, which savePosition later
                // records.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback; the
     * activity field must be set before execute, since every step reads through it. For each item
     * with a cache record, a downloaded flag whose file is gone, or with caching disabled, is
     * cleared, and a DOWNLOADED state without the flag gains it if the file exists, else drops to
     * NONE. With a bound service it also starts queued background downloads, marks stale PLAYING
     * or STREAMING records STOPPED and writes the current item's live state.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio238746 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean anythingChanged = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean keepInCache = CacheSettings.isCacheEnabled();
                boolean cacheInBackground = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of its current item.
                    AudioItem serviceItem =
                            (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    anythingChanged = false;
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop
                    // between items.
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        boolean sameItem = item.isSameAs(serviceItem);
                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.downloaded) {
                                // The file counts as present only with caching enabled, a
                                // non-empty file name and a file actually at the cache path.
                                boolean stillExists = keepInCache
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if(!stillExists) {
                                    activity.audioCacheService.setDownloadFlag(uri, false);
                                    anythingChanged = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean stillExists = keepInCache
                                        && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if(stillExists) {
                                    activity.audioCacheService.setDownloadFlag(uri, true);
                                }
                                else {
                                    // Cached file was deleted.
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                anythingChanged = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // Auto-download starts a queued item only if it is remote and not a
                            // live stream.
                            if(cacheInBackground && itemState == CacheItem.CacheState.QUEUED) {
                                if(item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if((itemState == CacheItem.CacheState.PLAYING
                                            || itemState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !sameItem)) {
                                activity.audioCacheService.updateStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                anythingChanged = true;
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service; when stopped, its record is left alone.
                        if(samePlaylist && sameItem) {
                            AudioCacheService service;
                            CacheItem.CacheState state;
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if(activity.audioService.isPaused()) {
                                service = activity.audioCacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            service.updateStatus(uri, state);
                            anythingChanged = true;
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run.
                    int size = activity.playlist.size();
                    anythingChanged = false;
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.downloaded) {
                                boolean stillExists = keepInCache
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if(!stillExists) {
                                    activity.audioCacheService.setDownloadFlag(uri, false);
                                    anythingChanged = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean stillExists = keepInCache
                                        && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if(stillExists) {
                                    activity.audioCacheService.setDownloadFlag(uri, true);
                                } else {
                                    // Cached file was deleted.
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                anythingChanged = true;
                            }
                        }
                    }
                }
            }

            return anythingChanged;
        }

        /**
         * The result is the Boolean from doInBackground; the list is redrawn only if something
         * changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean anythingChanged = (Boolean) result;

            if(!isCancelled() && anythingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, reapply the stored shuffle and
     * repeat modes over those in the file, sync it with the service, rebuild the list and
     * indicators, and hand it to a service that was empty or on the old list. LOADED also saves
     * the list back and refreshes the controls; NOT_LOADED falls back to expanding; EXPANDED and
     * ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was empty
                // or on the previous list.
                boolean samePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio238746_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is written straight back to the same file.
                    savePlaylist();
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt by expansion.
                expandPlaylist();
            }
            else if("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio238746_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.canto.de.passaros.sibite.aa.Audio238746.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes reset or
     * resume the controls and redraw the rows; position changes move the seek bar; now-playing
     * text becomes the title, empty text showing the no_track placeholder; errors replace the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingPlaylist()) {
                return;
            }

            if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing goes through refreshControls so the seek bar range and the
                        // one-second updates restart.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping blanks a real title but leaves the placeholder in place.
                        if(statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0; the bar moves only once refreshControls has found it.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
                if(message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else if(audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }

                setTrackTitle(message);
            }
            else if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Refresh saves the scroll position and re-expands. Share prefers the service's now-playing
     * text plus the URI for remote items, then the description of the list's current item, then
     * the app label. Items not marked handled are passed to super; repeat items count as handled
     * only with a playlist present.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String infoMessage = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder text is never shared as a title.
                    if(title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        infoMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(infoMessage.length() > 0) {
                            infoMessage += " ";
                        }
                        infoMessage += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    infoMessage = describeItem(audioItem);
                }
                if(infoMessage.length() == 0) {
                    infoMessage = getString(R.string.listening_to,
                            AppLabels.getLabel(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, infoMessage);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        // Handled items return true; the rest return whatever super returns.
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Row from the launch intent's "AutoPlayTrack" extra, read only on a fresh start so recreation
     * does not replay it; -1 means none, and it is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the service position once a second and reschedules itself only while playing, so it
     * ends by itself on pause or stop.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * broadcastManager must exist before onStart registers receivers, and the control bar is
     * inflated before its buttons are looked up. Saved state restores track info and refresh
     * flags, then the playlist is obtained: if the manager is already loading, this only notes
     * expandability on a fresh start and shows the spinner while it expands; an expandable
     * playlist is loaded from its file; otherwise it is built from resource arrays and shown at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio238746_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // True while track info is being shown or fetched from the saved state.
        boolean trackInfoPending = false;
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedStream = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup also counts, so the playlist load below gets a limit of 0.
            if(pendingItem != null) {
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
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // A null savedInstanceState means a fresh start.
        if(activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // Starts no second load while the manager is already working.
        if(Audio238746_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio238746_track_types,
                                R.array.Audio238746_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio238746_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio238746_track_types,
                            R.array.Audio238746_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; while track info is
                // showing or pending the limit passed is 0 instead.
                long expandableMillisecs = 24 * 60 * 60 * 1000;
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                        ? expandableMillisecs : 0);
            }
            else {
                Playlist.PlaylistBuilder baseBuilder =
                        new Playlist.PlaylistBuilder(this);
                baseBuilder.folder = "Audio238746/playlist_720932_688754_238746";
                Playlist.PlaylistBuilder builder =
                        baseBuilder.fromResources(this,
                                R.array.Audio238746_track_files,
                                R.array.Audio238746_track_titles,
                                R.array.Audio238746_track_descriptions,
                                R.array.Audio238746_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                // Built synchronously, so refreshList can fill the list at once.
                playlist = builder.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours apply until a toolbar swatch arrives in onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    private int displayRotation = -1;

    /**
     * Loads the content ad again into the same container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
