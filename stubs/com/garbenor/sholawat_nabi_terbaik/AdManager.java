/*
 * Stand-in for the app's door to its ad network, which is not part of this build. It serves no
 * ad: it only keeps the layout an ad was asked for and counts the screens created.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    static LinearLayout contentAdLayout;
    static int activitiesCreated;

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        contentAdLayout = layout;
    }

    static void onActivityCreated() {
        activitiesCreated++;
    }
}
