package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its column count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so the manager never keeps a detached view alive. It is cleared again in
     * onDetachedFromWindow().
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The last span count set. It is passed as minColumns on each recalculation, so recalculating
     * never lowers the count.
     */
    protected int spanCount;

    /**
     * Constructor.
     *
     * @param context    The context.
     * @param spanCount  Initial number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * One-shot listener: it removes itself on the first layout, then recomputes the span count
     * once the width is known.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout()
        {
            // Before API 16 the removal method had the older, deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Calculate the number of columns that will be needed to fill up
     * the RecyclerView's interior.
     *
     * @param minColumns  Minimum number of columns.
     * @return The number of columns to use.
     */
    protected final int calculateSpanCount(int minColumns)
    {
        // If the view is no longer attached to the window, then the best
        // we can do here is use the column count as supplied.

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return minColumns;

        // If the view hasn't been laid out yet, its width will still be zero
        // at this point, in which case we delay attempting to get the width
        // until it's available.

        if (recyclerView.getWidth() == 0)
        {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // Every call made while the width is 0 adds another listener.
            observer.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return minColumns;
        }

        Context context = recyclerView.getContext();

        // Only tablets adapt. Other devices keep minColumns.
        if (ScreenUtils.isTablet(context))
        {
            int viewWidth = recyclerView.getWidth();

            // Iterate over the column counts from minColumns upwards and choose the one
            // that yields a column width closest to the target width.

            final int target = ScreenUtils.getScreenWidth(context) / minColumns;

            final int threshold = Integer.MAX_VALUE;
            final int maxColLen       = 9;

            int columnCount           = minColumns;
            int minDistance           = threshold;
            int previousDistance      = threshold;
            int distance;

            // Tries minColumns to minColumns+8 and stops once the distance grows. Screen 1200,
            // view 1800, min 2: target 600. c=2 gives 900 (off by 300), c=3 gives 600 (off by 0),
            // c=4 gives 450 (off by 150, worse), so 3 is returned. minColumns must be above 0.
            for (int extra = 0; extra < maxColLen; extra++)
            {
                final int c           = minColumns + extra;
                final int columnWidth = viewWidth / c;
                distance              = Math.abs(columnWidth - target);

                if (distance < minDistance)
                {
                    columnCount = c;
                    minDistance = distance;
                }
                else if (distance > previousDistance)
                    return columnCount;

                previousDistance = distance;
            }

            // We finally have our objective number of columns.
            return columnCount;
        }

        return minColumns;
    }

    // region overrides

    /**
     * Update the column span count now that the RecyclerView has a parent.
     * (We only know the width of the view once it has been laid out.)
     *
     * @param  view  The RecyclerView that this LayoutManager will soon manage
     *               (but not just yet).
     */
    @Override
    public void onAttachedToWindow(final RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // If the view has no width yet, this keeps the stored count and defers the real
        // calculation to a layout listener.
        setSpanCount(calculateSpanCount(spanCount));
    }

    /**
     * Ensure the detached view isn't referenced in any way so it can be
     * reclaimed by GC.
     *
     * @param recyclerView  The RecyclerView that this layout manager is attached to.
     * @param recycler      The recycler to use for detaching.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Keep a copy of the grid layout manager's span count (aka column
     * count) for use in {@code onAttachedToWindow()}.
     *
     * @see #onAttachedToWindow(RecyclerView)
     *
     * @param  spanCount   The number of columns.
     */
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Recorded so onAttachedToWindow() and the layout listener start from the latest count.
        this.spanCount = spanCount;
    }

    // endregion overrides

}
