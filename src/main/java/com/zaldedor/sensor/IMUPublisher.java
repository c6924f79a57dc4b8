/*
 * Packs each block of IMU bytes into a publish frame: a five-int header, then a little-endian copy
 * of the payload, handed to controller.setConfig. The header holds two fixed ints, a running frame
 * counter, the payload length and a hash of the payload. When obtainFrame returns null the data is
 * dropped; when the hand-off throws, the frame is recycled.
 */
package com.zaldedor.sensor;

import android.util.Log;

import com.zaldedor.publishing.IPublishController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IMUPublisher extends AbstractBufferPublisher {
	private static final String TAG = IMUPublisher.class.getSimpleName();
	private int frameCounter;
	
	public IMUPublisher(final IPublishController publisher, final String topic) {
		// The header size is 4 * 5 = 20 bytes, the five ints written in onData.
		super(publisher, topic, 4 * 5);
	}
	
	@Override
	public void onData(final ByteBuffer data, final int nBytes, final long tsAndroid) {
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
			buf_header.putInt(0);
			buf_header.putInt(3);
			buf_header.putInt((int)(frameCounter++ & 0xffffffffL));
			buf_header.putInt(nBytes);
			
			// clear, position(nBytes) and flip leave position 0 and limit nBytes, so the hash
			// covers exactly the first nBytes whatever state data arrived in.
			data.clear();     // dataをいったんリミットまでもってく
			data.position(nBytes);
			data.flip();
			final int hash = computeHash(data);
			buf_header.putInt(hash);
			// header部の書き込み用に位置とリミットを設定
			buf_header.flip();
			
			// ペイロード部の書き込み
			data.clear();     // dataをいったん書き込み開始位置に戻す
			// Repeated so put reads the same first nBytes from position 0, whatever state the hash
			// left.
			data.position(nBytes);
			data.flip();
			
			buf_data.order(ByteOrder.LITTLE_ENDIAN);
			buf_data.clear();
			buf_data.put(data);
			buf_data.flip();
			
			try {
				controller.setConfig(frame);
				// The queued size counts the payload, the 20-byte header and a further 32 bytes,
				// e.g. 320 + 20 + 32 = 372.
				stat.recordQueued(nBytes + 4 * 5 + 8 * 4);
			} catch (final Exception e) {
				recycle(frame);
			}
		}
	}
}
