/*
 * Static helpers that read a boolean resource flag and the display width from a context's
 * resources.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether grids adapt their column count to their width (R.bool.use_adaptive_columns).
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * Width in raw pixels from the resources' display metrics, not in dp.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
