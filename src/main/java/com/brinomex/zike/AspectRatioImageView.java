/*
 * Measures an ImageView so that its box follows its drawable's aspect ratio along the width, the
 * height or both, as chosen by a flag attribute. The constructor copies the flags, an optional
 * ancestor id and two ratios into final fields. onMeasure first takes the space left inside the
 * padding and may shrink it to a fraction of a matching ancestor's size. It then hands ImageView
 * exact specs computed from the drawable's intrinsic size.
 */
package com.brinomex.zike;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>ImageView which scales its width, its height or both to the aspect ratio
 * of its Drawable.</p>
 * <p>The available width and height may be bounded by a proportion of the
 * size of an ancestor view, chosen by its id.</p>
 */
public class AspectRatioImageView extends ImageView
{
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * Resource id of the ancestor whose size caps this view; -1 when the attribute is absent,
	 * which turns the ancestor lookup off.
	 */
	private final int ratioTargetId;
	/**
	 * Fractions of the ancestor's width and height; when both stay at 1.0 the ancestor lookup is
	 * skipped even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	// Constructors ------------------------------------------------------------
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Index 0 holds the fit flags: 1 fits the width, 2 fits the height
		fitWidth = ((a.getInt(0, 0) & 1) == 1);
		// Both bits may be set (value 3), which scales both sides together in onMeasure.
		fitHeight = ((a.getInt(0, 0) & 2) == 2);
		ratioTargetId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		
		// The values are already copied into final fields, so the TypedArray is recycled and never
		// read again.
		a.recycle();
	}
	
	// Overridden methods ------------------------------------------------------
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		// Content space inside the padding; the ancestor cap below can only lower it, never raise
		// it.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		double _maxWidth, _maxHeight;
		
		if (ratioTargetId != -1
			&& (widthRatio != 1.0 || heightRatio != 1.0))
		{
			ViewParent vp = getParent();
			
			// Walks up from the direct parent and stops at the first ancestor with the id, or when
			// a parent is no longer a View.
			while (vp instanceof View)
			{
				View v = (View) vp;
				
				if (v.getId() == ratioTargetId)
				{
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					
					if (lp != null)
					{
						// A positive layout width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative and fall back to the measured width; e.g.
						// width 600, ratio 0.5 and padding 20 give a cap of 280.
						_maxWidth =
								((lp.width > 0 ? lp.width : v.getMeasuredWidth())
										* widthRatio)
										- paddingX;
						_maxHeight =
								((lp.height > 0 ? lp.height : v.getMeasuredHeight())
										* heightRatio)
										- paddingY;
						
						// A non-positive cap, such as one from an ancestor measured at zero, is
						// ignored rather than collapsing the view.
						if (_maxWidth > 0 && maxWidth > _maxWidth)
						{
							maxWidth = _maxWidth;
						}
						
						if (_maxHeight > 0 && maxHeight > _maxHeight)
						{
							maxHeight = _maxHeight;
						}
					}
					break;
				}
				
				vp = v.getParent();
			}
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable != null)
		{
			if (fitWidth && fitHeight)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// One factor for both sides keeps the ratio. With no height bound only the
					// width limits it; otherwise the tighter side wins, e.g. a 300x100 space and a
					// 200x100 drawable give min(1.5, 1.0) = 1.0, so 200x100 plus padding.
					double factor = heightMode == MeasureSpec.UNSPECIFIED
							? Math.abs(maxWidth / intrinsicWidth)
							: Math
							.min(Math.abs(maxWidth / intrinsicWidth),
									Math.abs(maxHeight / intrinsicHeight));
					
					// Adding .5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (intrinsicWidth
									* factor + .5) + paddingX,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (intrinsicHeight
									* factor + .5) + paddingY,
									MeasureSpec.EXACTLY));
				}
				else
				{
					// Drawables without an intrinsic size report -1, so ImageView's own measuring
					// is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				
				if (intrinsicWidth > 0)
				{
					double intrinsicHeight = drawable.getIntrinsicHeight();
					
					// Width keeps the parent's spec and height is forced to match, e.g. maxWidth
					// 300 and a 200x100 drawable give (int)(.5 + 150) = 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (.5 + maxWidth * intrinsicHeight / intrinsicWidth)
											+ paddingY,
									MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicHeight > 0)
				{
					double intrinsicWidth = drawable.getIntrinsicWidth();
					
					// Mirror of the width case: a 400-high space and a 100x200 drawable give a
					// width of 200 plus horizontal padding.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (.5 + maxHeight * intrinsicWidth / intrinsicHeight)
											+ paddingX,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
