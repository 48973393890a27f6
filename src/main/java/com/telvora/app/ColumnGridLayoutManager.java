package com.telvora.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that, on large displays, raises the number of columns
 * above the given default so that the columns keep roughly the width they
 * would have on the full display with the default number of columns.
 *
 * Requires knowing which recycler view it's attached to, as the column count
 * depends on the recycler view's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Create a new ColumnGridLayoutManager.
     *
     * @param context       The current context.
     * @param columnCount   The default number of columns.
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * The number of columns last set on this grid from outside.  Used for recalculating
     * the span count in {@link ColumnLayoutListener} if the layout width
     * hasn't been calculated yet.
     */
    protected int columnCount;

    /**
     * The recycler view this layout manager is attached to, if any.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<RecyclerView>(null);

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set from outside is the default that the next calculation starts from. Computed
        // counts are set through super.setSpanCount, so they don't replace it.
        this.columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Set the actual span count to whatever the number is now.
        super.setSpanCount(calculateSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Calculates a number of columns for the recycler view to use.
     * This is based on the width returned by {@link RecyclerView#getWidth()}.
     */
    protected final int calculateSpanCount(int widthSpanCount) {

        // If the recycler view is being re-inflated, it will have no width.
        // If this is the case, set up a listener to adjust the column count
        // when the width is no longer 0.
        RecyclerView recycler = recyclerViewRef.get();
        // Held weakly and cleared on detach so the layout manager never keeps a detached view
        // alive.
        if (recycler == null) {
            // The recycler isn't set yet, so just return the current span.
            return widthSpanCount;
        } else if (recycler.getWidth() == 0) {
            // Redo the calculation once the recycler view has been laid out.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recycler));
            return widthSpanCount;
        }

        final Context context = recycler.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int width = recycler.getWidth();

            // The column width we aim for.
            final int targetWidth = DisplayUtils.getScreenWidth(context) / widthSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int bestCount = widthSpanCount;
            int previousDiff = Integer.MAX_VALUE;
            // Try the default and up to eight more columns, stopping as soon
            // as the column width starts moving away from the target.
            for (int i = 0; i < 9; i++) {
                final int candidate = widthSpanCount + i;
                // Integer division. For example, with a screen width of 1200, a view width of 1200
                // and a default of 2, the target is 600. Two columns give a diff of 0 and three
                // give 200, which is worse, so 2 is returned.
                final int currentDiff = Math.abs((width / candidate) - targetWidth);
                if (currentDiff < bestDiff) {
                    bestCount = candidate;
                    bestDiff = currentDiff;
                } else if (currentDiff > previousDiff) {
                    return bestCount;
                }
                previousDiff = currentDiff;
            }
            return bestCount;
        }
        return widthSpanCount;
    }

    /**
     * Recalculates the span count once the recycler view has been laid out,
     * then removes itself.
     */
    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        private RecyclerView recyclerView;

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recycler = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean). Older versions
            // need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
        }
    }
}
