package com.garbenor.sholawat_nabi_terbaik;

/**
 * The launcher: the dashboard with its action bar and a content ad.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }
}
