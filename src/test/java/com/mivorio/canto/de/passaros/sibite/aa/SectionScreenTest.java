/*
 * An abstract test base: a subclass names a section through section(), and every test runs against
 * that section's Audio screen. setUp reads the section's arrays, registers a duration and tags for
 * the two asset tracks and an album for the remote URL with Robolectric's media shadows, starts a
 * local HttpServer that serves the remote file and a stream status page, and creates a ScreenHost
 * whose services the tests inspect. Helpers open the screen, lay out its rows, pick context-menu
 * items by group and build the options menu. Each action is followed by runServices or idle, so
 * service work and main-looper callbacks have finished before any assertion; tearDown closes the
 * host and stops the server.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of a section screen, run for each section by a subclass that names it. The screen is
 * opened from the main screen or built by Robolectric, with the services it binds to and starts run
 * as the system would (ScreenHost). Its tracks are two assets, a remote file and a live stream, as
 * its arrays list them; the remote file and the stream come from a server on 127.0.0.1, at the
 * address the track-server settings name.
 */
public abstract class SectionScreenTest {
    static final String AA = ScreenHost.AA;
    /**
     * 65,000 ms is shown as "1:05" on the screen.
     */
    private static final int TRACK_MILLIS = 65000;
    // Context menu groups of a row
    static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6,
            DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY_INLINE = 14, PLAY_BACKGROUND = 15,
            MARK_UNLISTENED = 18, DELETE_DOWNLOAD = 19;

    Application app;
    ScreenHost host;
    AudioService audio;
    AudioCacheService cache;
    String remote;
    String stream;
    String[] files;
    String[] titles;
    String[] descriptions;
    private HttpServer server;
    private byte[] remoteBytes;
    /** The stream server's status page; null answers 404. */
    private volatile String statusPage = "<html><body>12,1,40,100,9,128,Dawn chorus</body></html>";
    /**
     * Counts every request for the status page, answered or not; the handler increments it inside
     * its path check.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    /** The section's number N, as in Audio<N>. */
    protected abstract String section();

    @SuppressWarnings("unchecked")
    Class<? extends MivorioActivity> screenClass() throws ClassNotFoundException {
        return (Class<? extends MivorioActivity>) Class.forName(AA + "Audio" + section());
    }

    String title() {
        return app.getString(resource("Audio" + section() + "_activity_title", "string"));
    }

    /**
     * getIdentifier returns 0 when no resource has that name.
     */
    private int resource(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(resource("Audio" + section() + "_track_" + kind, "array"));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Background work of AsyncTasks runs at once when executed, while results still wait on
        // the main looper until it is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both the shared cache file and the section's own cache file are registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio" + section() + "_cache.dat", null);
        files = array("files");
        titles = array("titles");
        descriptions = array("descriptions");
        remote = app.getString(R.string.track_server_remote_track);
        stream = app.getString(R.string.track_server_live_stream);
        String folder = "Audio" + section() + "/playlist_720932_688754_" + section();

        // Both asset tracks play for 65 s; the shadow tells them apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the first two entries are assets. Each gets a DataSource keyed by its offset, as
        // the transform above builds, a 65 s duration and an artist tag "Sabia " plus its file
        // name, which the info dialog shows later.
        for (String file : new String[] {files[0], files[1]}) {
            AssetFileDescriptor descriptor = app.getAssets().openFd(folder + "/" + file);
            DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabia " + file);
            descriptor.close();
        }
        // The remote URL gets an album but no artist, so its info dialog hides the artist heading.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");

        // The remote file serves the second asset's bytes, so a download can be compared byte for
        // byte.
        try (InputStream in = app.getAssets().open(folder + "/" + files[1])) {
            remoteBytes = in.readAllBytes();
        }
        URI address = URI.create(remote);
        // The port the settings name; another test run on this machine may hold it a moment.
        for (int tries = 0; server == null; tries++) {
            // Binding is retried every 100 ms and the last failure is rethrown after 301 attempts,
            // about 30 s in all.
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
            } catch (BindException e) {
                if (tries == 300) throw e;
                Thread.sleep(100);
            }
        }
        // The root context catches every path: the remote path gets the file, /7.html gets the
        // status page unless statusPage is null, and any other path gets a 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals(address.getPath()) ? remoteBytes
                    : path.equals("/7.html") && statusRequests.incrementAndGet() > 0 && statusPage != null
                    ? statusPage.getBytes() : null;
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The content type follows the extension, so the file is sent as audio/wav and the
                // status page as text/html.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();

