package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as ringtone, notification or alarm sound. The screens start it after their
 * WRITE_SETTINGS and storage checks with the track, the playlist folder and a RingtoneManager
 * type. The track (an asset under the playlist folder, or the cached file of a remote track) is
 * copied to the shared Ringtones, Notifications or Alarms folder, registered in MediaStore and made
 * the default sound of that type. The outcome is a local RINGTONE_SET or ERROR broadcast. A live
 * stream has no file to copy and is refused with ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    private static final String PREFIX = "com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        boolean done = false;
        try {
            done = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? RINGTONE_SET : ERROR));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null || item.type.isLiveStream())
            return false;
        final String directory;
        final String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        final InputStream in = openTrack(item, folder);
        if (in == null)
            return false;
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        final File file = new File(dir, name);
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        final String path = file.getAbsolutePath();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(flag, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A copy made earlier under the same path is replaced, since MediaStore keeps one row per file.
        final ContentResolver resolver = getContentResolver();
        final Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri soundUri = resolver.insert(collection, values);
        if (soundUri == null)
            return false;
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * Assets live under the playlist folder, as the screens open them. A remote track is copied
     * from its file in the shared cache "audio_cache.dat" that every screen opens, found as the
     * screens find it; one that is not cached has nothing to copy.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetPath = item.uri;
            if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }
        final AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        if (cache != null) {
            final File cacheFile = new File(cache.getPath(item.uri));
            if (cacheFile.exists()) {
                return new FileInputStream(cacheFile);
            }
        }
        return null;
    }
}
