/*
 * Checks that AspectRatioImageView, measured under AT_MOST limits, sizes itself to its drawable's
 * 2:1 ratio in each aspect mode: the side taken from the limits is kept and the other is derived
 * from it. Each case builds a fresh view through measure.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView measure(String aspectMode, int width, int height) {
        // The aspectMode attribute is given by its flag name through a Robolectric attribute set,
        // so the view reads it as it would from layout XML.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, aspectMode).build());
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Setting the target density to the bitmap's own keeps the drawable's intrinsic size at
        // 200 by 100, so the expected sizes follow from those pixels alone.
        drawable.setTargetDensity(drawable.getBitmap().getDensity());
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizeFollowsTheDrawableRatio() {
        // A width of 300 at 200:100 gives a height of 300 * 100 / 200 = 150, well under the 1000
        // limit.
        AspectRatioImageView heightFromWidth = measure("heightFromWidth", 300, 1000);
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // A height of 100 gives a width of 100 * 200 / 100 = 200, well under the 1000 limit.
        AspectRatioImageView widthFromHeight = measure("widthFromHeight", 1000, 100);
        assertEquals(200, widthFromHeight.getMeasuredWidth());

        // With both flags in a 300 by 300 box the expected result is 300 by 150, which fits the
        // box and keeps 2:1.
        AspectRatioImageView both = measure("heightFromWidth|widthFromHeight", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }
}