        host = new ScreenHost();
        audio = host.audio;
        cache = host.cache;
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    static void idle() {
        ScreenHost.idle();
    }

    void runServices() {
        host.runServices();
    }

    MivorioActivity open() throws Exception {
        return host.open(Robolectric.buildActivity(screenClass()));
    }

    /**
     * The list is measured and laid out at 480x1600 so that its rows have view holders;
     * findViewHolderForAdapterPosition returns null for a row that is not laid out.
     */
    private static View row(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses a row as the adapter builds its context menu, and picks the item of a group. */
    private void contextItem(MivorioActivity activity, int index, int group) {
        // The row builds its own context menu, so the groups found here are the ones the adapter
        // gives it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The screen must report the item as handled; the services it starts are then run
                // before returning.
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                runServices();
                return;
            }
        }
        // Fails when the row offers no item of that group, e.g. a download item on an asset row.
        fail("row " + index + " has no item of group " + group);
    }

    /** The options menu as the screen builds and prepares it. */
    private static Menu optionsMenu(Activity activity) {
        // A PopupMenu supplies a real Menu; create and then prepare, so the checked items reflect
        // the current modes.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Activity activity, int id) {
        // Every click is followed by runServices, so the intents the screen starts are handled
        // before the next assertion.
        activity.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void opensFromTheMainScreenWithItsTracks() throws Exception {
        // The main screen is built directly, without the host; only the intent it starts is needed
        // here.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = main.findViewById(android.R.id.list);
        // Stays -1 when no row has the title; when several match, the last one wins.
        int position = -1;
        for (int i = 0; i < sections.getCount(); i++) {
            if (title().equals(sections.getItemAtPosition(i))) position = i;
        }
        sections.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AA + "Audio" + section(), intent.getComponent().getClassName());

        MivorioActivity screen = (MivorioActivity) host.open(intent);
        assertEquals(title(), screen.getTitle().toString());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        // Before anything plays, the track title reads "No track".
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void playsPausesSkipsSeeksStopsAndPlaysATappedRow() throws Exception {
        MivorioActivity screen = open();
        // Play with no track chosen starts the first row, and its 65 s length shows as "1:05".
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertTrue(row(screen, 0).isActivated());

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(screen, R.id.play));
        click(screen, R.id.next);
        assertEquals(titles[1], text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertTrue(audio.isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The progress is in milliseconds and fromUser is true, so this seeks the service to
        // 30,000 ms, shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals("0:30", TimeFormatter.format(audio.getPosition()));
        assertEquals("0:30", text(screen, R.id.time_current));

        // Stopping resets the current time to 0:00 and clears the title.
        assertTrue(screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.stop)));
        runServices();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));

        // Tapping a row plays that row.
        row(screen, 1).performClick();
        runServices();
        assertEquals(titles[1], text(screen, R.id.track_title));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatComeFromIndicatorsAndMenuAndOutliveARestart() throws Exception {
        ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screenClass());
        MivorioActivity screen = host.open(controller);
        // The indicators show their state through an SRC_IN colour filter in the active or
        // inactive colour.
        int on = ContextCompat.getColor(screen, R.color.control_active);
        int off = ContextCompat.getColor(screen, R.color.control_inactive);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(new PorterDuffColorFilter(off, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());

        // One tap turns shuffle on and one tap on repeat repeats the current track; the menu then
        // switches repeat to all tracks.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_IN), repeat.getColorFilter());
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The host keeps the same AudioService, so the reopened screen must show the modes the
        // service kept, in its menu and in the indicator's tint.
        controller.pause().stop().destroy();
        runServices();
        screen = open();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // Turning shuffle off from the menu sets the service's mode to SEQUENTIAL.
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off));
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        MivorioActivity screen = open();
        // Row 0 is an asset; its artist comes from the tags registered in setUp.
        contextItem(screen, 0, TRACK_INFO);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[0], text(dialog, R.id.title_text));
        assertEquals("Sabia " + files[0], text(dialog, R.id.artist_text));
        assertEquals(descriptions[0], text(dialog, R.id.description_text));
        dialog.dismiss();
        // Android prepares the dialog at each showDialog, Robolectric only when it creates it.
        screen.removeDialog(2);

        // Row 2 is the remote file; it has an album but no artist, so the artist heading is
        // hidden.
        contextItem(screen, 2, TRACK_INFO);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(titles[2], text(dialog, R.id.title_text));
        assertEquals("Garden", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        dialog.dismiss();
        screen.removeDialog(2);

        // Row 3 is the stream: the title joins the track title and the page's song with two line
        // separators, and the figures come from the status page, e.g. its first field 12 and fifth
        // field 9 give "Listeners: 12 / 9".
        contextItem(screen, 3, TRACK_INFO);
        dialog = ShadowDialog.getLatestDialog();
        // The dialog uses the platform's line separator.
        String nl = System.getProperty("line.separator");
        assertEquals(titles[3] + nl + nl + "Dawn chorus", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 / 9" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
    }

    /** A track whose asset cannot be opened is shown with its title and description alone. */
    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        // The screen expands its list and saves it; the saved list is then made to name an asset
        // the app does not have, and the next screen loads it.
        open();
        // The first open expanded and saved the playlist; the saved file's quoted name of the
        // first asset is replaced with "gone.wav".
        File saved = app.getFileStreamPath("Audio" + section() + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("\"" + files[0] + "\"", "\"gone.wav\"").getBytes(StandardCharsets.UTF_8));

        // The second screen loads the edited file, so row 0 now names an asset that cannot be
        // opened.
        MivorioActivity screen = open();
        contextItem(screen, 0, TRACK_INFO);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[0], text(dialog, R.id.title_text));
        assertEquals(descriptions[0], text(dialog, R.id.description_text));
        // With no tags read, the artist heading is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }

    /** A stream whose status page cannot be read is shown without its figures, and not asked again. */
    @Test
    public void remembersAStreamWhoseStatusPageCannotBeRead() throws Exception {
        // With no page, the server answers the status request with a 404.
        statusPage = null;
        MivorioActivity screen = open();
        // Two lookups of the same stream, with the dialog removed between them so that each lookup
        // prepares it anew.
        for (int lookup = 0; lookup < 2; lookup++) {
            contextItem(screen, 3, TRACK_INFO);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(titles[3], text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
            dialog.dismiss();
            screen.removeDialog(2);
        }
        // One request for both lookups: the failure is remembered and the page is not asked for
        // again.
        assertEquals(1, statusRequests.get());
    }

    /**
     * Turned while an asset's info is looked up, the screen prepares the wait dialog again before
     * its list is back.
     */
    @Test
    public void aLookupGoesOnAfterTheScreenIsTurned() throws Exception {
        ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screenClass());
        MivorioActivity screen = host.open(controller);
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are collected here instead of running, so the first one is still pending when
        // the screen is turned.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        contextItem(screen, 0, TRACK_INFO);

        controller.recreate();
        // Android then restores the wait dialog, preparing it again; Robolectric keeps no managed
        // dialogs, so it is shown here as the restore would.
        controller.get().showDialog(3);
        // Two lookups are queued: the one picked on the first screen, and the one the recreated
        // screen starts while it prepares the wait dialog again.
        assertEquals(2, lookups.size());
        // The inline executor is restored and the pending services are run, then only the
        // recreated screen's lookup is run and its result delivered.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        runServices();
        lookups.get(1).run();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], text(dialog, R.id.title_text));
        assertEquals("Sabia " + files[0], text(dialog, R.id.artist_text));
    }

    @Test
    public void aLookupWithoutATrackEndsWithTheErrorToast() throws Exception {
        MivorioActivity screen = open();
        // Asking for the wait dialog with no track chosen has nothing to look up.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The wait dialog is removed (Robolectric's removeDialog only forgets it).
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissions() throws Exception {
        // Storage is mounted, the WRITE_SETTINGS operation is refused and the storage permission
        // is denied, so setting a ringtone must go through both steps below.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MivorioActivity screen = open();

        // First the settings page for WRITE_SETTINGS, then the storage permission.
        contextItem(screen, 0, RINGTONE);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button sends the user to the system's write-settings page.
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The operation is allowed before the result comes back, so the screen can move on to
        // asking for the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission request is answered as granted, and the screen then sets the ringtone.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions in place, the notification sound is set without further questions.
        contextItem(screen, 1, NOTIFICATION);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Row 3 is the stream, which is refused as an alarm sound, and the alarm stays unset; the
        // asset in row 0 is then accepted.
        contextItem(screen, 3, ALARM);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        contextItem(screen, 0, ALARM);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrack() throws Exception {
        MivorioActivity screen = open();
        contextItem(screen, 2, SHARE);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", the track title and its remote URL.
        assertEquals("Listening to " + titles[2] + " " + remote, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsARemoteTrackToPlayItThenDeletesItAndCancelsADownload() throws Exception {
        // The remote URL gets a duration as well, so it can play once it has been downloaded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        MivorioActivity screen = open();
        contextItem(screen, 2, DOWNLOAD_AND_PLAY);
        // The downloaded file must hold exactly the bytes the server sent.
        File file = new File(cache.getCachePath(remote));
        assertTrue(cache.isCached(remote));
        assertArrayEquals(remoteBytes, Files.readAllBytes(file.toPath()));
        assertEquals(titles[2], text(screen, R.id.track_title));
        assertTrue(audio.isPlaying());

        contextItem(screen, 2, DELETE_DOWNLOAD);
        assertFalse(file.exists());
        assertFalse(cache.isCached(remote));

        // A cancel that reaches the downloader before it starts leaves no file.
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(DOWNLOAD);
        screen.onContextItemSelected(download);
        contextItem(screen, 2, CANCEL_DOWNLOAD);
        // The cancelled item keeps the CANCELLED state, and no file is written.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(remote).state);
        assertFalse(new File(cache.getCachePath(remote)).exists());
    }

    @Test
    public void playsInlineAndInBackgroundAndMarksUnlistened() throws Exception {
        MivorioActivity screen = open();
        // Inline play shows the track on the screen; background play of row 0 then changes the
        // service's now-playing text.
        contextItem(screen, 1, PLAY_INLINE);
        assertEquals(titles[1], text(screen, R.id.track_title));
        assertTrue(audio.isPlaying());
        contextItem(screen, 0, PLAY_BACKGROUND);
        assertEquals(titles[0], audio.getNowPlayingText());

        // A seek to 20,000 ms shows "0:20"; marking the track unlistened resets both the service's
        // position and the screen's time to 0:00.
        audio.seekTo(20000);
        idle();
        assertEquals("0:20", text(screen, R.id.time_current));
        contextItem(screen, 0, MARK_UNLISTENED);
        assertEquals("0:00", TimeFormatter.format(audio.getPosition()));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void refreshesItsPlaylistThroughTheManagerAndGoesToTheCurrentTrack() throws Exception {
        MivorioActivity screen = open();
        Menu menu = optionsMenu(screen);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the refresh runs, the menu item carries an action view, which is removed once the
        // expansion is done.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // peekNextStartedService leaves the intent in the queue, so runServices still hands it to
        // the manager.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(AA + "Audio" + section() + ".PlaylistManager.action.EXPAND", expand.getAction());
        runServices();
        assertNull(refresh.getActionView());
        // The manager stores its status in preferences named after the section; SAVED shows that
        // the expansion was also saved.
        assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(AA + "Audio" + section() + ".PlaylistManager", 0).getString("STATUS", null));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Nothing has played yet, so there is no current track to go to.
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheMainScreen() throws Exception {
        MivorioActivity screen = open();
        ActionBar actionBar = screen.getSupportActionBar();
        // The action bar shows the up arrow; choosing home starts the main screen and finishes
        // this one.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
