/*
 * Registers itself on LocalBroadcastManager for the given actions at construction and appends each
 * delivery to a list; await consumes one match, while actions only reads.
 */
package com.garbenor.sholawat_nabi_terbaik;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects local broadcasts, delivered as the main looper runs.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Package-visible so a caller can clear it between rounds, as the downloader test does.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // DEFAULT is added because an intent that carries categories matches only if the filter
        // lists every one of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Runs the main looper until a broadcast of that action arrives, and takes it from the list.
     */
    Intent await(String action) throws InterruptedException {
        // Polls for up to 10 s, sleeping 10 ms between passes so worker threads can advance.
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Returning right after the removal means the loop never goes on over a
                    // changed list, and each broadcast satisfies one await only.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No broadcast " + action + " in " + received);
    }

    /**
     * The actions received so far, after the main looper has run.
     */
    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
