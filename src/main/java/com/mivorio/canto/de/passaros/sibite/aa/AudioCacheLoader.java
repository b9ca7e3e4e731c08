/*
 * Handles one cache-load request at a time on the IntentService worker thread. It reads the named
 * file through AtomicFile into a fresh AudioCacheMap, registers that map with AudioCacheService,
 * and reports the outcome as a local broadcast. The request's extras are echoed back so the
 * receiver can match the reply and act on MERGE_AND_DELETE; this service neither merges nor
 * deletes anything itself.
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
 * Loads a cache file from the app's files into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.canto.de.passaros.sibite.aa.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.canto.de.passaros.sibite.aa.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.canto.de.passaros.sibite.aa.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A missing or empty name fails without touching the disk, but the broadcast still goes
        // out, carrying a null or empty FILENAME.
        if (filename == null || filename.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            // The map gets no delete listener, and reading only adds entries, so nothing is
            // deleted here.
            AudioCacheMap audioCache = new AudioCacheMap(null);
            try {
                // AtomicFile.openRead falls back to the backup left by an interrupted write, and
                // throws FileNotFoundException when neither file exists.
                FileInputStream in = new AtomicFile(getFileStreamPath(filename)).openRead();
                try {
                    audioCache.read(in);
                } finally {
                    in.close();
                }
                // The map is registered only after a complete read, so a read that throws leaves
                // nothing registered.
                AudioCacheService.registerCache(filename, audioCache);
                result = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
