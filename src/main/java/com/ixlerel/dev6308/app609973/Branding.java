package com.ixlerel.dev6308.app609973;

import android.content.Context;

/**
 * The app's name for the audio screens' share texts. The id from getBrandNameId is only passed
 * back to getBrandName.
 */
final class Branding {

    private Branding() {
    }

    /**
     * The context is not used; every build answers with app_name.
     */
    static int getBrandNameId(Context context) {
        return R.string.app_name;
    }

    static String getBrandName(Context context, int id) {
        return context.getString(id);
    }
}
