/*
 * Launches MainActivity under Robolectric and checks the dashboard it builds: action bar, three
 * grid rows, ad registration, menu and row navigation, market links with their fallbacks, Glide's
 * decode format, adaptive span counts, teardown and the one-time texture-limit recording. Started
 * activities are read back one at a time from the shadow activity's queue.
 */
package com.garbenor.sholawat_nabi_terbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView grid;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume to visible, so the grid has
        // laid out its rows.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.recyclerView);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithTitleEntriesAdAndIndex() {
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Sholawat Nabi Terbaik", activity.getSupportActionBar().getTitle().toString());
        // Three rows are attached; the second is the rate link.
        assertEquals(3, grid.getChildCount());
        assertEquals("Rate this app", ((TextView) grid.getChildAt(1)).getText().toString());
        // AdManager keeps static state: the content ad layout must be this activity's view.
        assertSame(activity.findViewById(R.id.contentAdLayout), AdManager.contentAdLayout);
        assertTrue(AdManager.activitiesCreated > 0);
        assertEquals(0, activity.currentIndex);
    }

    @Test
    public void shareStartsTheChooser() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.garbenor.sholawat_nabi_terbaik"));
    }

    @Test
    public void optionsItemAndGridTapOpenTheirTargets() {
        // Both the home item and the first grid row relaunch MainActivity itself.
        shadowOf(activity).clickMenuItem(R.id.nav_home);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        grid.getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }

    @Test
    public void rateLinkViewsTheAppsMarketPage() {
        grid.getChildAt(1).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.garbenor.sholawat_nabi_terbaik", view.getDataString());
    }

    @Test
    public void moreAppsLinkViewsTheDevelopersMarketPage() {
        shadowOf(activity).clickMenuItem(R.id.nav_more);
        assertEquals("market://developer?id=Garbenor", nextStarted().getDataString());
    }

    @Test
    public void linkFallsBackToTheWebThenToAToast() {
        // With activity checking on, an intent that no activity resolves throws instead of being
        // recorded; only the web address gets a resolver, so the market intent fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.garbenor.sholawat_nabi_terbaik";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // This link falls back to its web address, which now resolves; the next has no resolvable
        // target and must end in a toast with nothing started.
        new Googleplay_1587365833_b4242facd2().runIntent(activity);
        assertEquals(web, nextStarted().getDataString());

        new Googleplay_1587365880_82d08770b3().runIntent(activity);
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(activity)));
    }

    @Test
    public void spanCountFollowsTheRecyclerWidth() {
        RecyclerView recycler = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // 5 * width is computed before / 2, so integer division drops at most a .5 remainder.
        frame.addView(recycler, new FrameLayout.LayoutParams(5 * activity.getResources().getDisplayMetrics().widthPixels / 2, 100));
        activity.setContentView(frame);
        // Running the main looper performs the layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        // Screen width / 2 is closest to the item width at 5 spans of 2.5 screen widths.
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void gridDropsItsAdapterWhenTheScreenGoes() {
        controller.pause().stop().destroy();
        assertNull(grid.getAdapter());
    }

    @Test
    public void textureLimitsAreRecordedOnceOnAHardwareDraw() {
        // -1 cannot be a recorded size, so an equal value afterwards proves this draw wrote it.
        TextureLimits.maxWidth = -1;
        View root = (View) grid.getParent();
        // The root draws at first and turns its drawing off once it has recorded, which keeps the
        // recording to one time.
        assertFalse(root.willNotDraw());
        // A RenderNode's recording canvas is hardware-accelerated, unlike a bitmap canvas, so the
        // view's draw takes the hardware case.
        RenderNode node = new RenderNode("screen");
        node.setPosition(0, 0, 100, 100);
        RecordingCanvas hardware = node.beginRecording();
        root.draw(hardware);
        node.endRecording();
        assertEquals(hardware.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertTrue(root.willNotDraw());
    }
}
