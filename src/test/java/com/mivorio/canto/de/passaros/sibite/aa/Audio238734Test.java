package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio238734Test extends SectionScreenTest {
    @Override
    protected String section() {
        return "238734";
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnInfo() throws Exception {
        MivorioActivity screen = open();
        // The screen and the player share the playlist; its first asset is now gone.
        audio.getPlaylist().getItem(0).uri = "missing.wav";
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(TRACK_INFO);
        screen.onContextItemSelected(info);
        runServices();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(descriptions[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }
}
