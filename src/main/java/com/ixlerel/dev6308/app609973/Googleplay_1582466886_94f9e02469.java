/*
 * Opens the store link held in a string resource, in Amazon, Cafe Bazaar or Google Play form
 * depending on MarketLauncher's checks. Each branch passes an app link and a web link to
 * MarketLauncher.openLink.
 */
package com.ixlerel.dev6308.app609973;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1582466886_94f9e02469 {

    public void runIntent(Context context) {
        final String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1582466886_94f9e02469_sublink);

        if (MarketLauncher.isAmazonMarket()) {
            final String amazonApp = MarketLauncher.convertToAmazonLink(sublink);
            // An empty conversion shows a toast instead of opening anything.
            if(amazonApp.length() > 0) {
                final String amazonAppStr = "amzn://apps/" + amazonApp;
                final String amazonStoreStr = "http://www.amazon.com/gp/mas/dl/" + amazonApp;

                MarketLauncher.openLink(context, amazonAppStr, amazonStoreStr);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isCafeBazaarMarket()) {
            final String cafeBazaarApp = MarketLauncher.convertToCafeBazaarLink(context, sublink);
            // A null or empty result does nothing, with no message shown.
            if (cafeBazaarApp != null && !cafeBazaarApp.equals("")) {
                MarketLauncher.openLink(context, cafeBazaarApp, cafeBazaarApp);
            }
        } else {
            final String playStoreStr  = "market://" + sublink;
            String base = "http://play.google.com/store/";

            if(sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                base += "apps/";
            } else if (sublink.startsWith("dev?")) {
                base = "https://play.google.com/store/apps/";
            }

            final String playStoreWeb  = base + sublink;

            MarketLauncher.openLink(context, playStoreStr, playStoreWeb);
        }
    }
}
