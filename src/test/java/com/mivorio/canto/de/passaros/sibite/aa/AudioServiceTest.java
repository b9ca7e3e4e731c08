/*
 * Tests AudioService under Robolectric, with two asset tracks given a fixed 250 ms length through
 * ShadowMediaPlayer. setUp registers a local receiver that appends every STATE_CHANGED state and
 * ERROR message in order, builds the service with the START intent and takes the service instance
 * from the binder onBind returns. Tests hand over playlists and send actions by calling
 * onStartCommand and then idling the main looper, and advance the clock to let tracks end. They
 * cover play, pause, skip and stop, repeat and shuffle, a PLAY that waits for a playlist from a
 * manager, every section's manager by reflection, and a missing asset.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as the screens do: bound with the START intent, started with the actions
 * it names, watched through the local broadcasts the screens register for.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String AA = "com.mivorio.canto.de.passaros.sibite.aa.";
    /**
     * The asset folder holding track1.wav and track2.wav; twoTracks points its playlists here.
     */
    private static final String FOLDER = "Audio238756/playlist_720932_688754_238756";
    /**
     * The length given to every asset track; tests advance the clock by this plus 50 ms to let a
     * track end.
     */
    private static final int TRACK_MILLIS = 250;

    /**
     * Filled by the receiver in delivery order, so whole sequences can be compared with List.of.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The shadow names a descriptor data source after the descriptor object; the offset into
        // the resource package tells the two assets apart instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[] {"track1.wav", "track2.wav"}) {
            addAsset(FOLDER + "/" + file);
        }

        IntentFilter filter = new IntentFilter(AA + "broadcast.STATE_CHANGED");
        filter.addAction(AA + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(AA + "broadcast.POSITION_CHANGED");
        filter.addAction(AA + "broadcast.TRACK_CHANGED");
        filter.addAction(AA + "broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if ((AA + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                    states.add(intent.getStringExtra(AA + "extra.STATE"));
                } else if ((AA + "broadcast.ERROR").equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AA + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);

        Intent start = new Intent(AA + "audio.action.START", null, context, AudioService.class);
        // Player type 0 is sent here and again with each PLAY from playRow.
        start.putExtra(AA + "extra.PLAYER_TYPE", 0);
        // The service is built with the START intent and created; no start command runs yet.
        controller = Robolectric.buildService(AudioService.class, start).create();
        IBinder binder = controller.get().onBind(start);
        // Calls go straight to the service instance taken from the binder, not through intents.
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private Playlist twoTracks(String id, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Birds");
        builder.folder = FOLDER;
        builder.shuffleMode = shuffleMode;
        // The four arrays are parallel: file names, titles "First" and "Second", empty
        // descriptions and the track type "asset" for each row.
        return builder.addTracks(new String[] {"track1.wav", "track2.wav"}, new String[] {"First", "Second"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    /** Hands the playlist over as the screens do, then sends PLAY for a row. */
    private void playRow(Playlist playlist, int row) {
        // The playlist, start index and auto-start are set before PLAY, so the PLAY handler finds
        // them in place.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra(AA + "extra.TRACK_INDEX", row);
        intent.putExtra(AA + "extra.PLAYER_TYPE", 0);
        start(intent);
    }

    private void send(String action) {
        start(new Intent(action, null, context, service.getClass()));
    }

    private void start(Intent intent) {
        // The start id is always 1 here.
        service.onStartCommand(intent, 0, 1);
        // Idling lets the player prepare and delivers the state broadcasts before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSkipsAndStopsTwoAssetTracks() {
        playRow(twoTracks(AA + "Audio238756", Playlist.ShuffleMode.SEQUENTIAL), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("First", service.getNowPlayingText());
        // The duration comes from the media info addAsset registered, not from the file.
        assertEquals(TRACK_MILLIS, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The playing notification carries four actions, and the one at index 1 sends the pause
        // action.
        assertEquals(4, notification.actions.length);
        assertEquals(service.getPauseAction(), shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        send(service.getPlayAction());
        assertTrue(service.isPlaying());
        send(service.getNextAction());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals("First", service.getNowPlayingText());
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());

        // Each move to a track adds Preparing then Playing, while pause and resume add one state
        // each: play (2) + pause (1) + play (1) + next (2) + previous (2) + stop (1) gives these 9
        // entries.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void repeatAndShuffleChangeWhatNextDoes() {
        Playlist playlist = twoTracks(AA + "Audio238756", Playlist.ShuffleMode.SEQUENTIAL);
        playRow(playlist, 1);
        // Next from the last row leaves Second playing.
        send(service.getNextAction());
        assertEquals("Second", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, next from the last row wraps to the first.
        send(service.getNextAction());
        assertEquals("First", service.getNowPlayingText());

        // A finished track plays again under ONE_TRACK; the last one ends playback without repeat.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Advancing the clock 300 ms passes the 250 ms track end, and ONE_TRACK plays First again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 50));
        assertEquals("First", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Next moves to the last row; when it ends with repeat OFF, playback stops.
        send(service.getNextAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 50));
        assertTrue(service.isStopped());

        // Shuffled, the play order may start with the second row; next then goes to the first.
        Playlist shuffled;
        // Shuffle order is random, so playlists are rebuilt until the current play-order index is
        // 1.
        do {
            shuffled = twoTracks(AA + "Audio238756", Playlist.ShuffleMode.SHUFFLE);
        } while (shuffled.getCurrentIndex() != 1);
        playRow(shuffled, 1);
        send(service.getNextAction());
        assertEquals("First", service.getNowPlayingText());
    }

    @Test
    public void playWaitsForItsPlaylistFromTheManager() {
        // A playlist with a different id is playing first, so the test can check whether it gets
        // replaced.
        Playlist playing = twoTracks(AA + "Audio238715", Playlist.ShuffleMode.SEQUENTIAL);
        playRow(playing, 0);

        // Explicit intent for the Audio238756 manager, wrapped below in an immutable PendingIntent
        // that the service fires to request the playlist.
        Intent load = new Intent(AA + "Audio238756.PlaylistManager.action.LOAD");
        load.setClassName(context, AA + "Audio238756_PlaylistManager");
        Intent play = new Intent(AA + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(AA + "extra.TRACK_INDEX", 1);
        play.putExtra(AA + "extra.PLAYER_TYPE", 0);
        // The PLAYLIST_ID differs from the playing playlist's id, so the service must ask the
        // manager and wait.
        play.putExtra(AA + "extra.PLAYLIST_ID", AA + "Audio238756");
        play.putExtra(AA + "extra.PLAYLIST_MANAGER_PREFIX", AA + "Audio238756.PlaylistManager.");
        play.putExtra(AA + "extra.TITLE", "Second");
        play.putExtra(AA + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        start(play);
        // The service fired the load intent, which shows up as the next started service.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());

        // A playlist the manager cannot load ends the request with an error; it arrives too late.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(AA + "Audio238756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Cannot play Second"), errors);
        Playlist loaded = twoTracks(AA + "Audio238756", Playlist.ShuffleMode.SEQUENTIAL);
        // The playlist arrives after the request was given up, so the playing one stays in place.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playing, service.getPlaylist());

        // Another screen's playlist leaves the service alone; the awaited one starts the track.
        start(play);
        // A playlist with another section's id is ignored while the request waits.
        AudioService.onPlaylistLoaded(twoTracks(AA + "Audio238730", Playlist.ShuffleMode.SEQUENTIAL));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playing, service.getPlaylist());
        // The awaited playlist replaces the playing one and starts row 1, titled Second.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals("Second", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    /** Each section's manager hands its expanded playlist to a PLAY that waits for a row of it. */
    @Test
    public void playWaitsForTheExpandedPlaylist() throws Exception {
        int sections = 0;
        for (ActivityInfo screen : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            String folder = screen.name.substring(AA.length());
            // Only activities named as the prefix plus "Audio" and digits count as sections.
            if (!folder.matches("Audio\\d+")) continue;
            sections++;
            String section = AA + folder;
            // For "Audio238756", substring(5) gives "238756", so the folder becomes
            // "Audio238756/playlist_720932_688754_238756", the same as FOLDER.
            String tracks = folder + "/playlist_720932_688754_" + folder.substring(5);
            addAsset(tracks + "/track1.wav");
            Class<?> manager = Class.forName(section + "_PlaylistManager");
            // Each manager keeps its playlist in its one static Playlist field, under its own name.
            Field current = null;
            for (Field field : manager.getDeclaredFields()) {
                // When several static Playlist fields exist, the last one declared is the one
                // kept.
                if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) current = field;
            }
            current.setAccessible(true);
            Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);

            // An empty playlist with the section's id and track folder is stored in the manager's
            // field before PLAY is sent.
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(section, "Birds");
            seed.folder = tracks;
            current.set(null, seed.build());
            Intent play = new Intent(AA + "audio.action.PLAY", null, context, AudioService.class);
            play.putExtra(AA + "extra.TRACK_INDEX", 0);
            play.putExtra(AA + "extra.PLAYLIST_ID", section);
            play.putExtra(AA + "extra.PLAYLIST_MANAGER_PREFIX", section + ".PlaylistManager.");
            play.putExtra(AA + "extra.TITLE", "First");
            // This PLAY carries no load PendingIntent; the expanded playlist comes from the
            // manager run below.
            start(play);

            String extra = AA + "PlaylistManager.extra.";
            // The four extras carry array resource ids looked up by the folder name; a missing
            // array gives id 0.
            Intent expand = new Intent(section + ".PlaylistManager.action.EXPAND", null, context, manager)
                    .putExtra(extra + "FILES_RES_ID", array(folder + "_track_files"))
                    .putExtra(extra + "TITLES_RES_ID", array(folder + "_track_titles"))
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", array(folder + "_track_descriptions"))
                    .putExtra(extra + "TRACK_TYPES_RES_ID", array(folder + "_track_types"));
            // The manager is built as a service with the EXPAND intent, and onHandleIntent is
            // called reflectively on this thread.
            onHandleIntent.invoke(Robolectric.buildService(manager.asSubclass(Service.class), expand).create().get(), expand);
            shadowOf(Looper.getMainLooper()).idle();

            // After the expand, the manager's field and the service must point to the same
            // Playlist object.
            assertSame(folder, current.get(null), service.getPlaylist());
            // The expected title is the first entry of the section's track titles array.
            String title = context.getResources().getStringArray(array(folder + "_track_titles"))[0];
            assertEquals(folder, title, service.getNowPlayingText());
            assertTrue(folder, service.isPlaying());
            // The field is cleared so the next section starts from null.
            current.set(null, null);
        }
        // The build must contain exactly 24 sections.
        assertEquals(24, sections);
    }

    /** Gives the asset track its length, as the shadow player knows no file's own. */
    private void addAsset(String path) throws IOException {
        AssetFileDescriptor descriptor = context.getAssets().openFd(path);
        // Keys the track by descriptor, start offset and length, which the transform in setUp
        // reduces to the offset; MediaInfo gives 250 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength()), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        descriptor.close();
    }

    private int array(String name) {
        // getIdentifier returns 0 when no array of that name exists.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    @Test
    public void missingAssetReportsAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(AA + "Audio238756", "Birds");
        builder.folder = FOLDER;
        playRow(builder.addTracks(new String[] {"missing.wav"}, new String[] {"Gone"}, new String[] {""},
                new String[] {"asset"}).build(), 0);
        // missing.wav is not an asset, so no track is loaded and the error is built from the title
        // "Gone".
        assertFalse(service.hasTrack());
        assertEquals(List.of("Cannot play Gone"), errors);
    }
}
