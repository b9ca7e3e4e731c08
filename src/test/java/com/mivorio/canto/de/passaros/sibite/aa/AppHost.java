package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test: starts the launcher under Robolectric, its host here,
 * and prints what its screen shows; with -Dsection=TITLE it taps that section and prints the
 * section's screen, with its services run by ScreenHost. Surefire runs it only when asked with
 * -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main);
        String section = System.getProperty("section");
        if (section == null || section.isEmpty()) {
            return;
        }
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (section.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                ScreenHost host = new ScreenHost();
                Activity screen = host.open(shadowOf(main).getNextStartedActivity());
                View rows = screen.findViewById(R.id.recycler);
                if (rows != null) {
                    // lays the rows out, as a device's first frame would
                    rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                    rows.layout(0, 0, 480, 1600);
                }
                print(screen);
                host.close();
                return;
            }
        }
        System.out.println("No section titled \"" + section + "\"");
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            // every row, also those scrolled out of sight
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
