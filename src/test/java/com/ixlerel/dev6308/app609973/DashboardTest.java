/*
 * Checks the Dashboard launcher under Robolectric: its grid of entries and where each one leads,
 * that a landscape grid keeps its column count when detached and reattached, the store link with
 * its web fallback, and that the manifest registers exactly one Glide module. showDashboard
 * measures and lays out the grid at 1080 by 1920 by hand, so its item views exist as children
 * before a test reads or clicks them.
 */
package com.ixlerel.dev6308.app609973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private RecyclerView showDashboard(Dashboard dashboard) {
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    @Test
    public void launcherListsTheScreensAndOpensThem() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        RecyclerView grid = showDashboard(dashboard);
        // Five entries: the loop below clicks those listed in ScreenHarness.SCREENS, and child 4
        // is the store link that storeLinkOpensTheStoreOrItsWebPage clicks.
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals("Tones", ((TextView) grid.getChildAt(0)).getText().toString());

        for (int i = 0; i < ScreenHarness.SCREENS.length; i++) {
            grid.getChildAt(i).performClick();
            // Each click starts exactly one activity, which getNextStartedActivity takes off the
            // queue before the next click.
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(ScreenHarness.SCREENS[i], started.getComponent().getClassName());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridKeepsItsColumnsWhenShownAgain() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Detaching and reattaching twice checks that the span count survives each time the grid
        // is shown again, not just the first.
        for (int i = 0; i < 2; i++) {
            parent.removeView(grid);
            parent.addView(grid);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        }
    }

    @Test
    public void storeLinkOpensTheStoreOrItsWebPage() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        showDashboard(dashboard).getChildAt(4).performClick();
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The first choice is the store app's market: link for this package.
        assertEquals(Uri.parse("market://details?id=com.ixlerel.dev6308.app609973"), store.getData());

        // With no store app, the web page opens instead.
        Application app = RuntimeEnvironment.getApplication();
        // With activity checks on, starting an intent that no activity handles fails, so the
        // market: link has no target and only the registered browser can take the http link.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Running the link's intent again directly now has to fall back to the web page.
        new Googleplay_1582466886_94f9e02469().runIntent(dashboard);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.ixlerel.dev6308.app609973"),
                shadowOf(dashboard).getNextStartedActivity().getData());
    }

    @Test
    public void glideModuleIsRegistered() {
        // ManifestParser reads the Glide modules declared in the application's manifest meta-data.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
