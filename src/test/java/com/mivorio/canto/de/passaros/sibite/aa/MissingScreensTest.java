package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The four section screens written anew (238729, 238741, 242769, 242793): each opens from the
 * main screen, gets its playlist through its playlist manager, lists it, and shows the track info
 * of an asset (its tags) and of a live stream (its server's status page, served here on
 * 127.0.0.1) through its own helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {
    private Application context;
    private HttpServer server;
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The lookups' background work runs when they are executed; results wait on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The stream's server, where the screens' arrays point
        Uri stream = Uri.parse(context.getString(R.string.track_server_live_stream));
        // The port the settings name; another test run on this machine may hold it a moment
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress(stream.getHost(), stream.getPort()), 0);
            } catch (BindException e) {
                if (tries == 300) throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Dawn chorus</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
        DataSource.reset();
    }

    @Test
    public void audio238729() throws Exception {
        checkScreen("238729", "2019");
    }

    @Test
    public void audio238741() throws Exception {
        checkScreen("238741", "2019");
    }

    @Test
    public void audio242769() throws Exception {
        checkScreen("242769", "2019");
    }

    /** This screen shows the genre where the others show the year. */
    @Test
    public void audio242793() throws Exception {
        checkScreen("242793", "Nature");
    }

    private void checkScreen(String number, String yearSlot) throws Exception {
        AssetFileDescriptor asset = context.getAssets().openFd(
                "Audio" + number + "/playlist_720932_688754_" + number + "/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabia");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
        asset.close();

        // Opens from the main screen by its title
        Activity main = host.open(Robolectric.buildActivity(MainActivity.class));
        ListView sections = main.findViewById(android.R.id.list);
        int position = 0;
        while (!("Bird songs " + number).equals(sections.getItemAtPosition(position))) {
            position++;
        }
        sections.performItemClick(null, position, position);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("com.mivorio.canto.de.passaros.sibite.aa.Audio" + number, opened.getComponent().getClassName());
        // No saved playlist yet: the manager answers the load, then expands the arrays
        Activity screen = host.open(opened);

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        assertEquals(4, list.getChildCount());
        assertEquals("Morning call", rowText(list, 0, R.id.row_title));
        assertEquals("Live from the garden", rowText(list, 3, R.id.row_title));

        // An asset: its tags
        Dialog info = lookUp(screen, list, 0);
        assertEquals("Morning call", dialogText(info, R.id.title_text));
        assertEquals("Sabia", dialogText(info, R.id.artist_text));
        assertEquals(yearSlot, dialogText(info, R.id.year_text));
        assertEquals("A short tone at 440 Hz.", dialogText(info, R.id.description_text));

        // A live stream: its server's figures. Robolectric prepares a managed dialog only when it
        // creates it (Android prepares it on every show), so the first one is dropped
        screen.removeDialog(2);
        info = lookUp(screen, list, 3);
        assertEquals("Live from the garden\n\nDawn chorus", dialogText(info, R.id.title_text));
        String figures = dialogText(info, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Stream is online\nListeners: 12 / 9\nPeak listeners: 40"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Picks "Track info" from the row's context menu and returns the info dialog it ends in. */
    private static Dialog lookUp(Activity screen, RecyclerView list, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        MenuItem trackInfo = menu.getItem(0);
        assertEquals("Track info", trackInfo.getTitle().toString());
        screen.onContextItemSelected(trackInfo);
        ScreenHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
