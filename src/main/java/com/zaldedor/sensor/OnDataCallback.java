package com.zaldedor.sensor;

import java.nio.ByteBuffer;

/**
 * 各センサーからの音声/映像のフレーム取得用コールバック
 */
public interface OnDataCallback {
	/**
	 * センサーからのデータ取得時のコールバック
	 */
	public void onData(ByteBuffer buffer, int size, long presentationTimeUs);
}
