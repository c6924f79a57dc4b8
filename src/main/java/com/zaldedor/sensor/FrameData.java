/*
 * Holds one named frame in a little-endian direct buffer of fixed capacity and, when run, returns
 * itself to its publisher through recycle. A frame whose sent flag is still false is logged first.
 * The publisher is held weakly, so once it is collected the frame is simply dropped.
 */
package com.zaldedor.sensor;

import android.util.Log;

import com.zaldedor.publishing.IFramePublisher;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameData implements Runnable {
	
	private static final String TAG = FrameData.class.getSimpleName();
	
	private final WeakReference<IFramePublisher> publisherRef;
	
	public final String name;
	public final ByteBuffer directBuffer;
	public ByteBuffer buffer;
	public boolean sent;
	
	public FrameData(final IFramePublisher publisher,
		final String name, final int maxLength) {
		
		this.name = name;
		directBuffer = ByteBuffer.allocateDirect(maxLength);
		directBuffer.order(ByteOrder.LITTLE_ENDIAN);
		publisherRef = new WeakReference<>(publisher);
	}

	@Override
	public void run() {
		if (!sent) {
			Log.w(TAG, "failed to send");
		}
		IFramePublisher publisher = publisherRef.get();
		if (publisher != null) {
			try {
				publisher.recycle(this);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}

}
