/*
 * Sizes an ImageView from its drawable's aspect ratio, optionally capped by a fraction of a chosen
 * ancestor's size. The constructor reads the mode bits, ancestor id and two ratios from styled
 * attributes once. onMeasure derives the content box from the incoming specs minus padding,
 * shrinks that box to the ancestor's scaled size, then passes EXACTLY specs for the derived axes
 * to ImageView's own measuring.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Mode bit 1; when it is set alone, the incoming width spec is kept and the height is derived
	 * from it.
	 */
	private final boolean		adjustWidth;
	/**
	 * Mode bit 2; when it is set alone, the height spec is kept and the width is derived. Mode 3
	 * fits the drawable inside both limits.
	 */
	private final boolean		adjustHeight;
	private final int			relativeToViewId;
	/**
	 * Both ratios default to 1.0; when both are 1.0 the ancestor cap is skipped even if an id is
	 * set, and an id of -1 means none.
	 */
	private final double		widthRatio;
	private final double		heightRatio;
	
	/**
	 * Creates a new AspectRatioImageView object
	 * @param context The current Context object
	 * @param attrs A set of attributes
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		// Attributes are read by index into the styleable array: 0 is the mode, 1 the height
		// ratio, 2 the ancestor id and 3 the width ratio.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		final int mode = a.getInt(0, 0);
		this.adjustWidth = (mode & 1) == 1;
		this.adjustHeight = (mode & 2) == 2;
		this.relativeToViewId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1.0f);
		this.heightRatio = a.getFloat(1, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		double maxWidth;
		double maxHeight;
		
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);

		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int pTotalWidth  = this.getPaddingLeft() + this.getPaddingRight();
		final int pTotalHeight = this.getPaddingTop()  + this.getPaddingBottom();
		
		// Padding can exceed the spec size and make these negative; the abs calls further down
		// turn the resulting scale factors positive.
		maxWidth  = MeasureSpec.getSize(widthMeasureSpec)  - pTotalWidth;
		maxHeight = MeasureSpec.getSize(heightMeasureSpec) - pTotalHeight;
			
		if (this.relativeToViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			final ViewParent firstParent = this.getParent();
			View parentView = firstParent instanceof View ? (View) firstParent : null;
			// Walks up the ancestors and uses only the first one whose id matches.
			while (parentView != null) {
				final int parentId = parentView.getId();
				if (parentId == this.relativeToViewId) {
					
					final ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						double w;
						double h;
						
						// A positive layout width is a fixed size, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so the last measured width is used instead.
						// Example: 400 times ratio 0.5 minus padding 20 gives 180.
						if (params.width > 0) {
							w = (params.width * this.widthRatio) - pTotalWidth;
						}
						else {
							w = (parentView.getMeasuredWidth() * this.widthRatio) - pTotalWidth;
						}
						
						if (params.height > 0) {
							h = (params.height * this.heightRatio) - pTotalHeight;
						}
						else {
							h = (parentView.getMeasuredHeight() * this.heightRatio) - pTotalHeight;
						}
						
						// The cap only shrinks the box: maxWidth 300 with w 180 becomes 180, while
						// non-positive or larger values change nothing.
						if (h > 0 && maxHeight > h) {
							maxHeight = h;
						}
						
						if (w > 0 && maxWidth > w) {
							maxWidth = w;
						}
					}
					
					break;
				}
				// The view hierarchy ends in a parent that is not a View
				final ViewParent nextParent = parentView.getParent();
				parentView = nextParent instanceof View ? (View) nextParent : null;
			}
		}
		
		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.adjustWidth && this.adjustHeight) {
				final double factorWidth  = drawable.getIntrinsicWidth();
				final double factorHeight = drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, so both sizes must be positive
				// before dividing.
				if (factorWidth > 0 && factorHeight > 0) {
					double scaleFactorWidth;
					double scaleFactorHeight;
					double scaleFactor;
					
					scaleFactorWidth  = maxWidth  / factorWidth;
					scaleFactorHeight = maxHeight / factorHeight;
					
					scaleFactorWidth  = Math.abs(scaleFactorWidth);
					scaleFactorHeight = Math.abs(scaleFactorHeight);
					
					// The smaller factor fits both limits. Example: a 200x100 drawable in a
					// 300x300 box gives factors 1.5 and 3, so it measures 300x150 plus padding;
					// adding 0.5 rounds to the nearest pixel.
					scaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
					
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) ((factorWidth  * scaleFactor) + 0.5) + pTotalWidth,  MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) ((scaleFactor * factorHeight) + 0.5) + pTotalHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustWidth) {
				final double factorWidth  = drawable.getIntrinsicWidth();
				
				if (factorWidth > 0) {
					final double scaledHeight = (maxWidth * drawable.getIntrinsicHeight() / factorWidth) + 0.5;
					
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) scaledHeight + pTotalHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustHeight) {
				final double factorHeight = drawable.getIntrinsicHeight();
				
				if (factorHeight > 0) {
					final double scaledWidth = (drawable.getIntrinsicWidth() * maxHeight / factorHeight) + 0.5;
		
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) scaledWidth + pTotalWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
