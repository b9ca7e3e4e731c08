/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * volatile status field and in private shared preferences, so other components can poll it through
 * readStatus and the is...Expanding helpers. Load stores its result in a static field shared by
 * every instance, and expand and save read that same field, so it must be set by a successful load
 * or by setLoadedPlaylist first. A cancel intent is handled in onStartCommand on the main thread,
 * which sets flags and loader or expander state that the worker checks after its current step.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio242786_PlaylistManager extends IntentService {
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.";
    /**
     * Preference file and key that hold the name of the last persisted PlaylistStatus; readStatus
     * parses it back with valueOf.
     */
    private static final String SHARED_PREFERENCES_FILE = "com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager";
    private static final String SHARED_PREFERENCE_STATUS = "STATUS";
    /**
     * Same value as Context.MODE_PRIVATE.
     */
    private static final int PRIVATE_MODE = 0;
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only takes effect when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Age limit for a load in milliseconds; when absent, onHandleIntent uses one day (86400000),
     * and zero or less turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process see them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Volatile because the worker thread replaces loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to persistStatus and starts as UNKNOWN; error and not-loaded
     * broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static and shared across service instances, so a playlist set by one instance is what a
     * later instance expands or saves.
     */
    private static Playlist loadedPlaylist;
    /**
     * Once set by a cancel, it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio242786_PlaylistManager() {
        super("Audio242786_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off, so the file loads however old its timestamp
     * is.
     */
    static Intent newLoadIntent(Context context, String filename){
        Intent i = new Intent(ACTION_LOAD, null, context, Audio242786_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed after open. Only a cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist p = null;

        // Kept in a field so a cancel arriving on the main thread can mark this loader while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is read before loading, so the time spent loading does not add to the
                // computed age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeNow - loader.timestamp;
                    // Example: maxAge 86400000 with timestamp 25 h ago gives age 90000000, which is
                    // STALE. A negative age, meaning timestamp lies in the future, also counts as
                    // stale.
                    if(maxAge > 0 && (age < 0 || !(age <= maxAge))){
                        persistStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        p = loader.toPlaylist(this);
                        persistStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
                else if(loader.hasFailed()) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                persistStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e){
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, PRIVATE_MODE);
        if((prefs != null) && prefs.contains(SHARED_PREFERENCE_STATUS)){
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The field is updated first, then commit writes the preference to disk before returning,
     * unlike apply, which writes in the background.
     */
    private void persistStatus(PlaylistStatus status){
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, PRIVATE_MODE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so each caller persists the failure status
     * before calling this.
     */
    private void broadcastError(String fileName, String playlistId){
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null){
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null){
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
     * plus an error broadcast; only success returns early with SAVED.
     */
    private void savePlaylist(Playlist p, String filename){
        if(p != null && filename != null && !"".equals(filename)) {
            persistStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later cancel or onDestroy targets this save loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                persistStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        persistStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static String getActionPrefix(){
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * The static accessors have no synchronization; the worker thread and callers on other threads
     * read and write the same field.
     */
    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p){
        loadedPlaylist = p;
    }

    /**
     * These helpers read the preferences file rather than the field, so any component holding a
     * ContextWrapper can check the service's last persisted status.
     */
    static boolean isExpanding(ContextWrapper context){
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast helper can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked cancelled; a finished loader keeps its
            // state.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancels a running or pending expander regardless of status.
        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a missing or empty
                // filename moves from LOADING to ERROR_LOADING.
                persistStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by newLoadIntent pass 0, which skips the age check; other load
                // intents that omit the extra get the one-day default.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled if the cancel flag is set, the loader reports
                    // cancelled, or an expander was cancelled.
                    if (cancelled
                            || (loader != null && (loader.isCancelled()))
                            || (expander != null && expander.isCancelled()))
                    {
                        // A cancel wins even when loadPlaylist returned a playlist: the playlist
                        // is dropped and the error broadcast carries CANCELLED_LOADING.
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null){
                        if(p != null){
                            // loadedPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getLoadedPlaylist gets the new playlist.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tell the other media user interface elements about the playlist
                            loadedPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returns null without a cancel.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
                else {
                    // A null or empty filename skips loading entirely.
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist currently held in the static field, not on a
                // file.
                persistStatus(PlaylistStatus.EXPANDING);
                Playlist p = Audio242786_PlaylistManager.getLoadedPlaylist();
                if(p != null){
                    String playlistId = p.id;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an invalid id such as the default 0, and
                    // nothing here catches it.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    final String savePlaylistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename also passes the first test, since the empty string does
                    // not equal null; with the flag set, savePlaylist then runs and ends in
                    // ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(savePlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips building entirely.
                    if(cancelled){
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // The builder takes the source id and ownerId, so the expanded
                            // playlist keeps the same id, and the metadata fields are then copied
                            // over one by one.
                            expander = new Playlist.PlaylistBuilder(p.id, p.ownerId);
                            if(expander != null){
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = p.title;
                                expander.url = p.url;
                                expander.author = p.author;
                                expander.flags = p.flags;
                                expander.folder = p.folder;
                                // The four arrays are passed together; they are read from separate
                                // resource ids.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during building wins over a
                    // finished result.
                    if(expander != null && expander.isCancelled()) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null) {
                        // Order on success: persist EXPANDED, update AudioService, replace
                        // loadedPlaylist and broadcast, then save if requested.
                        persistStatus(PlaylistStatus.EXPANDED);
                        // Tell the media service to update its copy of the playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tell the other media user interface elements about the playlist
                            loadedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        if (savePlaylist){
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING
                            // and sends its own broadcast, after the expanded broadcast has gone
                            // out.
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    }
                    else{
                        // Reached when getResources returned null, so nothing was built.
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No loaded playlist exists, so the error broadcast carries neither a filename
                    // nor a playlist id.
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the static field holds; savePlaylist then persists
                // SAVING again and the final status.
                persistStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio242786_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)){
                // Handle in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
        // still busy; the intent still goes to super and is queued, but onHandleIntent does
        // nothing with it.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if(loader != null){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null){
                expander.cancel();
            }
            // Stopping the service brings onDestroy, which again cancels a pending or running
            // loader unless the status is SAVING.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
