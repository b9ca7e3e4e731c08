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

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio242786Test extends SectionScreenTest {
    @Override
    protected String section() {
        return "242786";
    }

    /** Asks for the track info of a row, as its context menu item does, and returns the dialog. */
    private Dialog trackInfo(MivorioActivity screen, int row) {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(TRACK_INFO);
        screen.onContextItemSelected(info);
        runServices();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // The track server the base test starts answers the status page with an error.
        Field field = SectionScreenTest.class.getDeclaredField("server");
        field.setAccessible(true);
        AtomicInteger asked = new AtomicInteger();
        ((HttpServer) field.get(this)).createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        MivorioActivity screen = open();
        Dialog dialog = trackInfo(screen, 3);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        screen.removeDialog(2);

        dialog = trackInfo(screen, 3);
        assertEquals(titles[3], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, asked.get());
    }
}
