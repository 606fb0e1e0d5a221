package teldedor.hausaradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose marquee keeps scrolling because it always claims focus and ignores focus loss.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * DO NOT REMOVE this method.
     *
     * This view will not scroll unless it has focus. Fake it.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    /*
     * DO NOT REMOVE this method.
     *
     * This view will not scroll unless it has focus. fake it.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains are passed on, so losing focus never stops the scroll.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /*
     * DO NOT REMOVE this method.
     *
     * This view will not scroll unless it has focus. fake it.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
