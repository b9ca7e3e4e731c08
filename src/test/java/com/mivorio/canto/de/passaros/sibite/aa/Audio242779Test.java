package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio242779Test extends SectionScreenTest {
    @Override
    protected String section() {
        return "242779";
    }

    /** The track server the base test starts. */
    private HttpServer server() throws ReflectiveOperationException {
        Field field = SectionScreenTest.class.getDeclaredField("server");
        field.setAccessible(true);
        return (HttpServer) field.get(this);
    }

    /** Asks for the track info of a row, as its context menu item does, and returns the dialog. */
    private Dialog trackInfo(MivorioActivity screen, int row) {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(TRACK_INFO);
        screen.onContextItemSelected(info);
        runServices();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server().createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        MivorioActivity screen = open();
        Dialog dialog = trackInfo(screen, 3);
        assertEquals(titles[3], text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        screen.removeDialog(2);

        dialog = trackInfo(screen, 3);
        assertEquals(titles[3], text(dialog, R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        // The screen expands its list and saves it; the saved list is then made to name an asset
        // the app does not have, and the next screen loads it.
        open();
        File saved = app.getFileStreamPath("Audio242779_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("\"" + files[0] + "\"", "\"gone.wav\"").getBytes(StandardCharsets.UTF_8));

        Dialog dialog = trackInfo(open(), 0);
        assertEquals(titles[0], text(dialog, R.id.title_text));
        assertEquals(descriptions[0], text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }
}
