/*
 * Shows one playlist in a RecyclerView and, from a row's context menu, looks up and displays that
 * track's info. The playlist is either built at once from resource arrays or requested from the
 * Audio238729_PlaylistManager service, whose LOADED, NOT_LOADED and EXPANDED broadcasts reach
 * PlaylistManagerReceiver only while the screen is started. Choosing the menu item stores
 * pendingTrack and shows DIALOG_LOOKING_UP, and onPrepareDialog then starts a stream, asset or
 * remote lookup kept in infoTask. showTrackInfo fills the trackInfo strings from a TrackInfo2 and
 * shows DIALOG_TRACK_INFO, whose fields onPrepareDialog copies into the views while
 * showingTrackInfo is set.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Section screen for one playlist: lists its tracks and looks up a track's info from the row's
 * context menu. The playlist comes from the screen's arrays, through its playlist manager when it
 * has tracks outside the app.
 */
public class Audio238729 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them, and any other id goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOOKING_UP = 3;

    /**
     * Menu group of the track-info item; onContextItemSelected passes items of any other group to
     * the superclass.
     */
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * onPrepareDialog fills the info dialog only while this is true; the dialog's OK button and
     * its cancel both set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * A live stream whose uri equals this value skips the stream lookup (see differsFromLastBad).
     * volatile makes a write from another thread visible to the read on the UI thread.
     */
    volatile String lastFailedStream;
    /**
     * Inflated in onCreateDialog and reused by every later onPrepareDialog; null until the info
     * dialog is first created.
     */
    private View trackInfoView;

    /**
     * Section texts for the info dialog. A null or empty value hides its section; only the title
     * falls back to a fixed text instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onStop and cleared at the end of onStart, so onStart can tell a restart from the
     * first start.
     */
    private boolean wasStopped;

    /**
     * Null until built in onCreate or taken from the manager, so the menu handlers and
     * refreshPlaylistView's callers check it or set it first.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The lookup in progress, kept so the dialog's cancel and onDestroy can stop it; set back to
     * null when a lookup ends or fails to start.
     */
    MetadataTask infoTask;
    /**
     * Hands the chosen track from onContextItemSelected to onPrepareDialog, which reads it when
     * DIALOG_LOOKING_UP is shown.
     */
    AudioItem pendingTrack;

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so posted
     * Runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Results of the playlist manager's load and expand requests. Registered in onStart and
     * dropped in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED both mean the manager now holds a playlist, so both are answered
            // the same way, by reading its static current playlist.
            if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238729.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)
                    || "com.mivorio.canto.de.passaros.sibite.aa.Audio238729.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist loadedPlaylist = Audio238729_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the list as it was.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    refreshPlaylistView();
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.Audio238729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int rowIndex) {
        // The item takes the row as its id, read back in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem audioItem = playlist.getItem(rowIndex);

            // A row whose item is null gets only the generic header and no menu item, so nothing
            // can be chosen for it.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowIndex = item.getItemId();
        // An id of -1 or another group is not a track-info choice and is left to the superclass.
        if (rowIndex == -1 || item.getGroupId() != GROUP_TRACK_INFO) {
            return super.onContextItemSelected(item);
        }
        // A null playlist or null item starts no lookup, yet the choice still counts as handled
        // and true is returned.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(rowIndex);
            if (audioItem != null) {
                // Set before showDialog, because onPrepareDialog reads it to start the lookup.
                pendingTrack = audioItem;

                showDialog(DIALOG_LOOKING_UP);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Kept for registering and unregistering playlistReceiver in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio238729_activity_title);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // While the playlist manager is already loading or expanding, no second request is sent.
        // Its result arrives through playlistReceiver once onStart registers it.
        if (!Audio238729_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from its saved file, and a stale or missing file
            // leads to expandPlaylist. Otherwise the playlist is built right away from the
            // resource arrays.
            if (Playlist.isExpandable(this, R.array.Audio238729_track_types, R.array.Audio238729_track_files)) {
                // Maximum age of one day: 24 * 3600 * 1000 = 86,400,000 milliseconds, computed in
                // long because of the 24L.
                loadPlaylist(24L * 3600 * 1000);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder is used in expandPlaylist, and onPrepareDialog prefixes asset
                // uris with it.
                builder.folder = "Audio238729/playlist_720932_688754_238729";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio238729_track_files,
                        R.array.Audio238729_track_titles,
                        R.array.Audio238729_track_descriptions,
                        R.array.Audio238729_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // This branch sets the playlist on the spot, so no broadcast is awaited.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered at most once per start; onStop nulls playlistReceiver, so each onStart after
        // a stop registers a new one.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio238729.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio238729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            // The three actions listed here are the ones PlaylistManagerReceiver tests for.
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // A result that arrived while stopped had no receiver, so it is read again or requested again.
        if (wasStopped && playlist == null && !Audio238729_PlaylistManager.isLoadingOrExpanding(this)) {
            // A non-null current playlist is taken as is; only when the manager holds none is a
            // fresh load with the one-day limit requested.
            Playlist loadedPlaylist = Audio238729_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                refreshPlaylistView();
            } else {
                loadPlaylist(24L * 3600 * 1000);
            }
        }
        // Cleared after the check so that only a start following onStop repeats it.
        wasStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering means broadcasts sent while stopped are not delivered here; wasStopped
        // lets the next onStart make up for that.
        wasStopped = true;
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running would otherwise call back into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Dropping pendingTrack means a later prepare of DIALOG_LOOKING_UP starts no lookup for
        // this track.
        pendingTrack = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The fixed key "material" is passed to the shared checker together with this screen.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager to read Audio238729_playlist.json with maxAgeMillis as its maximum
     * age. playlistReceiver handles both PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The explicit component means only Audio238729_PlaylistManager is started by this intent,
        // whatever its action.
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238729.PlaylistManager.action.LOAD",
                null, this, Audio238729_PlaylistManager.class);
        // The same file name is used by expandPlaylist when it asks the manager to save.
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio238729_playlist.json");
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // The result arrives later as a broadcast, so the playlist stays as it was until
        // playlistReceiver handles it.
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager, which saves the result
     * afterwards and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio238729.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio238729_PlaylistManager.class);

        // Same folder and source as the direct build in onCreate, so both ways give a playlist
        // with the same folder for asset paths.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio238729/playlist_720932_688754_238729";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The manager expands the playlist it holds: this empty one with the screen's id and folder.
        Audio238729_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only the ids of the four resource arrays travel in the extras, each under its own key.
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238729_track_files);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238729_track_titles);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238729_track_descriptions);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238729_track_types);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
                "Audio238729_playlist.json");
        // With saving on and the same file name, a later loadPlaylist can find the expanded
        // playlist.
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The answer comes back as PLAYLIST_EXPANDED to playlistReceiver, which reads the
        // manager's current playlist.
        startService(intent);
    }

    /**
     * Attaches the adapter once and later only swaps its playlist.
     */
    private void refreshPlaylistView() {
        // No view, nothing to update; the playlist field still holds the new value.
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this screen as its context-menu listener and the
        // row layout; later calls only hand the existing adapter the new playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, null, this, playlist, R.layout.audio_list_row_audio238729));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    }

    /**
     * Only the stream whose last lookup failed is skipped.
     */
    private boolean differsFromLastBad(String currentUrl) {
        // A null uri gives false, so such a stream goes straight to empty info. Example: with
        // lastFailedStream "x", uri "x" gives false and uri "y" gives true; while lastFailedStream
        // is null any non-null uri gives true.
        return currentUrl != null
                && !currentUrl.equals(lastFailedStream);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later prepare of this dialog
                // leaves its views alone until a new result sets the flag again.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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

            case DIALOG_LOOKING_UP:
                // An indeterminate spinner shown while the lookup runs; its cancel listener below
                // is the way a user stops the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running lookup and removes the dialog, so the next
                        // lookup creates a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_LOOKING_UP);
                        }
                    }
                });
                return progressDialog;

            default:
                // Ids other than the two handled here are left to the superclass.
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it fills the fields from the trackInfo
     * strings. For DIALOG_LOOKING_UP it starts the lookup for pendingTrack, which must be set
     * before showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Both the flag and the inflated view are needed; without either the case falls
                // through to break and the dialog keeps its old texts.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title text, so the title
                        // line is never blank.
                        String text = trackInfoTitle;
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows heading, line and text together, or hides all
                    // three when the value is null or empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // The album, year, shoutcast and description sections follow the same show-all
                    // or hide-all rule as the artist.
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // The shoutcast text is non-empty only when fillTrackInfo got a real stream
                    // result; for tags and plain items it is empty and the section is hidden.
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            case DIALOG_LOOKING_UP:
                // Each lookup below gets this item; the checks go live stream, then asset, then
                // any other item.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose last lookup gave nothing is not queried again, and basic
                        // info shows at once.
                        if (differsFromLastBad(audioItem.uri)) {
                            LiveStreamInfoTask streamTask = new LiveStreamInfoTask(new AudioPlaybackListener(this, audioItem));
                            // infoTask is set before execute so that cancelling the spinner can
                            // stop this task.
                            this.infoTask = streamTask;
                            streamTask.execute(new String[] {audioItem.uri});
                            return;
                        }
                        // The shared empty TrackInfo2 makes fillTrackInfo take its else branch:
                        // item title only and no shoutcast text.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }
                    // Assets live under the playlist folder: folder "songs" with uri "a.wav" opens
                    // "songs/a.wav". openFd throws IOException for a missing asset and for one
                    // stored compressed; the fallback then shows the item's own title and
                    // description.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(new AudioTrackInfoCallback(this, audioItem));
                        // Stored before openFd; when openFd throws, the catch sets infoTask back
                        // to null, so no stale task stays.
                        this.infoTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            // pendingTrack is set in onContextItemSelected only after a null check
                            // on playlist, which this read relies on.
                            String playlistFolder = playlist.folder;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            // The descriptor goes to the task, which closes it when done.
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetPath)
                            });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Both fields are cleared before the post, so the next menu choice
                            // starts from a clean state.
                            infoTask = null;
                            pendingTrack = null;
                            // removeDialog and showDialog are posted rather than called from
                            // inside onPrepareDialog.
                            handler.post(new AudioTrackInfoFallback(this, audioItem));
                            return;
                        }
                    }
                    // An item that is neither a live stream nor an asset has its uri looked up by
                    // RemoteInfoTask.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new AudioTrackInfoCallback(this, audioItem));
                    this.infoTask = remoteInfoTask;
                    // As in the other branches, infoTask is set before execute so cancelling the
                    // spinner reaches this task.
                    remoteInfoTask.execute(new String[] {audioItem.uri});
                    return;
                }
                // Without a pending track there is nothing to look up, so the dialog is removed on
                // a later message, with a toast that no info came.
                handler.post(new AudioTrackInfoErrorToast(this));
                break;
        }
    }

    /**
     * Sets all six trackInfo strings, so nothing from a previous track stays. Example: song title
     * "Song" and item title "Bird" give "Bird", two line separators, then "Song"; an empty song
     * title keeps just "Bird".
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String shoutcastText;
        // Compared by identity with the shared empty instance.
        if (info != null && info != TrackInfo2.empty()) {
            // The platform's line separator is used between every line built here.
            String lineSeparator = System.getProperty("line.separator");
            // The stream's song goes under the item title after a blank line.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : audioItem.title;
            // Lines in order: online or offline, current and unique listeners, peak, maximum,
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // A null or empty info gives the item title alone and an empty shoutcast text, which
            // hides that section.
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream info carries no tags, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, whatever the lookup returned.
        trackInfoDescription = audioItem.description;
    }

    /**
     * The lookup has ended: the next one starts afresh.
     */
    void clearPendingTrackInfo() {
        // Only drops the references; a task still running is not cancelled here.
        infoTask = null;
        pendingTrack = null;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        // Cleared at once on the calling thread, before the posted work runs.
        clearPendingTrackInfo();
        // Dialog work is posted to handler, which was created on the thread that built the
        // activity.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Order matters: the spinner is removed, the texts are filled and the flag is set
                // before showDialog, whose onPrepareDialog reads both texts and flag.
                removeDialog(DIALOG_LOOKING_UP);
                fillTrackInfo(audioItem, info);
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }
}
