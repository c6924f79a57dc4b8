/*
 * Stand-in for the maker's resize animation (b.b.g.a.a_2): moves a view's layout width and height
 * from one size to another.
 */
package b.b.g.a;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class a_2 extends Animation {
	private final View view;
	private final int fromWidth, fromHeight, toWidth, toHeight;

	public a_2(final View view, final int fromWidth, final int fromHeight, final int toWidth, final int toHeight) {
		this.view = view;
		this.fromWidth = fromWidth;
		this.fromHeight = fromHeight;
		this.toWidth = toWidth;
		this.toHeight = toHeight;
	}

	@Override
	protected void applyTransformation(final float interpolatedTime, final Transformation t) {
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
		params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		view.requestLayout();
	}
}
