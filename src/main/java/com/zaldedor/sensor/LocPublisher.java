/*
 * Wraps each location sample passed to onData into a pooled frame with a 24-byte header and hands
 * it to the publish controller. onData acts only after the publisher is started. Frames come from
 * obtainFrame and go back to the pool through recycle only when the controller throws.
 */
package com.zaldedor.sensor;

import android.util.Log;

import androidx.annotation.NonNull;

import com.zaldedor.publishing.IPublishController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LocPublisher extends AbstractBufferPublisher {
	private static final String tag = LocPublisher.class.getSimpleName();
	
	/**
	 * Written into each header and incremented once for every frame that got a buffer, even if
	 * sending then fails.
	 */
	private int sequence;
	
	public LocPublisher(@NonNull final IPublishController publishController,
		@NonNull final String title) {

		// 24 is the header size: int, int, double, int, int, that is 4+4+8+4+4 bytes.
		super(publishController, title, 24);
	}

	@Override
	public void onData(final ByteBuffer frameData, final int size, final long timestamp) {
		if (isStarted() && (frameData != null)) {
			stat.incrementTotal();		// FPS計算のため呼び出す

			final FrameData data = obtainFrame(size);
			if (data == null) {
				Log.w(tag, "onFrame: too many pending FrameData, drop frame");
				return;
			}
			final ByteBuffer header = data.directBuffer;	// ヘッダー用(int + int + double + int + int)
			final ByteBuffer buffer = data.buffer;			// こっちはBinaryPublishControllerとやりとりされる

			// ヘッダを作成
			header.clear();
			header.putInt(0);	// len(0固定)
			header.putInt(sequence++);	// sequence number
			// The timestamp is taken as microseconds and converted to seconds before the offset is
			// added; for example, 2,500,000 gives 2.5 plus getPtsOffset().
			header.putDouble(timestamp / 1000. / 1000. + getPtsOffset());	// 秒単位
			header.putInt(size);	// byte size of following data
			header.putInt(0);	// mask
			header.flip();

			// 入力データ全てを内部バッファに入れる
			frameData.clear();
			// Position is reset to zero and the limit set to size, so exactly the first size bytes
			// of frameData are copied, whatever its current position.
			frameData.position(size);
			frameData.flip();

			// バイナリ通信用のByteBufferをセット
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			buffer.put(frameData);
			buffer.flip();

			// パブリッシャーへ送信
			try {
				// The frame is recycled here only when setConfig throws; otherwise it is not
				// returned to the pool by this method.
				controller.setConfig(data);
				// FPS計算のため呼び出す
				stat.recordQueued(size + 24 + 32);
			} catch (final Exception e) {
				// パブリッシャーへ送信できなかったらエラーになるので再利用する
				recycle(data);
			}
		}
	}
}
