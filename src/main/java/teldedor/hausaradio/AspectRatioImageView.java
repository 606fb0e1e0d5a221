/*
 * Sizes an ImageView to follow its drawable's aspect ratio, using flags and ratios read once in
 * the constructor. onMeasure first caps the available width and height at a fraction of a named
 * ancestor's size. Depending on the flags, it then fits the drawable inside both limits, derives
 * the height from the width, or derives the width from the height; otherwise ImageView measures
 * normally. Padding is removed before scaling and added back to the exact result.
 */
package teldedor.hausaradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of the flags attribute; when widthFromHeight is also set, the drawable is fitted
     * inside both limits instead.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * Ancestor id whose size caps this view, or -1 when absent, which skips the ancestor search.
     */
    private final int     parentId;
    /**
     * Fractions of that ancestor's size; both left at 1.0 also skip the search.
     */
    private final double  widthRatio;
    private final double  heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Load the styled attributes and set their properties
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Flags at index 0: bit 1 scales the height from the width, bit 2 the width from the height
        heightFromWidth = (attributes.getInt(0, 0) & 1) == 1;
        widthFromHeight = (attributes.getInt(0, 0) & 2) == 2;
        parentId = attributes.getResourceId(2, -1);
        widthRatio = attributes.getFloat(3, 1.0f);
        heightRatio = attributes.getFloat(1, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            View view = (View)getParent();
            while (view != null)
            {
                if (view.getId() == parentId) {
                    // This is the parent we want to scale relative to.
                    ViewGroup.LayoutParams lps = view.getLayoutParams();
                    if (lps != null) {
                        // A positive layout size is a fixed pixel value and is used as is;
                        // match_parent and wrap_content are negative, so the ancestor's measured
                        // size is used. Example: width 400, widthRatio 0.5 and padding 20 give
                        // 180, which replaces maxWidth only if smaller.
                        double w = lps.width > 0? lps.width: view.getMeasuredWidth(),
                               h = lps.height > 0? lps.height: view.getMeasuredHeight();
                        w = w * widthRatio - paddingWidth;
                        h = h * heightRatio - paddingHeight;
                        // Non-positive results are ignored rather than shrinking the limit to zero
                        // or below.
                        if (w > 0.0 && maxWidth > w) maxWidth = w;
                        if (h > 0.0 && maxHeight > h) maxHeight = h;
                    }
                    break;
                }
                view = view.getParent() instanceof View ? (View)view.getParent() : null;
            }
        }
        Drawable drawable = this.getDrawable();
        if (drawable == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            if (heightFromWidth && widthFromHeight)
            {
                    double drawableWidth = (double)drawable.getIntrinsicWidth();
                    double drawableHeight = (double)drawable.getIntrinsicHeight();
                    if (drawableWidth <= 0 || drawableHeight <= 0)
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    else {
                        // One common scale fits both limits: maxWidth 300, maxHeight 200 and a
                        // 100x100 drawable give ratios 3 and 2, so 200x200 plus padding, rounded
                        // by adding 0.5 before truncating.
                        double wRatio = Math.abs(maxWidth / drawableWidth);
                        double hRatio = Math.abs(maxHeight / drawableHeight);
                        double ratio = Math.min(wRatio, hRatio);
                        int scaledWidth =  (int)(drawableWidth * ratio + 0.5) + paddingWidth;
                        int scaledHeight = (int)(drawableHeight * ratio + 0.5) + paddingHeight;
                        super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                    }
            }
            else if (heightFromWidth)
            {
                double drawableIntrinsicWidth = (double)drawable.getIntrinsicWidth();
                if (drawableIntrinsicWidth <= 0)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else {
                    double drawableIntrinsicHeight = (double)drawable.getIntrinsicHeight();
                    // The height follows from the available width: maxWidth 300 and a 200x100
                    // drawable give 150 plus vertical padding, as an exact height; the width spec
                    // passes through.
                    int scaledWidth =  (int)(maxWidth * drawableIntrinsicHeight / drawableIntrinsicWidth + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY));
                }
            }
            else if (widthFromHeight)
            {
                double drawableIntrinsicHeight = (double)drawable.getIntrinsicHeight();
                if (drawableIntrinsicHeight <= 0)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else {
                    double drawableIntrinsicWidth = (double)drawable.getIntrinsicWidth();
                    // The width follows from the available height the same way, plus horizontal
                    // padding.
                    int scaledWidth =  (int)(maxHeight * drawableIntrinsicWidth / drawableIntrinsicHeight + 0.5) + paddingWidth;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
