/*
 * Drives a playlist manager service under Robolectric with LOAD, EXPAND, SAVE and CANCEL intents,
 * then checks the local broadcasts it posts and the status that readStatus reports afterwards. A
 * receiver registered in setUp collects every broadcast of the five manager actions. send clears
 * that list, runs one intent on a freshly created service, destroys the service and idles the main
 * looper, so queued broadcasts arrive before a copy of the list is returned. The current playlist
 * is static state on the manager class: tests seed it before an expansion, and tearDown clears it
 * so one test's playlist never reaches the next.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives Audio238715_PlaylistManager by its own intents, as a screen does, and checks the
 * broadcasts and the stored status it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name prefixes; each action, broadcast or extra is the prefix plus a suffix, e.g. ACTION +
     * "LOAD" or EXTRA + "FILENAME".
     */
    private static final String ACTION = "com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.canto.de.passaros.sibite.aa.Audio238715.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.";
    /**
     * The same file name goes into the SAVE, LOAD and EXPAND intents, so a later load reads what
     * the save wrote.
     */
    private static final String FILENAME = "Audio238715_playlist.json";

    private Application context;
    /**
     * Filled on the main looper by the receiver; send clears it first and returns a copy, so an
     * earlier result does not change when later broadcasts arrive.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // One filter for all five broadcast suffixes, so a test can also see a broadcast it did
        // not expect, such as ERROR where PLAYLIST_NOT_LOADED was due.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // All of an intent's categories must be in the filter, so this category lets broadcasts
        // that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // The playlist is static, so without this a test could find the previous test's playlist
        // already loaded.
        Audio238715_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Hands the intent to a fresh manager as the system would and returns its broadcasts. */
    private List<Intent> send(Intent intent) {
        broadcasts.clear();
        // The service is created with the intent, but its work is then called directly on the test
        // thread instead of going through the IntentService worker, so it has finished when the
        // next line runs.
        ServiceController<Audio238715_PlaylistManager> controller =
                Robolectric.buildService(Audio238715_PlaylistManager.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
        // LocalBroadcastManager delivers on the main looper, so the receiver only sees the
        // broadcasts once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<Intent>(broadcasts);
    }

    /**
     * maxAgeMillis is the age limit for the saved file; a file older than this is reported STALE,
     * as the 1 ms limit after a 20 ms sleep shows below.
     */
    private Intent load(String filename, long maxAgeMillis) {
        return new Intent(ACTION + "LOAD", null, context, Audio238715_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private PlaylistStatus status() {
        return Audio238715_PlaylistManager.readStatus(context);
    }

    /**
     * Passes the resource ids of the section's four track arrays, which the manager expands into
     * the current playlist and then saves under FILENAME.
     */
    private Intent expand() {
        return new Intent(ACTION + "EXPAND", null, context, Audio238715_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio238715_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio238715_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio238715_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio238715_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME);
    }

    /** Expands the screen's playlist from its arrays and saves it, as the screen asks. */
    private void expandAndSave() {
        // The expansion starts from the current playlist, so its folder and id are set first; the
        // id comes back as PLAYLIST_ID in the broadcast.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.folder = "Audio238715/playlist_720932_688754_238715";
        seed.id = "com.mivorio.canto.de.passaros.sibite.aa.Audio238715";
        Audio238715_PlaylistManager.setCurrentPlaylist(seed.build());

        List<Intent> sent = send(expand());
        assertEquals(PlaylistStatus.EXPANDED, status());
        // Exactly one broadcast: an expansion reports PLAYLIST_EXPANDED and nothing else.
        assertEquals(1, sent.size());
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(seed.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        sent = send(new Intent(ACTION + "SAVE", null, context, Audio238715_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(0).getAction());
        assertEquals(FILENAME, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void expandSaveAndLoadTheScreensPlaylist() {
        expandAndSave();
        // Cleared so that the load below must read the saved file instead of finding the playlist
        // still in memory.
        Audio238715_PlaylistManager.setCurrentPlaylist(null);

        // A one-day age limit (86,400,000 ms) keeps the file that was just saved FRESH.
        List<Intent> sent = send(load(FILENAME, 24 * 60 * 60 * 1000L));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(BROADCAST + "PLAYLIST_LOADED", sent.get(0).getAction());
        assertEquals(FILENAME, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = Audio238715_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.mivorio.canto.de.passaros.sibite.aa.Audio238715", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Audio238715/playlist_720932_688754_238715", loaded.folder);
        // Four entries, traced from the arrays: an asset at 0, a cacheable remote song at 2, and a
        // live stream at 3 whose URI points to the local test server.
        assertEquals(4, loaded.size());
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Remote song", loaded.getItem(2).title);
        assertTrue(loaded.getItem(2).isCacheable());
        assertEquals("http://127.0.0.1:8756/stream", loaded.getUri(3));
        assertTrue(loaded.getItem(3).type.isLiveStream());
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws InterruptedException, IOException {
        expandAndSave();
        Audio238715_PlaylistManager.setCurrentPlaylist(null);
        // Sleeping 20 ms makes the file older than the 1 ms limit used next.
        Thread.sleep(20);

        List<Intent> sent = send(load(FILENAME, 1L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // A stale file is not used: the current playlist stays null.
        assertNull(Audio238715_PlaylistManager.getCurrentPlaylist());

        // A file that was never written gives NOT_FOUND.
        sent = send(load("Audio238715_missing.json", 0L));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        // A file that exists but is not a playlist gives ERROR_LOADING rather than NOT_FOUND, even
        // with the same age limit of 0.
        try (OutputStream out = context.openFileOutput("Audio238715_bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        sent = send(load("Audio238715_bad.json", 0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        // An empty file name takes a different path: the status is still ERROR_LOADING, but the
        // broadcast is ERROR instead of PLAYLIST_NOT_LOADED.
        sent = send(load("", 0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(BROADCAST + "ERROR", sent.get(0).getAction());
        assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** A cancel that comes before the expansion runs ends it once, as cancelled. */
    @Test
    public void anExpansionCancelledBeforeItRunsIsReportedOnce() {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
        seed.id = "com.mivorio.canto.de.passaros.sibite.aa.Audio238715";
        Audio238715_PlaylistManager.setCurrentPlaylist(seed.build());
        ServiceController<Audio238715_PlaylistManager> controller =
                Robolectric.buildService(Audio238715_PlaylistManager.class, expand()).create();
        // Cleared after create, so only what follows the cancel is counted.
        broadcasts.clear();

        // The cancel goes through onStartCommand, as the system would deliver it while the EXPAND
        // still waits, and so it reaches the manager before the expansion's onHandleIntent.
        controller.get().onStartCommand(new Intent(ACTION + "CANCEL", null, context, Audio238715_PlaylistManager.class), 0, 1);
        controller.get().onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // One broadcast only: ERROR with CANCELLED_EXPANDING, and no PLAYLIST_EXPANDED as well.
        assertEquals(1, broadcasts.size());
        assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        controller.destroy();
    }
}
