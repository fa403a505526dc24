/*
 * Robolectric tests of how AspectRatioImageView measures itself, with its XML attributes built in
 * code.
 */
package com.brinomex.zike;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	@Test
	public void fitWidthScalesHeightToTheDrawablesRatio()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// A 200x100 bitmap gives a 2:1 ratio, so an exact width of 400 should yield a height of
		// 400 * 100 / 200 = 200, within the 1000 limit.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void aRatioTargetThatEnclosesNothingLeavesTheSpecsAlone()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ratioTarget, "@android:id/list").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// The view is the whole content, so no view with the list id surrounds it.
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		// Only the exact width of 400 from the spec is expected back.
		assertEquals(400, view.getMeasuredWidth());
	}
}
