package com.zaldedor.widget;

/**
 * A view that previews a level value.
 */
public interface ILevelPreviewView {
	public void setLevel(final float level);
}
