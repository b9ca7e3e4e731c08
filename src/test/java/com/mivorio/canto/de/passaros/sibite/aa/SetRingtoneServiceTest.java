/*
 * Drives SetRingtoneService under Robolectric and checks what it leaves behind: the broadcast it
 * sends, the default sound RingtoneManager reports, and the MediaStore row and file behind that
 * sound. A fake provider registered under the "media" authority records every inserted row. The id
 * of the reported sound URI is mapped back to a row by its position in that list. Each run builds
 * the service, calls onHandleIntent directly and idles the main looper so local broadcasts reach
 * the receiver, which appends their actions in order. The remote case also needs an open
 * AudioCacheService, which tearDown destroys.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Passed as AUDIO_FOLDER; the asset test reads track1.wav from this same path under the app
     * assets and compares those bytes with the service's copy.
     */
    private static final String FOLDER = "Audio238756/playlist_720932_688754_238756";

    /** Stands in for the system MediaStore: keeps the inserted rows and answers their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the tests can read the rows the service inserted through the resolver;
         * onCreate empties it, so each setupContentProvider call starts with no rows.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { rows.clear(); return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) {
            // Ids are 1-based list positions, so id 1 reads rows.get(0).
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Returns the new list size as the id, so the third insert gets id 3, which matches
            // the lookup in getType and in the tests.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Context context;
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheService;
    /**
     * Collects actions in delivery order, so broadcasts.get(i) is the outcome of the test's i-th
     * start call.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // MediaStore URIs use the "media" authority, so the service's inserts and type queries
        // land in MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Only RINGTONE_SET and ERROR are recorded; any other action is not.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Only the remote test creates the cache service, so it is null in the others.
        if (cacheService != null) cacheService.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Builds the intent as the screens' setAsSound does and runs it through the service. */
    private void start(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // onHandleIntent is called on the test thread instead of through a start command, so the
        // work finishes before the call returns. Idling the main looper then delivers the
        // broadcasts that LocalBroadcastManager queued there.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AudioItem assetItem() {
        return new AudioItem("track1.wav", "Tone", "", AudioItem.TrackType.ASSET);
    }

    @Test
    public void setsAssetTrackAsDefaultSoundOfEachType() throws Exception {
        byte[] asset;
        try (InputStream in = context.getAssets().open(FOLDER + "/track1.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        // Rows are not cleared between iterations, so each lookup goes through the id of the URI
        // that RingtoneManager reports, not a fixed index.
        for (int i = 0; i < types.length; i++) {
            start(assetItem(), types[i]);

            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            ContentValues row = MediaProvider.rows.get((int) ContentUris.parseId(sound) - 1);
            assertTrue(row.getAsBoolean(flags[i]));
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            // The copy must sit directly in the public folder for its type; for example, the
            // TYPE_ALARM file goes under the alarms directory.
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void copiesRemoteTrackOnlyFromTheCache() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        // The cache must be open before the service runs. The first start finds nothing cached for
        // the URL and must broadcast ERROR.
        cacheService.get().openCache("audio_cache.dat");
        String url = "http://127.0.0.1/song.wav";
        AudioItem remote = new AudioItem(url, "Song", "", AudioItem.TrackType.REMOTE);
        start(remote, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));

        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // Maps the URL to a fresh cache path and writes the body there. The test starts no server
        // for this address, so the second run can only copy these bytes.
        cache.setPath(url, cache.createPath(url));
        File cached = new File(cache.getPath(url));
        cached.getParentFile().mkdirs();
        byte[] body = "RIFF cached tone".getBytes(StandardCharsets.US_ASCII);
        Files.write(cached.toPath(), body);
        start(remote, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(1));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        ContentValues row = MediaProvider.rows.get((int) ContentUris.parseId(sound) - 1);
        assertArrayEquals(body, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    @Test
    public void refusesLiveStream() {
        // A STREAM item is refused before anything is stored: no default alarm is set and the
        // provider gets no insert.
        start(new AudioItem("http://127.0.0.1/live", "Radio", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertTrue(MediaProvider.rows.isEmpty());
    }
}
