/*
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio, optionally first
 * capping the space it uses by a fraction of an ancestor's size. The constructor reads the XML
 * attributes once into final fields. onMeasure narrows the available content width and height
 * using the reference ancestor, then, depending on the adjust flags, computes exact dimensions and
 * hands EXACTLY specs to super.onMeasure.
 */
package com.valvotia.nellakharismakemarin;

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
	 * Decoded from the "adjust" bitmask; when both are set the image is fitted inside the
	 * available box, when only one is set that axis is kept and the other follows the image's
	 * proportions.
	 */
	private final boolean widthAdjusted, heightAdjusted;
	private final int referenceViewId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust flags: 1 = width, 2 = height
		widthAdjusted = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		heightAdjusted = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 is the "no reference view" sentinel tested in onMeasure.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		// Both ratios default to 1, and when both stay at 1 the ancestor lookup is skipped even if
		// a reference view is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int padding = this.getPaddingLeft() + this.getPaddingRight();
		int paddingVert = this.getPaddingTop() + this.getPaddingBottom();
		// Content space: the spec size minus horizontal padding, which may still be reduced by the
		// reference ancestor below.
		double preferredTotalWidth = MeasureSpec.getSize(widthMeasureSpec)
				- padding;
		double preferredTotalHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingVert;
		if (referenceViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			View parentView = null;
			// Walks up the parent chain until an ancestor's id matches; the loop ends at the first
			// parent that is not a View, leaving parentView null if none matched.
			for (ViewParent vp = this.getParent(); vp instanceof View; vp = vp
					.getParent()) {
				if (((View) vp).getId() == referenceViewId) {
					parentView = (View) vp;
					break;
				}
			}
			if (parentView != null) {
				ViewGroup.LayoutParams lp = parentView.getLayoutParams();
				if (lp != null) {
					// A positive layout width is used as is, otherwise the ancestor's measured
					// width. Example: width 400, widthRatio 0.5, padding 20 gives
					// preferredChildWidth 180, so an available 280 is capped to 180.
					int width = (lp.width > 0 ? lp.width : parentView
							.getMeasuredWidth());
					double constraintWidth = width * widthRatio;
					double preferredChildWidth = constraintWidth - padding;
					int height = (lp.height > 0 ? lp.height : parentView
							.getMeasuredHeight());
					double constraintHeight = height * heightRatio;
					double preferredChildHeight = constraintHeight - paddingVert;

					// either or both can be zero or negative
					if (preferredChildWidth > 0
							&& preferredTotalWidth > preferredChildWidth)
						preferredTotalWidth = preferredChildWidth;
					if (preferredChildHeight > 0
							&& preferredTotalHeight > preferredChildHeight)
						preferredTotalHeight = preferredChildHeight;
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			// Fit mode: scale the image by one factor so both sides fit the available content box.
			if (widthAdjusted && heightAdjusted) {
				double areaWidth = d.getIntrinsicWidth();
				double areaHeight = d.getIntrinsicHeight();
				if (areaWidth > 0 && areaHeight > 0) {
					// from each view's available allocation, calculate a ratio
					// to use
					double widthRatio = preferredTotalWidth / areaWidth;
					double heightRatio = preferredTotalHeight / areaHeight;
					// use the lowest ratio to use so both image dimensions will
					// fit into the available view size
					widthRatio = Math.abs(widthRatio);
					heightRatio = Math.abs(heightRatio);
					double lowestRatio = Math.min(widthRatio, heightRatio);
					// allocate view dimensions
					int reqWidth = (int) ((lowestRatio * areaWidth) + .5)
							+ padding;
					int reqHeight = (int) ((lowestRatio * areaHeight) + .5)
							+ paddingVert;
					// Both modes are forced to EXACTLY so super.onMeasure takes the computed size
					// unchanged.
					widthSpecMode = heightSpecMode = MeasureSpec.EXACTLY;
					widthSpecSize = reqWidth;
					heightSpecSize = reqHeight;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							widthSpecSize, widthSpecMode);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							heightSpecSize, heightSpecMode);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// A drawable without an intrinsic size reports -1, so it falls back to the
					// normal ImageView measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthAdjusted) {
				// Width is kept and height derived from it; only the height spec is replaced.
				// Example: content width 300, image 600x400 gives height 200 plus vertical
				// padding.
				double imageWidth = d.getIntrinsicWidth();
				double imageHeight = d.getIntrinsicHeight();
				if (imageWidth > 0) {
					int reqHeight = (int) (.5 + preferredTotalWidth * imageHeight / imageWidth)
							+ paddingVert;
					heightSpecMode = MeasureSpec.EXACTLY;
					heightSpecSize = reqHeight;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							heightSpecSize, heightSpecMode);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightAdjusted) {
				// Mirror of the width case: height is kept and the width spec is replaced with one
				// derived from the image proportions.
				double imageWidth = d.getIntrinsicWidth();
				double imageHeight = d.getIntrinsicHeight();
				if (imageHeight > 0) {
					int reqWidth = (int) (.5 + preferredTotalHeight * imageWidth / imageHeight)
							+ padding;
					widthSpecMode = MeasureSpec.EXACTLY;
					widthSpecSize = reqWidth;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							widthSpecSize, widthSpecMode);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Neither flag set, so measurement is left to ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
