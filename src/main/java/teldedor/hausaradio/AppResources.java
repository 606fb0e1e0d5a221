package teldedor.hausaradio;

/**
 * Resource tables that views read by an older name.
 */
final class AppResources {
    static final class StyleableAttrs {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
