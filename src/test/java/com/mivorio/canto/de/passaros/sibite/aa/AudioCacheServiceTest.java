/*
 * Tests the cache service against a loopback HttpServer that serves two fixed bodies and a third
 * path whose reply is held back by a pair of latches. Requests go to the service through send(),
 * which calls onStartCommand and then idles the main looper. runStartedServices() then drains the
 * services the service started: cancels go to one shared FileDownloader first, and then each
 * intent is handled in order. A local receiver appends every cache and downloader broadcast to one
 * list, which received() filters by action. Tests check item state, file bytes on disk, broadcast
 * counts and whether the foreground notification was stopped.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache, driven through AudioCacheService's own actions against a file server on
 * 127.0.0.1. The services it starts are run as the system would: onStartCommand for the
 * downloader's cancels, then onHandleIntent for each request.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common prefix: every action and extra name in this test is built by putting it in front of a
     * short name.
     */
    private static final String P = "com.mivorio.canto.de.passaros.sibite.aa.";

    /**
     * Bound to the loopback address on port 0, so the system picks a free port; url() reads the
     * real port back.
     */
    private HttpServer server;
    /**
     * The handler counts this down when a request for /slow.wav arrives, so a test can wait until
     * the download is really under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the /slow.wav handler until the test counts it down or 10 seconds pass; tearDown also
     * counts it down so no handler is left waiting.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every captured broadcast, in delivery order, for all actions registered in setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers for the cache services started in a test; tearDown destroys all that remain and
     * stopCacheService removes the last.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Application app;
    /**
     * Created once per test on first use and then reused, so a cancel given to onStartCommand
     * reaches the same instance that later handles the requests.
     */
    private FileDownloader downloader;
    /**
     * Pre-incremented before each onStartCommand, so the starts in a test get the ids 1, 2, 3 and
     * so on.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.wav")) {
                slowRequested.countDown();
                try {
                    // The await result is ignored: after the timeout the slow file is served
                    // anyway.
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Only these three paths get a body; any other path, such as /missing.wav, gets a 404.
            if (path.equals("/a.wav") || path.equals("/b.wav") || path.equals("/slow.wav")) {
                byte[] body = body(path);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // The declared length equals the body length, so the client reads exactly these
                // bytes.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // AsyncTask work runs inline on the calling thread, so its results are ready once the
        // looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both cache file names used by the tests are registered before any service starts; the
        // merge test registers them again after stopping a service.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio238715_cache.dat", null);
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a handler still blocked on /slow.wav can return.
        slowRelease.countDown();
        server.stop(0);
        for (ServiceController<?> controller : services) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static byte[] body(String path) {
        // The body depends on the path, so each cached file can be checked byte for byte; "/a.wav"
        // gives the ASCII bytes of "RIFF test tone /a.wav".
        return ("RIFF test tone " + path).getBytes(StandardCharsets.US_ASCII);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService startCacheService() {
        // Only onCreate runs here; start commands arrive later through send() or direct
        // onStartCommand calls.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /** Stops the last cache service started, as a new start of the app would. */
    private void stopCacheService() {
        // Takes the controller out of the list before destroying it, so tearDown does not destroy
        // it a second time.
        services.remove(services.size() - 1).destroy();
    }

    private void send(AudioCacheService service, String action, String uri) {
        // An explicit intent for AudioCacheService whose action is the prefix plus
        // "AudioCache.action." plus the given name, with the URI carried in the FROM_URI extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, ++startId);
        // Idling runs the work and local broadcasts the command posted, so assertions made right
        // after send() see them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the cache service started, in order, until none is left. */
    private void runStartedServices() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedService removes and returns the oldest recorded start and returns null
        // once none are left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        // Handling a request may start more services, so the loop repeats until a pass starts
        // none.
        while (!started.isEmpty()) {
            if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
            // Cancels are given to onStartCommand before any request is handled, so a cancel for a
            // queued download is already known when that download's turn comes.
            for (Intent intent : started) {
                if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                    downloader.onStartCommand(intent, 0, ++startId);
                }
            }
            // Intents are dispatched by target class; loaders and savers get a fresh instance per
            // intent, and intents for other classes are dropped.
            for (Intent intent : started) {
                String name = intent.getComponent().getClassName();
                if (name.equals(FileDownloader.class.getName())) {
                    downloader.onHandleIntent(intent);
                } else if (name.equals(AudioCacheLoader.class.getName())) {
                    Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
                } else if (name.equals(AudioCacheSaver.class.getName())) {
                    Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
                }
                // Idling after each intent delivers its broadcasts before the next intent is
                // handled.
                idle();
            }
            started.clear();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        // Keeps delivery order and matches on the full prefixed action.
        for (Intent intent : broadcasts) if ((P + action).equals(intent.getAction())) result.add(intent);
        return result;
    }

    @Test
    public void downloadsTwoFilesAndAnswersARepeatFromTheCache() throws Exception {
        AudioCacheService service = startCacheService();
        send(service, "DOWNLOAD", url("/a.wav"));
        send(service, "DOWNLOAD", url("/b.wav"));
        runStartedServices();

        for (String path : new String[] {"/a.wav", "/b.wav"}) {
            CacheItem item = service.getItem(url(path));
            assertTrue(item.downloaded);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertArrayEquals(body(path), Files.readAllBytes(new File(service.getCachePath(url(path))).toPath()));
        }
        // Two files give two DOWNLOADED broadcasts and, with these short bodies, two PROGRESS
        // broadcasts.
        assertEquals(2, received("AudioCache.broadcast.DOWNLOADED").size());
        assertEquals(2, received("FileDownloader.broadcast.PROGRESS").size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A repeat is answered from the cache and leaves no download notification up.
        send(service, "DOWNLOAD", url("/a.wav"));
        // The repeat is sent without running started services, so the answer must come from the
        // cached entry alone.
        assertEquals(1, received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsOverWifiOnlyWhenSetSo() {
        // commit() writes synchronously, so the setting is in place before the service is created.
        app.getSharedPreferences("CacheSettings", Context.MODE_PRIVATE).edit().putBoolean("wifi_only", true).commit();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AudioCacheService service = startCacheService();
        // With wifi_only set and only a mobile network active, download() must refuse and return
        // false.
        assertFalse(service.download(url("/a.wav")));

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once the active network is wifi, the same request is accepted and, after the started
        // services run, the file is cached.
        assertTrue(service.download(url("/a.wav")));
        runStartedServices();
        assertTrue(service.isCached(url("/a.wav")));
    }

    @Test
    public void cancelsAQueuedDownload() {
        AudioCacheService service = startCacheService();
        send(service, "DOWNLOAD", url("/a.wav"));
        send(service, "DOWNLOAD", url("/b.wav"));
        // The cancel comes after both requests are queued but before any is handled, so /b.wav is
        // cancelled while it waits behind /a.wav.
        service.cancelDownload(url("/b.wav"));
        runStartedServices();

        assertTrue(service.isCached(url("/a.wav")));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url("/b.wav")).state);
        assertFalse(new File(service.getCachePath(url("/b.wav"))).exists());
        // A cancel gives exactly one CANCELLED broadcast and is not reported as an ERROR.
        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(0, received("AudioCache.broadcast.ERROR").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownloadWithOneBroadcast() throws Exception {
        AudioCacheService service = startCacheService();
        send(service, "DOWNLOAD", url("/slow.wav"));
        // The request is taken off the queue and handled on its own thread, because the slow
        // handler blocks and the test thread must stay free to cancel.
        Intent request = shadowOf(app).getNextStartedService();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waiting for the server to see the request makes sure the cancel hits a running download,
        // not a queued one.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

        service.cancelDownload(url("/slow.wav"));
        // The next started service is the cancel that cancelDownload issued; it reaches the same
        // downloader while the worker is still blocked.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        // Releasing the server lets the worker finish; the join is capped at 10 seconds, and
        // idling then delivers what the worker posted.
        slowRelease.countDown();
        worker.join(10000);
        idle();

        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url("/slow.wav")).state);
        assertFalse(new File(service.getCachePath(url("/slow.wav"))).exists());
    }

    @Test
    public void deletesACachedFile() {
        AudioCacheService service = startCacheService();
        send(service, "DOWNLOAD", url("/a.wav"));
        runStartedServices();
        File file = new File(service.getCachePath(url("/a.wav")));
        assertTrue(file.exists());

        // The delete takes effect within send(), with no started services to run.
        send(service, "DELETE", url("/a.wav"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url("/a.wav")));
        // The entry stays in the map after a delete and returns to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url("/a.wav")).state);
        assertEquals(url("/a.wav"), received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void reportsAFailedDownloadAsAnError() {
        AudioCacheService service = startCacheService();
        // The server answers this path with 404.
        send(service, "DOWNLOAD", url("/missing.wav"));
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/missing.wav")).state);
        Intent error = received("AudioCache.broadcast.ERROR").get(0);
        assertEquals(url("/missing.wav"), error.getStringExtra(P + "extra.FILE"));
        // The ERROR broadcast names the URL in its FILE extra and carries the HTTP status in its
        // message.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(service.getCachePath(url("/missing.wav"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesLoadsAndMergesTheCacheMap() {
        String key = url("/a.wav");
        // An old screen's own cache file ...
        AudioCacheService first = startCacheService();
        // The entry is marked downloaded directly, so no file is needed for the map to be saved.
        first.updateStatus(key, CacheItem.CacheState.DOWNLOADED);
        first.setDownloadFlag(key, true);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // FILENAME makes the save write the old screen's cache file instead of the shared one.
        save.putExtra(P + "extra.FILENAME", "Audio238715_cache.dat");
        first.onStartCommand(save, 0, ++startId);
        runStartedServices();
        assertEquals(1, received("AudioCache.broadcast.SAVED").size());
        // The service is stopped and the file name registered again, as on a new start of the app.
        stopCacheService();
        AudioCacheService.registerCache("Audio238715_cache.dat", null);

        // ... is merged into the shared one, which is saved ...
        AudioCacheService second = startCacheService();
        second.openCache("audio_cache.dat");
        // After the merge the entry appears in the shared map and the old screen's file is gone.
        second.mergeCache("Audio238715_cache.dat");
        runStartedServices();
        assertTrue(second.isCached(key));
        assertFalse(app.getFileStreamPath("Audio238715_cache.dat").exists());
        second.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, ++startId);
        runStartedServices();
        // The count is cumulative: one SAVED from the first service and one from this one.
        assertEquals(2, received("AudioCache.broadcast.SAVED").size());
        stopCacheService();
        AudioCacheService.registerCache("audio_cache.dat", null);

        // ... and loaded back.
        AudioCacheService third = startCacheService();
        // A new service opens the shared file, and the entry's DOWNLOADED state survives the save
        // and load.
        third.openCache("audio_cache.dat");
        runStartedServices();
        assertTrue(third.isCached(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, third.getItem(key).state);
    }
}
