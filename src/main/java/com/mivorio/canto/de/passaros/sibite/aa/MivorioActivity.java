package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: inflates the screen's layout through the setContentView() hook, runs the
 * toolbar (title, colours, up navigation to the parent screen named by getParentClassNamesArray)
 * and calls the delayed ad hook once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final String TAG = "MivorioActivity";

    /** The one UI style the screens of this build come in. */
    private static final String UI_STYLE = "material";

    private static final long AD_DELAY_MS = 1000;

    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can return to one of its parent screens: a parent class that this
     * app declares, shown in the given UI style.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            return UI_STYLE.equals(style) && activity.getParentComponent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        adHandler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedValue value = new TypedValue();
            int toolbarColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
            if (toolbarColor != -1 && getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            // -1: no text colour of its own, the screen takes its theme's.
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stand-in for the analytics service, which is not part of this build.
        Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Inflates the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens' options-menu helper: they inflate their own items, then hand the menu here.
     * withAppItems asks for the app-wide items too; this build has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = getParentComponent();
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class name that names an activity of this app, or null. */
    ComponentName getParentComponent() {
        for (String name : getParentClassNamesArray()) {
            ComponentName component = new ComponentName(this, name);
            try {
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this build; try the next one
            }
        }
        return null;
    }

    /** Called a moment after the screen is created, when ads may load. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True when the screen colours the status bar with its toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens that up navigation may return to, the first declared one wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the toolbar's colours are known; -1 stands for a colour that is not known. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }
}
