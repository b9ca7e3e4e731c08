/*
 * Builds the home list from the app's own manifest, which holds every declared activity except
 * this one. Each entry is titled by its label, and a tap starts that activity by class name.
 * sections and the adapter's titles are filled in the same loop, so a list position indexes both.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen ("activity 000"), parent of every section: lists the section screens that the
 * manifest declares, by title, and opens the one tapped.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    private final List<ActivityInfo> sections = new ArrayList<ActivityInfo>();

    @Override
    protected void setContentView() {
        setToolbarTitle(R.string.app_name);
        List<String> titles = new ArrayList<String>();
        try {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skips this class by its full name, so the home screen is never listed as a
                // section of itself.
                if (!info.name.equals(getClass().getName())) {
                    sections.add(info);
                    titles.add(String.valueOf(info.loadLabel(pm)));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is looked up, so this exception is not expected. It is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is valid for sections because each title was added alongside its
        // ActivityInfo.
        startActivity(new Intent().setClassName(this, sections.get(position).name));
    }
}
