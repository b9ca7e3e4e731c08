package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class Audio242791Test extends SectionScreenTest {
    @Override
    protected String section() {
        return "242791";
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // The track server answers every request with 404, counting them.
        Field field = SectionScreenTest.class.getDeclaredField("server");
        field.setAccessible(true);
        HttpServer server = (HttpServer) field.get(this);
        AtomicInteger requests = new AtomicInteger();
        server.removeContext("/");
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        MivorioActivity screen = open();
        RoboMenuItem trackInfo = new RoboMenuItem(3);
        trackInfo.setGroupId(TRACK_INFO);

        for (int lookup = 0; lookup < 2; lookup++) {
            screen.removeDialog(2);
            screen.onContextItemSelected(trackInfo);
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(titles[3], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
            dialog.dismiss();
        }
        assertEquals(1, requests.get());
    }
}
