/*
 * Measures an AspectRatioImageView holding a 200x100 drawable inside an exact 400x400 measure
 * spec, varying its matchSize and widthRatio attributes and the view it is added to. The expected
 * sizes keep the drawable's 2:1 shape: matching width gives 400x200, matching height gives
 * 800x400, and matching both gives the smaller 400x200. A widthRatio with an ancestor carrying the
 * ratioViewId narrows the view further; without such an ancestor the ratio has no effect.
 */
package com.music.arabic.song;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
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
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A view with a 200x100 drawable, measured in a 400x400 box, as "width x height".
	 */
	private String measure(final FrameLayout ancestor, final String match, final String widthRatio) {
		// ratioViewId names info_title, the id that the ancestor cases give to the view whose
		// width the ratio is taken of.
		final AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.matchSize, match)
			.addAttribute(R.attr.widthRatio, widthRatio)
			.addAttribute(R.attr.ratioViewId, "@+id/info_title")
			.build());
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		ancestor.addView(view);

		// EXACTLY 400 both ways; the 800 expected for height matching shows that the measured size
		// is not held to this spec.
		final int box = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
		view.measure(box, box);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesFromTheDrawablesAspectRatio() {
		final FrameLayout parent = new FrameLayout(app);

		// Each call adds a new view to the same parent, and with ratio 1.0 the expected sizes
		// depend only on matchSize.
		assertEquals("400x200", measure(parent, "width", "1.0"));
		assertEquals("800x400", measure(parent, "height", "1.0"));
		assertEquals("400x200", measure(parent, "width|height", "1.0"));

		// Half the width of a 600 wide ancestor with the id caps the content at 300
		final FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.info_title);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 600));
		// The expected height follows from the capped width: 300 at the drawable's 2:1 ratio gives
		// 150.
		assertEquals("300x150", measure(ancestor, "width|height", "0.5"));

		// No ancestor in a window has the id: the search stops at the window's root
		final FrameLayout content = new FrameLayout(app);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
		assertEquals("400x200", measure(content, "width|height", "0.5"));
	}
}
