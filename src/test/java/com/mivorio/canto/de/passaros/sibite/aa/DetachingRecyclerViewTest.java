/*
 * Checks that a section screen's list drops its adapter when removed from its parent and, after a
 * stop and restart of the screen, holds a new adapter with four items.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    /** A section's list lets its adapter go when it leaves the window; the screen rebuilds it on return. */
    @Test
    public void sectionListReleasesItsAdapterOffTheWindowAndGetsANewOneOnReturn() {
        ScreenHost host = new ScreenHost();
        ActivityController<Audio238756> controller = Robolectric.buildActivity(Audio238756.class);
        RecyclerView list = host.open(controller).findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        RecyclerView.Adapter<?> adapter = list.getAdapter();

        ViewGroup parent = (ViewGroup) list.getParent();
        int index = parent.indexOfChild(list);
        parent.removeView(list);
        // Removing the view from its parent is enough to clear the adapter.
        assertNull(list.getAdapter());

        parent.addView(list, index);
        // A full pause, stop, restart, start and resume cycle gives the screen its chance to
        // rebuild the list.
        controller.pause().stop().restart().start().resume();
        host.runServices();
        // A reference comparison: the restored adapter must be a new object, not the old one put
        // back.
        assertTrue(list.getAdapter() != adapter);
        assertEquals(4, list.getAdapter().getItemCount());
        host.close();
    }
}
