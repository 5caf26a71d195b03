/*
 * Base screen behaviour shared by dashboard activities, with subclasses deciding through two
 * abstract flags whether the action bar is hidden and whether a content ad is loaded. On creation
 * it either hides the action bar or finds this activity's position in the drawer list, then
 * optionally loads an ad and always reports creation to AdManager. The options menu gets a share
 * item that starts a share intent; every other item goes to NavigationHelper first and then to the
 * superclass.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    private ImageView backgroundImage;
    /**
     * Position of this activity in the drawer name list; stays -1 when the action bar is hidden or
     * no drawer entry matches this class.
     */
    int currentIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.hide();
            }
        } else {
            // Find the position of this activity among the drawer activities, once
            if (currentIndex == -1) {
                String[] drawerFilenames = getDrawerActivityNames();
                String selectedDrawerFilename = getClass().getName();
                String qualifiedPrefix = getPackageName() + ".";
                // Drawer entries are short names, so each is prefixed with the package before
                // comparing; with package p and entries {A, B}, class p.B gives index 1, and the
                // loop stops at the first match.
                for (int i = 0, s = drawerFilenames.length; i < s; i++) {
                    String qualifiedName = qualifiedPrefix + drawerFilenames[i];
                    if (selectedDrawerFilename.equals(qualifiedName)) {
                        currentIndex = i;
                        break;
                    }
                }
            }
        }

        // The ad view is looked up only when the subclass allows ads, but AdManager is told of
        // every creation either way.
        if (shouldShowAds()) {
        AdManager.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
        }

        AdManager.onActivityCreated();

    }

    protected abstract boolean shouldHideActionBar();
    protected abstract boolean shouldShowAds();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The share item is added whether or not inflation ran, then the superclass gets the menu
        // too.
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Share button in the top navigation
        MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                R.string.options_menu_share);
        // Shown in the action bar only if there is room, otherwise it stays in the overflow menu.
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both drawables and the field drops the image view's references once the
        // activity is gone.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle share
        if (item.getItemId() == R.id.share) {
            // Share this app
            startActivity(MarketLinks.createShareIntent(this));
            // Consuming the share click here keeps it from also reaching the navigation handler.
            return true;
        }
            // Otherwise, do the navigation
            return NavigationHelper.handleOptionsItem(this, item)
                    || super.onOptionsItemSelected(item);

    }

}
