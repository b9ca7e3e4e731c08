/*
 * Plays the system's part for the screens under Robolectric. The constructor creates one
 * AudioService and one AudioCacheService and registers their binders with the shadow application,
 * so that bind requests with matching intents connect to these instances. open sets up a screen,
 * records its controller and then calls runServices. runServices repeatedly drains the
 * started-service queue and hands each intent to the bound instance, to a FileDownloader kept for
 * the run, or to a fresh IntentService through reflection, idling the main looper after each
 * intent. close destroys the screens that are still alive, then both services.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the screens under Robolectric (tests and the start command): the
 * bound AudioService and AudioCacheService answer the screens' bind requests, and every service a
 * screen or a service starts gets its intent. The downloader, an IntentService, lives as long as
 * its queue has work, as on a device.
 */
class ScreenHost {
    static final String AA = "com.mivorio.canto.de.passaros.sibite.aa.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the instances the screens bind to, and tests read their state directly.
     */
    final AudioService audio;
    final AudioCacheService cache;
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * One counter for every onStartCommand call, so each call gets a new, larger start id.
     */
    private int startId;

    ScreenHost() {
        Intent start = new Intent(AA + "audio.action.START", null, app, AudioService.class);
        audioController = Robolectric.buildService(AudioService.class, start).create();
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class, cacheIntent).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every started intent to its service, until none is left. */
    void runServices() {
        idle();
        FileDownloader downloader = null;
        List<Intent> started = new ArrayList<>();
        // The queue is drained before dispatching, so services started while this round runs go
        // into the next round.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        while (!started.isEmpty()) {
            // Created on the first round that has work and then kept, so a cancel and a later
            // download in the same run reach the same downloader.
            if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
            for (Intent intent : started) {
                // CANCEL intents go to onStartCommand before any intent of the round is handled,
                // so a cancel started together with a download is seen before that download runs.
                if ((AA + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                    downloader.onStartCommand(intent, 0, ++startId);
                }
            }
            for (Intent intent : started) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.onStartCommand(intent, 0, ++startId);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    // The plain bind intent carries no action, so it is skipped.
                    if (intent.getAction() != null) cache.onStartCommand(intent, 0, ++startId);
                } else if (name.equals(FileDownloader.class.getName())) {
                    downloader.onHandleIntent(intent);
                } else {
                    handle(name, intent);
                }
                // Idling after each intent lets its broadcasts and callbacks land before the next
                // service runs.
                idle();
            }
            started.clear();
            // The loop ends once a round starts no new services.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        }
    }

    /** An IntentService's work, as its worker thread would do it. */
    private static void handle(String name, Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
            // onHandleIntent is protected and declared on the subclass, hence getDeclaredMethod
            // and setAccessible.
            Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            // Each intent gets a new service instance, created with that same intent.
            work.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    <T extends Activity> T open(ActivityController<T> controller) {
        // Recorded before setup, so close can still destroy the screen if something fails later
        // on.
        screens.add(controller);
        controller.setup();
        // The services a screen starts while it is set up are run here, before the screen is
        // handed to the test.
        runServices();
        return controller.get();
    }

    /** Opens the screen that an intent names (from the main screen, say). */
    @SuppressWarnings("unchecked")
    Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return open(Robolectric.buildActivity(type, intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void close() {
        // The screens' receivers stay with the process-wide LocalBroadcastManager until destroyed.
        for (ActivityController<?> controller : screens) {
            // Screens a test has already destroyed itself are skipped.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
    }
}
