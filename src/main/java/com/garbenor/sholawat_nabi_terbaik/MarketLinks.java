package com.garbenor.sholawat_nabi_terbaik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the store this build is made for.
 */
final class MarketLinks {
    /**
     * Build settings: this is the Google Play build.
     */
    private static final boolean AMAZON_BUILD = false;
    private static final boolean ALTERNATE_STORE_BUILD = false;

    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLinks() {
    }

    static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    static boolean isAlternateStoreBuild() {
        return ALTERNATE_STORE_BUILD;
    }

    /**
     * The app id of a "details?id=" link, or "" for any other link.
     */
    static String getAmazonItemId(String subLink) {
        if (!subLink.startsWith(DETAILS_PREFIX)) {
            return "";
        }
        String id = subLink.substring(DETAILS_PREFIX.length());
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /**
     * Alternate stores answer market:// links to an app's page; they have no developer pages, so
     * any other link gives null.
     */
    static String getAlternateStoreLink(Context context, String subLink) {
        return getAmazonItemId(subLink).length() > 0 ? "market://" + subLink : null;
    }

    static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name)
                + " http://play.google.com/store/apps/" + DETAILS_PREFIX + context.getPackageName());
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }

    /**
     * Views the market URL, or the web URL where no app takes it, or shows a toast where neither
     * can be opened.
     */
    static void openLink(Context context, String marketUrl, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
