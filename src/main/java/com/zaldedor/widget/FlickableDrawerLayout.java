/*
 * Feeds each touch event to a GestureDetector before the drawer handles it. The detector's onFling
 * forwards only mostly horizontal flings to the listener.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout that watches every touch passing through it and reports horizontal flings to its
 * OnFlingListener while fling is enabled. The touches still go on to the children and the drawer.
 */
public class FlickableDrawerLayout extends DrawerLayout implements Flickable {

	private final GestureDetector gestureDetector;
	private OnFlingListener onFlingListener;
	/**
	 * False until setFlingEnabled(true), so a new layout reports no flings.
	 */
	private boolean flingEnabled;

	public FlickableDrawerLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlickableDrawerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				// Read once into a local so the null check and the call see the same listener.
				final OnFlingListener listener = onFlingListener;
				// Only flings faster across than up or down count: velocityX 1200 with velocityY
				// -300 is passed on, while 400 with 400 is not.
				return (listener != null) && (Math.abs(velocityX) > Math.abs(velocityY))
					&& listener.onFling(e1, e2, velocityX, velocityY);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		if (flingEnabled) {
			// The detector's result is ignored, so every event still reaches
			// super.dispatchTouchEvent and the drawer keeps working as usual.
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public OnFlingListener getOnFlingListener() {
		return onFlingListener;
	}

	@Override
	public void setOnFlingListener(final OnFlingListener listener) {
		onFlingListener = listener;
	}

	@Override
	public void setFlingEnabled(final boolean enabled) {
		flingEnabled = enabled;
	}
}
