package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio242797Test extends SectionScreenTest {
    @Override
    protected String section() {
        return "242797";
    }

    /** The stream's server answers its status page with an HTTP error: the stream shows without
     * figures, and the next lookup of that stream does not ask again. */
    @Test
    public void aStreamWhoseServerHasNoStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        station.start();
        try {
            Audio242797 screen = (Audio242797) open();
            AudioItem quiet = new AudioItem("http://127.0.0.1:" + station.getAddress().getPort() + "/stream",
                    "Quiet garden", "A stream with no figures.", AudioItem.TrackType.STREAM);
            for (int lookup = 0; lookup < 2; lookup++) {
                screen.pendingItem = quiet;
                screen.showDialog(3);
                idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertEquals("Quiet garden", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                dialog.dismiss();
                screen.removeDialog(2);
            }
            assertEquals(1, asked.get());
        } finally {
            station.stop(0);
        }
    }
}
