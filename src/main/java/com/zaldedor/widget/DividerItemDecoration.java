/*
 * Draws a divider drawable after RecyclerView children and reserves space for it. hasDivider asks
 * each child through Dividable or, failing that, reads a Boolean tag stored under has_divider.
 * getItemOffsets reserves the drawable's height below a qualifying child, or its width to the
 * right, and onDraw paints the drawable into that space. orientation chooses between the two
 * layouts. A null drawable turns off both the spacing and the drawing.
 */
package com.zaldedor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldedor.common.R;

@SuppressLint("DuplicateDivider")
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	static {
		final int[] attrs = new int[] { android.R.attr.listDivider };
	}

	private static final int HORIZONTAL_SPACING = 0;
	private static final int VERTICAL_SPACING = 1;

	private Drawable divider;
	/**
	 * The default, VERTICAL_SPACING, puts dividers below each row; HORIZONTAL_SPACING puts them to
	 * the right.
	 */
	private int orientation = VERTICAL_SPACING;

	/**
	 * context is not used. The drawable may be null, which turns the decoration off.
	 */
	public DividerItemDecoration(
		final Context context,
		final Drawable drawable) {
	
		setDivider(drawable);
	}

	private void setDivider(final Drawable divider) {
		this.divider = divider;
	}

	/**
	 * Only the two constants above are accepted; any other value throws before the field changes.
	 */
	public void setOrientation(final int orientation) {
		if (orientation != HORIZONTAL_SPACING
			&& orientation != VERTICAL_SPACING) {
		
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (divider == null) {
			return;
		}
	
		// Rows stacked vertically need horizontal lines, so VERTICAL_SPACING draws with
		// drawHorizontal.
		if (orientation == VERTICAL_SPACING) {
			drawHorizontal(c, parent);
		} else {
			drawVertical(c, parent);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if ((divider == null) || !hasDivider(view)) {
			outRect.set(0, 0, 0, 0);
		} else if (orientation == VERTICAL_SPACING) {
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}
	
	/**
	 * DividerItemDecorationに指定したView(RecyclerViewの子View)により、ここで子Viewを参照して判別する
	 */
	protected boolean hasDivider(final View view) {
		if (view instanceof Dividable) {
			return ((Dividable)view).getDivided();
		} else {
			// The cast requires the tag, when present, to be a Boolean. A missing tag means no
			// divider.
			final Boolean tag = (Boolean)view.getTag(R.id.has_divider);
			return	tag != null && tag.booleanValue();
		}
	}

	protected void drawVertical(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight()
			- parent.getPaddingBottom();
	
		// Stops one short of the child count, so the last attached child gets no divider painted.
		// With 5 children, only indices 0 to 3 are checked.
		final int childCount = parent.getChildCount() - 1;
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			if (hasDivider(child)) {
				// Starts at the child's right edge, inside the width that getItemOffsets reserved,
				// and spans the parent's padded height.
				final int left = child.getRight();
				final int right = left + divider.getIntrinsicWidth();
				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}
	
	protected void drawHorizontal(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth()
			- parent.getPaddingRight();
	
		// Same rule as in drawVertical: the last attached child gets no line.
		final int childCount = parent.getChildCount() - 1;
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			if (hasDivider(child)) {
				// Starts at the child's bottom edge, inside the height that getItemOffsets
				// reserved, and spans the parent's padded width.
				final int top = child.getBottom();
				final int bottom = top + divider.getIntrinsicHeight();
				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}
}
