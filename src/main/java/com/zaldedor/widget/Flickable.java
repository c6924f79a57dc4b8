package com.zaldedor.widget;

/**
 * A view that reports flings to an OnFlingListener while fling is enabled.
 */
public interface Flickable {
	public OnFlingListener getOnFlingListener();
	public void setOnFlingListener(final OnFlingListener listener);
	public void setFlingEnabled(final boolean enabled);
}
