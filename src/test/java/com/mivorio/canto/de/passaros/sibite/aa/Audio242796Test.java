package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The section screen Audio242796, opened from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio242796Test {

    @Test
    public void opensFromTheMainScreenWithItsTracks() {
        Application app = RuntimeEnvironment.getApplication();
        // Playback and cache are not part of this test: the screen runs without them.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = main.findViewById(android.R.id.list);
        for (int i = 0; i < sections.getCount(); i++) {
            if ("Bird songs 242796".equals(sections.getItemAtPosition(i))) sections.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<Audio242796> controller = Robolectric.buildActivity(Audio242796.class, intent).setup();
        // The screen's playlist manager builds the list from its arrays.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (Audio242796_PlaylistManager.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(Audio242796_PlaylistManager.class, started).create().get().onHandleIntent(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        Audio242796 screen = controller.get();
        assertEquals("Bird songs 242796", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        String[] titles = {"Morning call", "Evening call", "Remote song", "Live from the garden"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
        controller.pause().stop().destroy();
    }
}
