/*
 * Packs key-event bytes into a publish frame: a 16-byte header of a running int counter, a double
 * timestamp and the payload length, followed by a little-endian copy of the payload, handed to
 * controller.setConfig. The data is dropped when no frame is free, and the frame is recycled if
 * the hand-off throws.
 */
package com.zaldedor.sensor;

import android.util.Log;

import com.zaldedor.publishing.IPublishController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyPublisher extends AbstractBufferPublisher {
	private static final String TAG = KeyPublisher.class.getSimpleName();
	private int frameCounter;

	public KeyPublisher(final IPublishController publisher, final String topic) {
		// The header is 4 + 8 + 4 = 16 bytes: one int, one double, one int.
		super(publisher, topic, 4 + 8 + 4);
	}
	
	@Override
	public void onData(final ByteBuffer data, final int nBytes, final long timestamp) {
		if (isStarted() && data != null) {
			stat.incrementTotal();
			final FrameData frame = obtainFrame(nBytes);
			if (frame == null) {
				Log.w(TAG, "onFrame: too many pending FrameData, drop frame");
				return;
			}
			final ByteBuffer buf_header = frame.directBuffer;
			final ByteBuffer buf_data = frame.buffer;
			
			buf_header.clear();
			buf_header.putInt((int)(frameCounter++ & 0xffffffffL));
			// The timestamp is divided by 1,000,000 and the PTS offset added: 3,000,000 with an
			// offset of 0.5 gives 3.5.
			buf_header.putDouble(timestamp / 1000000.0 + getPtsOffset());
			buf_header.putInt(nBytes);
			// ヘッダ部の書き込み用に位置とリミットを設定
			buf_header.flip();

			// ペイロード部の書き込み
			data.clear();     // dataをいったん書き込み開始位置に戻す
			// Position 0 and limit nBytes make put copy exactly the payload, whatever state data
			// arrived in.
			data.position(nBytes);
			data.flip();

			buf_data.order(ByteOrder.LITTLE_ENDIAN);
			buf_data.clear();
			buf_data.put(data);
			buf_data.flip();
			
			try {
				controller.setConfig(frame);
				// The queued size counts the payload, the 16-byte header and a further 32 bytes,
				// e.g. 10 + 16 + 32 = 58.
				stat.recordQueued(nBytes + 4 + 8 + 4 + 8 * 4);
			} catch (final Exception e) {
				recycle(frame);
			}
		}
	}
}
