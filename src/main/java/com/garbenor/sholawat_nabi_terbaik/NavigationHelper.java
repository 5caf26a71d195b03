package com.garbenor.sholawat_nabi_terbaik;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

/**
 * Opens the app's navigation entries, listed in R.array.drawer_activity_names.
 */
final class NavigationHelper {
    /**
     * Options-menu item ids of the navigation entries, in the order of their names.
     */
    private static final int[] OPTIONS_ITEM_IDS = {R.id.nav_home, R.id.nav_rate, R.id.nav_more};

    private NavigationHelper() {
    }

    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        for (int i = 0; i < OPTIONS_ITEM_IDS.length; i++) {
            if (OPTIONS_ITEM_IDS[i] == item.getItemId()) {
                open(activity, i);
                return true;
            }
        }
        return false;
    }

    static void open(Activity activity, int index) {
        String name = activity.getResources().getStringArray(R.array.drawer_activity_names)[index];
        if ("Googleplay_1587365833_b4242facd2".equals(name)) {
            new Googleplay_1587365833_b4242facd2().runIntent(activity);
        } else if ("Googleplay_1587365880_82d08770b3".equals(name)) {
            new Googleplay_1587365880_82d08770b3().runIntent(activity);
        } else {
            activity.startActivity(new Intent().setClassName(activity,
                    activity.getPackageName() + "." + name));
        }
    }
}
