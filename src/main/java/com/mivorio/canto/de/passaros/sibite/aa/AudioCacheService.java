/*
 * Keeps one in-memory audio cache map as the current cache, tied to a cache file name, and hands
 * loading, saving, per-file updating and downloading to other services that report back through
 * local broadcasts, which four inner receivers handle. A static registry keyed by file name lets
 * those services and this one reach the same map. Public methods and start intents routed through
 * onStartCommand begin the work; the receivers then update the map, the pending-download set and
 * the active-download count, and re-broadcast results under this cache's own actions. A save is
 * needed when the last change time is later than the start time of the last completed save. The
 * foreground notification is dropped when the active-download count falls back to zero.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Created lazily by registerCache and shared by every instance; while it is null, findCacheMap
     * returns null for any key. Entries are removed only by registering a null map or by the
     * merge-and-delete load path.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Name of the load in flight, or "" when there is none; loadFile refuses to start a second
     * load of the same name, and the loader receiver clears it when a non-merge outcome for that
     * name arrives.
     */
    private String loadingFile;
    /**
     * Name of the save in flight, or "" when there is none; startSaver refuses a second save of
     * the same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFile;
    /**
     * Name of a load to run once the save in flight ends; the saver receiver starts it after any
     * save outcome, and loadFile or a completed load of that name clears it.
     */
    private String queuedFile = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stamped on each status change and after each applied or merged load; hasUnsavedChanges
     * compares it with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Takes the start time of the last successful save, not its finish time, so a change that
     * lands while the saver is running still counts as unsaved.
     */
    private long lastSavedTime;
    private long saveStartTime;
    /**
     * Downloads started by startDownload and not yet ended; each end broadcast for a current or
     * pending item subtracts one, the count is clamped at zero, and reaching zero saves if needed
     * and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Assigned in onCreate; every broadcast and receiver registration in this class goes through
     * it, so none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheLoader.StatusListener statusListener;
    /**
     * Source URIs this service is waiting on; null stands for empty, because every removal drops
     * the set once it empties, so readers go through isPending or a null check.
     */
    private Set<String> pendingDownloads;

    /**
     * Created and registered in onCreate, unregistered and nulled in onDestroy; the null checks in
     * onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * A null or empty key is ignored. A null map removes the key, as a ConcurrentHashMap rejects
     * null values; otherwise the map replaces any earlier one under that name.
     */
    public static void registerCache(String key, AudioCacheMap audioCache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (audioCache != null) {
                    cacheRegistry.put(key, audioCache);
                }
                else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or for an unknown key.
     */
    public static AudioCacheMap findCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        else return null;
    }

    /**
     * Starts a save of the current map under currentFile only when it has unsaved changes;
     * startSaver then also drops the request if currentFile is empty or is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(this.currentFile, this.cache);
        }
    }

    /**
     * Stores a flag under notfound_ plus the file name in this service's private preferences;
     * mergeCache reads it and skips any file so flagged. A null or empty name writes nothing, and
     * apply writes in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, so a lookup of that name
     * through findCacheMap finds this map, then records the start time that the saver receiver
     * later copies into lastSavedTime. Requests with an empty name, a null map, or the name
     * already in savingFile are dropped.
     */
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCache);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME", filename);
            this.savingFile = filename;
            this.saveStartTime = System.currentTimeMillis();
            // On Android 8 and later a service started this way must call startForeground soon
            // after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered under filename, a fresh map replaces the current one and an
     * asynchronous load is started. When mergeCache is true, the current map is first folded into
     * that fresh map. If a map is registered, it is reused, and the current map is folded into it
     * only when mergeCache is true.
     */
    private void setCurrentCache(String filename, boolean mergeCache) {
        AudioCacheMap audioCache = findCacheMap(filename);
        if (audioCache == null) {
            AudioCacheMap previous = this.cache;
            // The fresh map gets this service's delete callback, so the deletions it reports are
            // re-broadcast.
            this.cache = new AudioCacheMap(deleteCallback);
            // The merge is skipped when this.cache is null, as it is after onDestroy.
            if (mergeCache && previous != null) this.cache.merge(previous);
            this.cache.statusListener = this.statusCallback;
            // Registered before loadFile, so any lookup of this name while the load runs finds the
            // fresh map.
            registerCache(filename, this.cache);
            // loadFile does nothing if a load of this name is already in flight.
            loadFile(filename);
        } else {
            // Reuse the registered map, merging the current one into it if asked
            audioCache.deleteListener = this.deleteCallback;
            audioCache.statusListener = this.statusCallback;
            // The identity check keeps a map from being merged into itself.
            if (mergeCache && this.cache != null && audioCache != this.cache) {
                audioCache.merge(this.cache);
            }
            this.cache = audioCache;
        }
        // Set in both branches, so from here on saves, downloads and the loader receiver treat
        // this name as the current cache file.
        this.currentFile = filename;
    }

    /**
     * Strictly later: a change stamped in the same millisecond as the save start counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Attached to every map this service makes current; a successful delete becomes a DELETED
     * broadcast with the key and path, a failed one an ERROR broadcast with a localized message
     * naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map; each reported change stamps lastChangeTime, which is what later
     * makes saveIfChanged write the cache, then broadcasts STATUS_CHANGE with the state's enum
     * name and the item key before forwarding to statusListener.
     */
    private CacheLoader.StatusListener statusCallback = new CacheLoader.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Declared after deleteCallback because field initializers run in text order; placed above it,
     * this map would get a null delete listener. onCreate replaces the map only when it is null or
     * the EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(this.deleteCallback);
    /**
     * An empty name means no cache file has been opened yet; openCache then merges the in-memory
     * map into the first file it opens.
     */
    private String currentFile = "";

    /**
     * Built once and reused, so startForeground and every progress update change the same
     * notification; the channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map, whatever file it came from, under the given name.
     */
    private void saveCache(final String filename) {
        startSaver(filename, this.cache);
    }

    /**
     * Starts the loader as a plain service for a non-empty name that is not already loading; a
     * queued load of the same name is cleared, since this call already runs it.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME", filename);
            this.loadingFile = filename;
            startService(intent);
            if (filename.equals(this.queuedFile)) this.queuedFile = "";
        }
    }

    /**
     * CacheLoader callback; forwards progress to the current map and does nothing once onDestroy
     * has nulled it.
     */
    @Override
    public final void updateProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    /**
     * Same guard as updateProgress, for the item's state.
     */
    @Override
    public final void updateStatus(String key, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    /**
     * The set is created on first use; adding a path already in it changes nothing.
     */
    private void addPendingDownload(final String path) {
        if (this.pendingDownloads == null) this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        this.pendingDownloads.add(path);
    }

    /**
     * Handles the saver's outcome broadcasts, only for the name in savingFile. Every outcome
     * clears savingFile and then starts any queued load; only SAVED moves lastSavedTime, so after
     * a cancel or error the changes stay unsaved until the next save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // Example: the save started at 1000, a change was stamped at 1500 and SAVED
                    // arrives at 2000; lastSavedTime becomes 1000, so hasUnsavedChanges sees 1500
                    // > 1000 and saveIfChanged below starts another save.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    // Cleared before saveIfChanged because startSaver refuses the name still held
                    // in savingFile; in the other order the follow-up save of the same file would
                    // be dropped.
                    AudioCacheService.this.savingFile = "";
                    saveIfChanged();
                    // The queued load starts only after a save outcome; the reset after loadFile
                    // also clears a name loadFile refused because that name was already loading.
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // Passed on under this cache's CANCELLED action; lastSavedTime is left as it
                    // was.
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A generic error without message or item; the file name is not passed on.
                    broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcome broadcasts. Loads started by mergeCache carry MERGE_AND_DELETE
     * and take their own path: on LOADED, FILE_NOT_FOUND and ERROR they never touch loadingFile,
     * and their errors are not broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME");
                // A LOADED broadcast without a file name is dropped.
                if (filename == null || filename.length() <= 0) return;
                if (intent.getBooleanExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.MERGE_AND_DELETE", false)) {
                    // When the loaded name is the current file, audioCache is null and neither
                    // block below runs, so a file is never merged into itself.
                    AudioCacheMap audioCache = filename.equals(AudioCacheService.this.currentFile) ? null : findCacheMap(filename);
                    if (audioCache != null) {
                        audioCache.deleteListener = AudioCacheService.this.deleteCallback;
                        audioCache.statusListener = AudioCacheService.this.statusCallback;
                        // Merge the current cache into the loaded one and make it the current cache
                        if (audioCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                            audioCache.merge(AudioCacheService.this.cache);
                        }
                        // The loaded map, now holding both sets of items, becomes the current map.
                        AudioCacheService.this.cache = audioCache;
                        // Registered under the current file name, not the loaded one, so the next
                        // save of currentFile writes the merged content.
                        AudioCacheService.registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                    }
                    // Once merged, the source file is removed from disk, flagged so mergeCache
                    // never loads it again, and dropped from the registry, as its items now live
                    // in the current map.
                    if (audioCache != null) {
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        File tempFile = getFileStreamPath(filename);
                        String filepath = tempFile.getAbsolutePath();
                        if (tempFile.exists()) {
                            // The delete runs in the background and its result is ignored.
                            final FileDeleteTask deleteTask = new FileDeleteTask( new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onComplete(boolean successful) {
                                    // Do nothing
                                }
                            } );
                            deleteTask.execute(filepath);
                        }
                        markNotFound(AudioCacheService.this, filename);
                        if (AudioCacheService.cacheRegistry != null) AudioCacheService.cacheRegistry.remove(filename);
                        // Stamped so the merged items count as unsaved and the next saveIfChanged
                        // writes them.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(AudioCacheService.this.currentFile)) {
                    // Normal load of the current file: its registered map becomes current and
                    // takes in whatever the previous map held, because mergeCache is true.
                    setCurrentCache(filename, true);
                    // A queued load of this name would only repeat the load just applied.
                    if (filename.equals(AudioCacheService.this.queuedFile)) AudioCacheService.this.queuedFile = "";
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    AudioCacheService.this.loadingFile = "";
                } else if (filename.equals(AudioCacheService.this.loadingFile)) {
                    // A load that finished after the current file changed is not applied; only the
                    // in-flight marker is cleared so the name can be loaded again.
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so later mergeCache calls skip it, and nothing
                // is broadcast; for a normal load the error is broadcast only when the name is the
                // load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.MERGE_AND_DELETE", false);
                // Merge load errors are dropped without a broadcast; since the file is not
                // flagged, a later mergeCache call tries it again.
                if (!mergeAndDelete) {
                    String filename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of SET_DOWNLOADED requests, which the downloader receiver sends for
     * downloads that belong to a cache file other than the current one. Each outcome for a pending
     * key ends that download in the count; on SAVED the DOWNLOADED broadcast goes out whether or
     * not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.KEY");
                if (key != null && key.length() > 0) {
                    String newPath = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                    // Fires the autoplay PendingIntent carried by the broadcast, if any; a
                    // CanceledException is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Only a key still pending ends a download here; if the downloader receiver
                    // already removed it while handling DOWNLOADED, the count is left alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, newPath);
                        // Example: two downloads running gives a count of 2; the first end leaves
                        // 1 and the foreground notification stays; the second leaves 0, so the
                        // cache is saved if changed and the notification removed. An extra end is
                        // clamped back to 0.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key no longer pending still gets its DOWNLOADED broadcast, without
                        // touching the count.
                        broadcastDownloaded(key, newPath);
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error outcomes of an update only settle the count for a pending
                    // key; nothing is broadcast for them.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. isCurrent tells whether the download was stamped with
     * the current cache file; otherwise an item is acted on only if the current map already holds
     * it. Pending keys and the active count are settled on DOWNLOADED, CANCELLED and ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUDIO_CACHE_FILENAME");
            // The name rides on the downloader intent from startDownload and cancelDownload; after
            // openCache switches files, downloads begun for the old file are no longer current.
            boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFile));
            if ("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    // Paths that reach this branch are added to pendingDownloads without raising
                    // activeDownloads; the zero clamp absorbs any extra decrement when they end.
                    if (isCurrent || AudioCacheService.this.cache.hasItem(path)) {
                        String destinationPath = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(path, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(path);
                        Intent i = new Intent();
                        i.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", path);
                        i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH", destinationPath);
                        // Re-broadcast under this cache's DOWNLOADING action with source and
                        // destination.
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            // A plain if rather than else-if; the action names differ, so at most one branch runs
            // anyway.
            if ("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(path)) {
                        String destinationPath = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(path, true);
                        AudioCacheService.this.cache.setStatus(path, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Only the current or an expected file decrements the downloads
                        boolean flag = isCurrent || isPending(path);
                        // flag was read above because this removal makes isPending false; a
                        // current-file download counts even when it was never pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(path, destinationPath);
                        if (flag) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is handed to the updater service; this
                    // runs even when the block above also updated the current map, and the
                    // updater's outcome comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // Let the updater mark the item as downloaded in the cache file it belongs to
                        String destinationPath = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (path != null && path.length() > 0 && destinationPath != null && destinationPath.length() > 0) {
                                Intent i = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                // All original extras, autoplay ones included, are copied first,
                                // then the cache name, key and path are set so these three
                                // override any same-named extras.
                                if (intent != null) i.putExtras(intent.getExtras());
                                i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.KEY", path);
                                i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PATH", destinationPath);
                                // Started as a foreground service, which on Android 8 and later
                                // must call startForeground soon after it starts.
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI");
                // Progress only updates the notification, not the map.
                if (path != null && path.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(path))) {
                    long progress = intent.getLongExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TOTAL_BYTES", 0L);
                    // Example: a TO_PATH of /a/b/song.mp3 shows song.mp3; a path without any slash
                    // is shown whole, and a null path shows empty text.
                    String sPath = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH");
                    String sFile = "";
                    if (sPath != null) {
                        int ii = sPath.lastIndexOf('/');
                        if (ii < 0) ii = sPath.lastIndexOf('\\');
                        sFile = (ii >= 0) ? sPath.substring(ii + 1) : sPath;
                    }
                    // Byte counts are narrowed to int for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(sFile)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification instead of adding one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI");
                if (path != null && path.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(path))) {
                    // CANCELLED is set for any handled item, but the count drops only for the
                    // current file or a pending path.
                    AudioCacheService.this.cache.setStatus(path, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI");
                if (path != null && path.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(path))) {
                    AudioCacheService.this.cache.setStatus(path, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast names the item and carries the message;
                    // without one, a generic error goes out.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE", errorMessage);
                        i.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILE", path);
                        broadcastManager.sendBroadcast(i);
                    }
                    else broadcastError();
                    if (isCurrent || isPending(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-broadcasts a cancelled load or save under this cache's CANCELLED action, keyed by file
     * name.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error not tied to one item.
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast naming the item in FILE and carrying a readable message.
     */
    final void broadcastErrorMessage(final String path, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILE", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners an item is on disk: FROM_URI holds the source key, TO_PATH the local file.
     */
    final void broadcastDownloaded(final String fromPath, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been applied to, or merged into, the current map.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TO_PATH here is the path of the file that was removed.
     */
    final void broadcastDeleted(final String fromPath, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the current cache file; the name must not be null. The same name does nothing; with
     * no file open yet, the in-memory map is merged into the new file's map; otherwise the old map
     * is registered and saved under the old name first, and the new file is opened without a merge
     * so the old file's items stay out of it.
     */
    public final void openCache(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFile)) {
                    // This is already the current cache so do nothing
                    return;
                }
                else if (this.currentFile == null || this.currentFile.length() <= 0) {
                    // No cache file yet, so merge the in-memory cache into the new one
                    setCurrentCache(filename, true);
                    return;
                }
                else {
                    // Register and save the current cache before switching files
                    registerCache(this.currentFile, this.cache);
                    // saveCache saves this.cache, which is still the old map here, so this call
                    // has to come before setCurrentCache replaces it.
                    saveCache(this.currentFile);
                }
            }
            // Also reached when this.cache is null, as after onDestroy.
            setCurrentCache(filename, false);
        }
    }

    /**
     * Folds another cache file into the current one; the name must not be null. A file flagged by
     * markNotFound, or the current file, is skipped; otherwise the loader runs with
     * MERGE_AND_DELETE and AudioCacheLoaderReceiver merges it, deletes the source file and flags
     * it.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notfound =  preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(this.currentFile)) {
                // This is not the current cache so load it and merge it into the current cache
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.MERGE_AND_DELETE", true);
                // loadingFile is not set, so a merge load neither blocks loadFile nor is blocked
                // by it.
                startService(intent);
            }
        }
    }

    /**
     * False for a null path or while nothing is pending.
     */
    final boolean isPending(final String path) {
        return (pendingDownloads != null && path != null && pendingDownloads.contains(path));
    }

    /**
     * A download with no overwrite and no autoplay.
     */
    public final boolean download(final String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Returns true when the source is already pending, already cached with its file on disk, or a
     * download was started; false for a null or empty source, a null map, or when
     * CacheSettings.isCacheAvailable returns false. A cached item whose file is gone is downloaded
     * again.
     */
    public final boolean startDownload(final String from, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(from)) return (true);     // Already queued or downloading
        if (this.cache != null && from != null && from.length() > 0) {
            if (!overwrite && this.cache.isCached(from)) {
                String filePath = this.cache.getPath(from);
                File file = new File(filePath);
                if (file.exists()) {
                    // A cache hit sets READY and broadcasts ALREADY_IN_CACHE with the local path,
                    // without touching the count or the foreground state.
                    this.cache.setStatus(from, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", from);
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return (true);
                }
            }
            // Nothing is queued unless CacheSettings.isCacheAvailable returns true.
            boolean offline = CacheSettings.isCacheAvailable();
            if (offline) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted and in the foreground only when the download is started, so the
                // early returns above leave the count and the notification alone.
                activeDownloads++;
                // Called for each started download with the same id, so one notification stays up
                // until the count returns to zero.
                startForeground(R.id.audio_download_notification, notification);
                this.cache.setStatus(from, CacheItem.CacheState.QUEUED);
                // The mkdirs result is not checked; a directory that already exists is fine.
                File dir = new File(this.cache.getDirectory());
                dir.mkdirs();
                String accept = "audio/*";
                // The new path is stored on the item before the intent is built, and TO_PATH reads
                // it back from the map.
                String toPath = this.cache.createPath(from);
                this.cache.setPath(from, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH", this.cache.getPath(from));
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ACCEPT_HEADER", accept);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", autoplay);
                // Stamps the download with the current cache file so the receivers can later tell
                // whether it still belongs to the current file.
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);

                // Marked pending so a repeat call returns early and the end broadcasts settle the
                // count.
                addPendingDownload(from);
                return (true);
            }
        }
        // Reached with no state changed for an invalid source, a null map, or an unavailable
        // cache.
        return (false);
    }

    /**
     * Sends a cancel only for an item QUEUED or DOWNLOADING in the current map; a CANCELLED
     * broadcast from the downloader is handled by FileDownloaderReceiver, which settles state and
     * count.
     */
    public final void cancelDownload(final String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = this.cache.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Removes the downloaded file of a cached item. Returns true whenever the item is cached and
     * isCacheAvailable is true, even if the path is empty or the delete later fails; the outcome
     * arrives through DELETED or ERROR broadcasts.
     */
    public final boolean deleteCacheFile(final String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            boolean offline = CacheSettings.isCacheAvailable();
            if (offline && this.cache.isCached(key)) {
                final String path = this.cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The delete runs in the background; on success the item goes back to not
                        // downloaded and READY, on failure an ERROR with a localized message is
                        // sent.
                        FileDeleteTask deleteTask = new FileDeleteTask( new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onComplete(boolean successful) {
                                if (successful) {
                                    // cache may have been nulled by onDestroy before the delete
                                    // finishes.
                                    if (cache != null) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        } );
                        deleteTask.execute(path);
                    }
                    else {
                        // Treat as deleted
                        this.cache.setDownloaded(key, false);
                        // A file already missing is treated as deleted at once, with no broadcast.
                        this.cache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return (true);
            }
        }
        return (false);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(final String key) {
        if (this.cache != null) {
            return (this.cache.getItem(key));
        }
        else return (CacheItem.empty());
    }

    public final boolean hasItem(final String key) {
        if (this.cache != null) {
            return (this.cache.hasItem(key));
        }
        else return (false);
    }

    public final boolean isCached(final String key) {
        if (this.cache != null) {
            return (this.cache.isCached(key));
        }
        else return (false);
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    public final String getCachePath(final String key) {
        if (this.cache != null) {
            return (this.cache.getPath(key));
        }
        else return ("");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager first, since every registration below uses it, then the
     * notification channel, the map's status listener and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8, and the foreground notification needs this
        // one there: low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.deleteCallback);
        }
        // The field-initialized map has no status listener, so it is attached here.
        this.cache.statusListener = this.statusCallback;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Cleared so no stale name blocks startSaver; loadingFile is reset the same way
                // below.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters every receiver first so no outcome arrives during teardown, saves pending
     * changes while the map is still set, then detaches the listeners and drops the map, after
     * which methods that check cache for null do nothing.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cache is nulled; savingFile was cleared above, so a stale name cannot
        // block this save.
        saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start intent needs a non-null action. START and SET_ITEM do nothing; SAVE_CACHE and
     * LOAD_CACHE fall back to the current file when no name is given; DOWNLOAD and DELETE go to
     * startDownload and deleteCacheFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.START")) {

        }
        else if (action.equals("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (this.currentFile != null && this.currentFile.length() > 0)) {
                filename = AudioCacheService.this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when hasUnsavedChanges is false.
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (this.currentFile != null && this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD")) {
            String fromPath = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT");
            startDownload(fromPath, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE")) {
            String fromPath = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI");
            deleteCacheFile(fromPath);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * CacheLoader callback; sets the downloaded flag in the current map and does nothing once the
     * map is gone.
     */
    @Override
    public final void setDownloadFlag(final String from, boolean download) {
        if (this.cache != null) {
            this.cache.setDownloaded(from, download);
        }
    }

}
