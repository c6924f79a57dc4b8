package com.zaldedor.widget;

/**
 * A view that previews key events.
 */
public interface IKeyPreviewView {
	public void handleKeyInput(final int action, final int keyCode, final int metaState, final int codePoint, final char uchar);
}
