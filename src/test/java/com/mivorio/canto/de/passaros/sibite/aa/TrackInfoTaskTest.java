/*
 * Runs the three track-info tasks under Robolectric and records every callback in one list, in
 * order. A local HttpServer on a free port acts as the stream host and answers "/7.html" with a
 * chosen status and body. The live-stream task is pointed at a URL on that port, and its result is
 * checked against the figures in the page. Background work runs inline when a task is executed,
 * and its result is delivered only when the test idles the main looper. Tag reading relies on
 * Robolectric's metadata retriever shadow, fed per data source.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private String streamUrl;
    /**
     * Holds TrackInfo2 or TrackInfo results and "url code" error strings side by side, so a test
     * can check both what was reported and in what order.
     */
    private final List<Object> received = new ArrayList<>();

    // The screens' live-stream callback: records what reaches it
    private final LiveStreamInfoTask.DialogCallback dialogCallback = new LiveStreamInfoTask.DialogCallback() {
        @Override
        public void onResult(TrackInfo2 info) {
            received.add(info);
        }

        @Override
        public void onError(String url, int code) {
            received.add(url + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The background work runs when the task is executed; its result waits on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; streamUrl is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The task gets this URL, yet the figures come from "/7.html" on the same host and port,
        // the only path the tests serve.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body exactly, so the client sees a complete response
            // with the given status.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private void runStreamTask(String url) {
        new LiveStreamInfoTask(dialogCallback).execute(new String[]{url});
        // Idling delivers the task's result to dialogCallback; without it, received would stay
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheServerFigures() {
        // After the markup the body is comma-separated: 12 current, 1 status, 40 peak, 100 max, 9
        // unique, 128 bitrate. Everything after the sixth comma is the title, so the comma inside
        // "Blackbird, Song Thrush" stays part of it.
        serve("/7.html", 200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Blackbird, Song Thrush - Dawn</body></html>");
        runStreamTask(streamUrl);

        // A readable page gives one onResult and no onError.
        assertEquals(1, received.size());
        TrackInfo2 info = (TrackInfo2) received.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Blackbird, Song Thrush - Dawn", info.getSongTitle());
    }

    @Test
    public void unreadablePagesGiveTheErrorAndEmptyInfo() throws Exception {
        // A page that is not a status line
        serve("/7.html", 200, "<html><body>Icecast</body></html>");
        runStreamTask(streamUrl);
        // Each failure reports onError first, then onResult with the shared empty TrackInfo2,
        // which is checked by identity.
        assertEquals(streamUrl + " -1", received.get(0));
        assertSame(TrackInfo2.empty(), received.get(1));

        // A server without the status page
        received.clear();
        // With the context removed, the JDK server answers the path with not found, which the task
        // reports as -3.
        server.removeContext("/7.html");
        runStreamTask(streamUrl);
        assertEquals(streamUrl + " -3", received.get(0));
        assertSame(TrackInfo2.empty(), received.get(1));

        // A server that does not answer
        received.clear();
        int closedPort;
        // Binding port 0 and closing the socket yields a port that was just freed, so the
        // connection is refused and the task reports -2.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String deadUrl = "http://127.0.0.1:" + closedPort + "/";
        runStreamTask(deadUrl);
        assertEquals(deadUrl + " -2", received.get(0));
        assertSame(TrackInfo2.empty(), received.get(1));
        // Confirms the last failure added exactly one error and one empty result.
        assertEquals(2, received.size());
    }

    @Test
    public void tagsComeBackForAFileAndEmptyInfoWithoutTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixty-four zero bytes give the descriptor a nonzero length; the tags come from the
            // shadow, not from the file contents.
            out.write(new byte[64]);
        }
        final boolean[] closed = {false};
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
            // Android's own close needs "--add-opens java.base/java.io" on this JDK; the test only
            // checks that the task closes what the screen opened
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The shadow matches metadata by data source, so it is built from the same descriptor,
        // offset and length that the task hands to the retriever.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabia");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
        TrackInfoCallback callback = received::add;

        new AssetMetadataTask(callback).execute(new AssetFileDescriptor[]{asset});
        // No metadata is registered for this URL, so this task's result is the second entry, with
        // every field null.
        new RemoteInfoTask(callback).execute(new String[]{"http://127.0.0.1:1/untagged.mp3"});
        // One idle delivers both results in the order the tasks were started, asset first.
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo tags = (TrackInfo) received.get(0);
        assertEquals("Sabia", tags.artist);
        assertEquals("Forest", tags.album);
        assertEquals("2019", tags.year);
        assertEquals("Nature", tags.genre);
        // The task closes the descriptor it was given.
        assertTrue(closed[0]);
        TrackInfo none = (TrackInfo) received.get(1);
        assertNull(none.artist);
        assertNull(none.album);
        assertNull(none.year);
        assertNull(none.genre);
    }
}
