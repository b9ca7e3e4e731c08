package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio242799Test extends SectionScreenTest {
    @Override
    protected String section() {
        return "242799";
    }

    /**
     * A track whose asset cannot be opened (its playlist file names one the build has not): the
     * wait dialog gives way to the track info from the playlist alone.
     */
    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnInfo() throws Exception {
        Audio242799 screen = (Audio242799) open();
        screen.pendingItem = new AudioItem("missing.wav", "Lost call", "No file for it.", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lost call", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("No file for it.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
