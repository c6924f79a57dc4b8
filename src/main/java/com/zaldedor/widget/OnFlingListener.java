package com.zaldedor.widget;

import android.view.MotionEvent;

/**
 * Receives the flings a Flickable reports, with the values of GestureDetector.OnGestureListener#onFling.
 */
public interface OnFlingListener {
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY);
}
