package com.ixlerel.dev6308.app609973;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens store links; this build targets Google Play. */
final class MarketLauncher {

    /**
     * Both store checks are fixed to false in this build.
     */
    static boolean isAmazonMarket() {
        return false;
    }

    static boolean isCafeBazaarMarket() {
        return false;
    }

    /** Turns a Play "details?id=pkg" link into Amazon's "android?p=pkg", or "" when it can't. */
    static String convertToAmazonLink(String sublink) {
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
    }

    /** Turns a Play "details?id=pkg" link into a Cafe Bazaar app link, or null when it can't. */
    static String convertToCafeBazaarLink(Context context, String sublink) {
        return sublink.startsWith("details?id=") ? "bazaar://" + sublink : null;
    }

    /** Views the primary link, or the fallback when no app handles the primary one. */
    static boolean openLink(Context context, String primaryUri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(context, primaryUri));
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, fallbackUri));
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
