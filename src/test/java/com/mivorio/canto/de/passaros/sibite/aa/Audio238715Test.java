package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio238715, whose arrays (a remote file and a live stream, no asset) do not fit the
 * section-screen base: opened from the main screen, with the services run by ScreenHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio238715Test {
    private ScreenHost host;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio238715_cache.dat", null);
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Activity openFromTheMainScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = main.findViewById(android.R.id.list);
        for (int i = 0; i < sections.getCount(); i++) {
            if ("Bird songs 238715".equals(sections.getItemAtPosition(i))) {
                sections.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Audio238715.class.getName(), intent.getComponent().getClassName());
        return host.open(intent);
    }

    private static String rowTitle(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        View row = list.findViewHolderForAdapterPosition(index).itemView;
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensFromTheMainScreenWithItsTracks() {
        Activity screen = openFromTheMainScreen();
        assertEquals("Bird songs 238715", screen.getTitle().toString());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote song", rowTitle(screen, 0));
        assertEquals("Live from the garden", rowTitle(screen, 1));
    }

    /** The tags of the remote file fill the info dialog. */
    @Test
    public void showsTheTagsOfItsRemoteTrack() {
        String remote = host.app.getResources().getStringArray(R.array.Audio238715_track_files)[0];
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabia");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
        Activity screen = openFromTheMainScreen();
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        host.runServices();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sabia", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1998", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }
}
