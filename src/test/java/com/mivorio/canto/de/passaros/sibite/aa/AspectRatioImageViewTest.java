/*
 * Checks under Robolectric that AspectRatioImageView sizes itself to its drawable's 2:1 ratio for
 * each fixedAxis setting, building the view from an attribute set, giving it a 200x100 bitmap and
 * measuring it against a 100 wide at-most and 400 high exact spec.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 200x100 image measured at most 100 wide and 400 high: "width" 100x50, "height" 800x400, both 100x50. */
    @Test
    public void measuredSizeKeepsTheDrawablesRatio() {
        assertMeasured("width", 100, 50);
        assertMeasured("height", 800, 400);
        assertMeasured("width|height", 100, 50);
    }

    private void assertMeasured(String fixedAxis, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixedAxis, fixedAxis).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Width may be at most 100 and height must be exactly 400; with "height" kept at 400 the
        // ratio gives 400 * 2 = 800 wide, above the limit, and the test still expects 800.
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        assertEquals(fixedAxis, width, view.getMeasuredWidth());
        assertEquals(fixedAxis, height, view.getMeasuredHeight());
    }
}
