/*
 * Opens the store page named by a sub-link string resource, picking the store by the build flavour
 * MarketLinks reports. An Amazon build turns the sub-link into an item id and shows a toast if the
 * id is empty. An alternate-store build opens the mapped link only when it is non-empty. Any other
 * build pairs a market scheme link with a Play Store web link.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1587365880_82d08770b3 {
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources().getString(
                R.string.Googleplay_1587365880_82d08770b3_sublink);
        if (MarketLinks.isAmazonBuild()) {
            String itemId = MarketLinks.getAmazonItemId(subLink);
            if (itemId.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + itemId, "http://www.amazon.com/gp/mas/dl/" + itemId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateStoreBuild()) {
            String newLink = MarketLinks.getAlternateStoreLink(context, subLink);
            if (newLink != null && !newLink.equals("")) {
                MarketLinks.openLink(context, newLink, newLink);
            }
        } else {
            String marketUrl = "market://" + subLink;
            String webUrl;
            // The web prefix depends on the sub-link's start: details? and developer? map to the
            // apps path over http, dev? to the apps path over https, anything else to the store
            // root.
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/";
            } else if (subLink.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/";
            } else {
                webUrl = "http://play.google.com/store/";
            }
            MarketLinks.openLink(context, marketUrl, webUrl + subLink);
        }
    }
}
