/*
 * Stand-in for the ad service the screens were built with; no ad SDK is part of this build,
 * so no ad is shown and the ad area is hidden.
 */
package com.ixlerel.dev6308.app609973;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
