/*
 * Checks how AspectRatioImageView measures itself against a 400 by 300 drawable. When one side is
 * adjusted, the other follows the 4:3 ratio. When both sides are adjusted, the width is capped at
 * widthRatio times the width of the ancestor carrying the reference id, and there is no cap when
 * no ancestor carries it.
 */
package com.valvotia.nellakharismakemarin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String adjust, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.adjust, adjust)
                        .addAttribute(R.attr.widthRatio, widthRatio)
                        .addAttribute(R.attr.referenceView, "@id/recycler")
                        .build());
        // A ShapeDrawable with a set intrinsic size carries the ratio without needing any bitmap.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(300);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // Both specs are AT_MOST, so the numbers are limits the view may stay under, not exact
        // sizes.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void oneAdjustedSideFollowsTheDrawablesRatio() {
        AspectRatioImageView width = view("width", "1");
        measure(width, 200, 1000);
        // 200 × 300 / 400 = 150, which is well inside the 1000 height limit.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", "1");
        measure(height, 1000, 150);
        // 150 × 400 / 300 = 200, inside the 1000 width limit.
        assertEquals(200, height.getMeasuredWidth());
    }

    @Test
    public void bothSidesFitInsideTheReferenceAncestorsShare() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The parent is never measured itself; only its id and its 400 by 1000 layout params are
        // set.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        AspectRatioImageView view = view("width|height", "0.5");
        parent.addView(view);

        // The 1000 by 1000 limits are far above the cap, so the cap decides the size.
        measure(view, 1000, 1000);

        // 0.5 × 400 = 200 wide, then 200 × 300 / 400 = 150 high.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // In a window whose views don't carry the reference id, the size is not capped
        AspectRatioImageView shown = view("width|height", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        measure(shown, 1000, 1000);
        // Without a cap the width fills the 1000 limit and the height is 1000 × 300 / 400 = 750.
        assertEquals(1000, shown.getMeasuredWidth());
        assertEquals(750, shown.getMeasuredHeight());
    }
}
