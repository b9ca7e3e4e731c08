/*
 * Checks that MainActivity is the launcher entry, that its list shows one row per other activity
 * in the package, labelled with that activity's label and in package order, and that tapping a row
 * starts that activity.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher's screen lists every section in the build by title, and a tap opens it. */
    @Test
    public void launcherListsTheSectionsAndOpensTheOneTapped() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        PackageManager pm = main.getPackageManager();
        // Limiting resolution to this package makes the match come from this app's own launcher
        // entry.
        ResolveInfo launcher = pm.resolveActivity(launch.setPackage(main.getPackageName()), 0);
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);

        ListView list = main.findViewById(android.R.id.list);
        ActivityInfo[] activities = pm.getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Every activity except MainActivity gets one row.
        assertEquals(activities.length - 1, list.getCount());
        assertTrue(list.getCount() > 0);
        // Rows follow the order of the package's activity list, with MainActivity skipped and not
        // counted.
        int position = 0;
        for (ActivityInfo section : activities) {
            if (section.name.equals(MainActivity.class.getName())) continue;
            assertEquals(section.loadLabel(pm).toString(), list.getItemAtPosition(position));
            // A null view is enough; the position decides which screen starts.
            list.performItemClick(null, position, position);
            assertEquals(section.name, shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            position++;
        }
    }
}
