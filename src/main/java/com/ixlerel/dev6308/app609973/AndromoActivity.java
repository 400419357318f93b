package com.ixlerel.dev6308.app609973;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * titles the action bar, offers Up to the first parent screen that can be loaded and hands the
 * toolbar colours to the subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds whether one of an activity's parent screens exists in this app. */
    static class ParentChecker {
        /**
         * The style argument does not change the answer; a screen counts as reachable when
         * findParent returns a class.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }

    /**
     * Returns the first name in getParentClassNamesArray that loads as an Activity other than this
     * screen's own class. Names that fail to load are skipped. Returns null for an empty array or
     * when no name qualifies.
     */
    static Class<?> findParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class<?> cls = Class.forName(name);
                if (android.app.Activity.class.isAssignableFrom(cls) && cls != activity.getClass()) {
                    return cls;
                }
            } catch (ClassNotFoundException e) {
                // Not part of this app; try the next one.
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The hook runs before the action bar is read, so any action bar it sets up is the one
        // configured below.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows only when the subclass reports a reachable parent; the default is
                // false.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The subclass has inflated its views by now; -1 leaves the title colour to the subclass.
        TypedValue value = new TypedValue();
        // primaryColor is also -1 when the theme has no colorPrimary.
        int primaryColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        onToolbarSwatchReady(primaryColor, -1);

        // This is posted to the main looper so it runs after the current creation steps; it is
        // skipped if the screen is finishing by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * menuInflater and useDefaultItems are not used here; the result is the platform default.
     */
    boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean useDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                // CLEAR_TOP reuses a parent already in the task and drops the screens above it.
                // This screen finishes either way, so Up with no loadable parent acts like Back.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
