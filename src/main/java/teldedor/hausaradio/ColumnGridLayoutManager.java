package teldedor.hausaradio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Must have no initializer. GridLayoutManager's constructor calls the overridden setSpanCount,
     * and an initializer would run afterwards and reset the value.
     */
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(
            null);

    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);
    }

    /**
     * Picks the span whose column width comes closest to the reference card width, trying only
     * spans from requestedSpan upwards; requestedSpan must be above 0. Example: reference 1200 and
     * requested 3 give 400; a width of 1000 gives 333 for span 3 (diff 67) and 250 for span 4
     * (diff 150), so the result is 3.
     */
    protected final int calculateColumnSpan(final int requestedSpan) {

        final RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            // recycler view not available for some reason, nothing to calculate
            return requestedSpan;
        }
        if (rv.getWidth() == 0) {
            // since view is not layouted yet, we have to wait until it is - otherwise getWidth() will return 0 all the time.
            final ViewTreeObserver observer = rv.getViewTreeObserver();

            // A listener is added on each call while the width is 0; each one removes itself after
            // the first layout.
            observer.addOnGlobalLayoutListener(new ResizeListener(rv));

            // in the meantime return the requested span - the listener recalculates it once the view is layouted.
            return requestedSpan;
        }

        final Context context = rv.getContext();
        if (ThemeUtils.isCardLayout(context)) {
            final int totalWidth = rv.getWidth();
            final int cardTotalWidth = ThemeUtils.getReferenceWidth(context) / requestedSpan;

            int closestSpan = requestedSpan;
            int closestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            int spanLimit = 9; // try up to 9 span candidates, starting at the requested span
            for (int i = 0; i < spanLimit; i++) {
                final int columnSpan = requestedSpan + i;
                final int columnWidth = totalWidth / columnSpan;
                final int lastDiffValue = lastDiff;
                lastDiff = Math.abs(columnWidth - cardTotalWidth);
                if (lastDiff < closestDiff) {
                    closestDiff = lastDiff;
                    closestSpan = columnSpan;
                }
                else if (lastDiff > lastDiffValue) {
                    // no further optimizations will come - use the best span found so far and stop searching
                    return closestSpan;
                }

            }
            return closestSpan;

        } else {
            return requestedSpan;
        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The result is applied without changing columnCount, so later calculations start from
        // the requested span.
        super.setSpanCount(calculateColumnSpan(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Releases the view; until the next attach, calculations return the requested span
        // unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    protected final class ResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ResizeListener(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View observedView = recyclerView;
            // Below API 16 only the deprecated removal method exists.
            if (Build.VERSION.SDK_INT < 16) {
                observedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                observedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateColumnSpan(columnCount));

        }

    }
}
