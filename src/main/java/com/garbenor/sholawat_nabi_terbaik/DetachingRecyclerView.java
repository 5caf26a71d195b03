/*
 * A RecyclerView that empties its adapter when removed from its window, so the adapter and its
 * views are no longer held by the detached list.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clear the adapter to help avoid memory leaks.
        swapAdapter(null, true);
    }
}
