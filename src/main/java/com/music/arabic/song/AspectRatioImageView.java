/*
 * Keeps an image view's size in line with its drawable's intrinsic aspect ratio, fitting the
 * width, the height or both to the space the parent offers. The constructor reads the fit flags,
 * two ratios and an ancestor id from XML attributes once. onMeasure can shrink the available
 * content space to a fraction of that ancestor's size, found by walking up the parents. It then
 * derives exact measure specs for the fitted sides and hands them to ImageView's own measuring.
 */
package com.music.arabic.song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final double widthRatio;

	private final double heightRatio;

	private final boolean matchWidth;

	private final boolean matchHeight;

	private final int ratioViewId;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray styledAttrs = context
			.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Flags: bit 1 sizes from the width, bit 2 sizes from the height
		final int matchSize = styledAttrs.getInt(R.styleable.AspectRatioImageView_matchSize, 0);

		// A matchSize of 3 sets both flags, so onMeasure scales the drawable to fit inside both
		// limits at once.
		matchWidth = (matchSize & 1) == 1;

		matchHeight = (matchSize & 2) == 2;

		// NO_ID means no ancestor cap is applied.
		ratioViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);

		// Both ratios default to 1.0, and when both stay at 1.0 the ancestor cap is skipped even
		// if an id is set.
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		styledAttrs.recycle();
	}

	/**
	 * Starts at the parent, not at this view, and returns the nearest ancestor with a matching id,
	 * or null if none has it.
	 */
	private View findViewWithId(final int id) {
		ViewParent parent = getParent();

		// The window's root has a parent that is no View, which ends the search.
		while (parent instanceof View) {
			if (((View) parent).getId() == id) {
				return (View) parent;
			}
			parent = parent.getParent();
		}

		return null;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int myWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int myHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();

		// These limits are content space: the spec size minus padding.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		if ((ratioViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			final View ratioView = findViewWithId(ratioViewId);

			if (ratioView != null) {
				final ViewGroup.LayoutParams ratioLayoutParams = ratioView.getLayoutParams();

				if (ratioLayoutParams != null) {
					// An explicit pixel size in the layout params wins. match_parent and
					// wrap_content are not positive, so they fall back to the ancestor's last
					// measured size.
					final double ratioWidth = (ratioLayoutParams.width > 0)
							? ratioLayoutParams.width
							: ratioView.getMeasuredWidth();

					final double ratioHeight = (ratioLayoutParams.height > 0)
							? ratioLayoutParams.height
							: ratioView.getMeasuredHeight();

					// Max = ratio.width * widthRatio - paddingX
					double max = (ratioWidth * widthRatio) - paddingX;

					// A cap that is not positive is ignored, and a cap can only shrink the limit.
					// For example, an ancestor 400 wide with widthRatio 0.5 and paddingX 20 gives
					// max 180.
					if (max > 0) {
						if (maxWidth > max) {
							maxWidth = max;
						}
					}

					// Max = ratio.height * heightRatio - paddingY
					max = (ratioHeight * heightRatio) - paddingY;

					if (max > 0) {
						if (maxHeight > max) {
							maxHeight = max;
						}
					}
				}
			}
		}

		final Drawable drawable = getDrawable();

		if (drawable != null) {
			if (matchWidth && matchHeight) {

				// Match to width and height

				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// Taking the smaller scale makes the image fit both limits. With limits of
					// 300x200 and a 600x300 drawable, scalex is 0.5 and scaley is about 0.667, so
					// the view becomes 300x150 plus padding; adding 0.5 before the int cast rounds
					// to nearest.
					final double scalex = Math.abs(maxWidth / intrinsicWidth);
					final double scaley = Math.abs(maxHeight / intrinsicHeight);

					final double scale = Math.min(scalex, scaley);

					myWidthSize = (int) ((intrinsicWidth * scale) + 0.5) + paddingX;
					myHeightSize = (int) ((intrinsicHeight * scale) + 0.5) + paddingY;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(myWidthSize, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(myHeightSize, MeasureSpec.EXACTLY)
					);

				} else {
					// Drawables that report no intrinsic size, such as ones returning -1, fall
					// back to plain ImageView measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {

				// Match to width

				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicWidth > 0) {
					// The width spec passes through unchanged, and the height follows the possibly
					// capped maxWidth. For example, maxWidth 300 and a 600x300 drawable give a
					// height of 150 plus paddingY.
					myHeightSize = (int) (0.5 + ((maxWidth * intrinsicHeight) / intrinsicWidth)) + paddingY;

					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(myHeightSize, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {

				// Match to height

				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					// This mirrors the width case: a maxHeight of 150 with a 600x300 drawable
					// gives a width of 300 plus paddingX.
					myWidthSize = (int) (0.5 + ((maxHeight * intrinsicWidth) / intrinsicHeight)) + paddingX;

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(myWidthSize, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With neither flag set, the view measures like a normal ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
