package teldedor.hausaradio;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colour and layout values taken from the current theme and screen.
 */
public final class ThemeUtils {
    /** Screens at least this wide (in dp) show their lists as cards in columns. */
    private static final int CARD_LAYOUT_MIN_WIDTH_DP = 600;

    private ThemeUtils() {
    }

    public static boolean isCardLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= CARD_LAYOUT_MIN_WIDTH_DP;
    }

    /** The width, in pixels, that a layout's requested number of columns is meant to share. */
    public static int getReferenceWidth(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return Math.round(configuration.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }

    /** The colour the theme gives the attribute; 0 if it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource (such as a theme overlay) the theme gives the attribute; 0 if it has none. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a (themed) context. */
    public static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The primary colour dimmed as the context's theme dims its secondary text. */
    public static int getSecondaryTextColor(Context context, int primary) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        return ColorUtils.setAlphaComponent(primary, Color.alpha(secondary));
    }
}
