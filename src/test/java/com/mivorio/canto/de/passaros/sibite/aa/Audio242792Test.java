package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio242792Test extends SectionScreenTest {
    @Override
    protected String section() {
        return "242792";
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsOwnTitleAndDescription() throws Exception {
        Audio242792 screen = (Audio242792) open();
        screen.pendingItem = new AudioItem("missing.wav", "Lost call", "A track that is not there.",
                AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lost call", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A track that is not there.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }
}
