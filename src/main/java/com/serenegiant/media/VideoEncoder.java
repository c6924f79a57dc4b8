/*
 * Encoder that can also be told the video's width and height.
 */
package com.serenegiant.media;

public interface VideoEncoder extends Encoder {
	/** VideoEncoder等へ画面サイズを通知 */
	public void setVideoSize(int width, int height);
}
