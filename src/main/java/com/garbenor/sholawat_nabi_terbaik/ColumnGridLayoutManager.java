/*
 * Sets a RecyclerView grid's span count from its measured width each time the grid is attached.
 * When the width is still 0, a one-shot global layout listener runs the calculation again after
 * layout. When ScreenUtils enables adaptive columns, the manager tries the current count and up to
 * eight more, and picks the one whose item width comes closest to the screen width divided by the
 * current count. Otherwise the span count stays unchanged. The RecyclerView is held by weak
 * reference and cleared on detach, so computeSpanCount returns its argument unchanged while no
 * view is attached.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
* A custom GridLayoutManager that supports automatically calculating the number of spans based on the screen width.
*/
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Kept in step with the superclass by the setSpanCount override and used as the base count for
     * each recalculation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        // The width is 0 before the first layout, so the calculation is deferred and this call
        // returns the count unchanged.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            // Determine per-span item width to use in calculations of best number of spans to use.
            final boolean thumbnailSingleSpan = ScreenUtils.useAdaptiveColumns(context);
            if (thumbnailSingleSpan) {
                final int recyclerViewWidth = recyclerView.getWidth();
                final int screenWidth = ScreenUtils.getScreenWidth(context);
                // Example: screen 720, span count 2, RecyclerView 1080 gives a base of 360; i=0
                // gives width 540 (diff 180), i=1 gives 360 (diff 0, best count 3), and i=2 gives
                // 270 (diff 90, more than 0), so the loop stops and the result is 3.
                final int baseMaxWidthPerItem = screenWidth / spanCount;

                // Starting at our lowest-so-far diff, see if we can get a better thumbnail width per screen
                int bestDiff = Integer.MAX_VALUE;
                int bestSpanCount = spanCount;
                final int maxAdditionalSpanCount = 9;
                int itemWidth;
                // prevDiff is updated to the best diff after each step, so the loop stops at the
                // first diff worse than the best so far.
                for (int i = 0, prevDiff = bestDiff; i < maxAdditionalSpanCount; i++, prevDiff = bestDiff) {
                    itemWidth = recyclerViewWidth / (spanCount + i);

                    final int diff = Math.abs(itemWidth - baseMaxWidthPerItem);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestSpanCount = spanCount + i;
                    } else if (diff > prevDiff) {
                        // Break early when it is evident that the diff is no longer converging to zero anymore.
                        break;
                    }
                }
                return bestSpanCount;
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it runs once, then recalculates; if the width is still 0,
         * computeSpanCount registers a new listener. The cast expects the view's layout manager to
         * be a GridLayoutManager.
         */
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older releases use the
            // deprecated method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver()
                    .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }


}
