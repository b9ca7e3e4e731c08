/*
 * Applies one finished download to a cache file on the worker thread. It uses the map already
 * registered for that file, or else reads the file, or starts from an empty map when there is no
 * file. It then updates the entry and rewrites the whole file atomically. The result broadcast
 * copies every extra of the request for SAVED and ERROR alike, so receivers get the file name, KEY
 * and PATH back either way.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one: the entry KEY gets the
 * file PATH and is set downloaded, in the map registered under AUDIO_CACHE_FILENAME or else in the
 * file itself. Started as a foreground service; broadcasts SAVED (with every extra of the
 * request) or ERROR (with KEY).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.canto.de.passaros.sibite.aa.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.canto.de.passaros.sibite.aa.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.canto.de.passaros.sibite.aa.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request with any other action is dropped without sending a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        // An empty path passes this check; setPath then stores its last name segment, which is an
        // empty string.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                // A registered map is one that other code already holds, so the change lands in
                // that shared map in memory as well as in the file.
                AudioCacheMap audioCache = AudioCacheService.findCacheMap(filename);
                // With no registered map, a missing file counts as an empty cache and this entry
                // becomes its first.
                if (audioCache == null) {
                    audioCache = new AudioCacheMap(null);
                    try {
                        FileInputStream in = new AtomicFile(getFileStreamPath(filename)).openRead();
                        try {
                            audioCache.read(in);
                        } finally {
                            in.close();
                        }
                    } catch (FileNotFoundException e) {
                        // A new file
                    }
                }
                // setPath runs first because it deletes a different file the entry held before; a
                // fresh map has no listeners, while a registered map's status listener hears of
                // both following changes.
                audioCache.setPath(key, path);
                audioCache.setDownloaded(key, true);
                audioCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // writeCache replaces the file as a whole through AtomicFile and keeps the
                // previous file if the write throws.
                AudioCacheSaver.writeCache(this, filename, audioCache);
                result = BROADCAST_SAVED;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
