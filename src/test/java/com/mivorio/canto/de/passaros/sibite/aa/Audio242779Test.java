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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio242779Test extends SectionScreenTest {
    @Override
    protected String section() {
        return "242779";
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        // The screen expands its list and saves it; the saved list is then made to name an asset
        // the app does not have, and the next screen loads it.
        open();
        File saved = app.getFileStreamPath("Audio242779_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("\"" + files[0] + "\"", "\"gone.wav\"").getBytes(StandardCharsets.UTF_8));

        MivorioActivity screen = open();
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
