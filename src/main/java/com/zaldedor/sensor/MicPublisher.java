/*
 * Batches audio buffers passed to onData into packets of 30 frames. Each packet goes to the
 * publish controller with a 28-byte header holding a type, a sequence number, the first frame's
 * time, the byte count and a hash. Frames collect in one direct buffer sized 30 times the latest
 * frame size. When the 30th frame arrives, a pooled frame is filled and handed off, and the
 * counters reset whether or not a pooled frame was available.
 */
package com.zaldedor.sensor;

import android.util.Log;

import androidx.annotation.NonNull;

import com.zaldedor.publishing.IPublishController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MicPublisher extends AbstractBufferPublisher {
	private static final String tag = MicPublisher.class.getSimpleName();

	private long sequence;
	/**
	 * Frames and bytes in the current batch; both return to 0 after every 30th frame.
	 */
	private int pendingFrames = 0;
	private int accumulatedBytes = 0;
	private long firstTimestamp;
	private ByteBuffer accumulatedBuffer;

	public MicPublisher(@NonNull final IPublishController publishController,
		@NonNull final String title) {

		// 28 is the header size: int, int, int, double, int, int, that is 4+4+4+8+4+4 bytes.
		super(publishController, title, 28);
	}

	@Override
	public void onData(final ByteBuffer frameData, final int size, final long timestamp) {
		if (isStarted() && (frameData != null)) {
			stat.incrementTotal();		// FPS計算のため呼び出す

			// Capacity follows the current frame size times 30; a larger frame reallocates and
			// copies the bytes already gathered. Example: 640-byte frames give a 19,200-byte
			// buffer, exactly one full batch.
			if (accumulatedBuffer == null) {
				accumulatedBuffer = ByteBuffer.allocateDirect(size * 30);
			} else if (accumulatedBuffer.capacity() < size * 30) {
				// expand unit buffer
				final ByteBuffer b = ByteBuffer.allocateDirect(size * 30);
				accumulatedBuffer.flip();
				b.put(accumulatedBuffer);
				accumulatedBuffer = b;
			}
			// The first frame of a batch rewinds the buffer and fixes the timestamp used for the
			// whole packet.
			if (accumulatedBytes == 0) {
				accumulatedBuffer.clear();
				firstTimestamp = timestamp;
			}
			// 入力データ全てを内部バッファに入れる
			accumulatedBuffer.put(frameData);
			accumulatedBytes += size;
			pendingFrames++;
			// 取り込んだフレーム数が指定値になったら非同期キューへ追加
			if (pendingFrames == 30) {
				final FrameData data = obtainFrame(accumulatedBytes);
				if (data != null) {
					final ByteBuffer header = data.directBuffer;	// ヘッダー用(int + int + int + double + int + int)
					final ByteBuffer buffer = data.buffer;			// こっちはBinaryPublishControllerとやりとりされる

					// ヘッダを作成
					header.clear();
					header.putInt(0);	// len;
					header.putInt(1);	// type
					// The sequence is a long, but only its low 32 bits are written.
					header.putInt((int) sequence++);	// sequence number(32bit)
					header.putDouble(firstTimestamp / 1000. / 1000. + getPtsOffset());	// 秒単位

					header.putInt(accumulatedBytes);	// byte size of following data
					// The window is set to bytes 0 up to accumulatedBytes for hashing, then set
					// again before the copy, so the copy starts at byte 0 whatever state
					// computeHash leaves.
					accumulatedBuffer.clear();
					accumulatedBuffer.position(accumulatedBytes);
					accumulatedBuffer.flip();

					// バイナリ長と内部バイナリ配列用のハッシュ値をセット
					header.putInt(computeHash(accumulatedBuffer));
					header.flip();

					// 入力データ全てを内部バッファに入れる
					accumulatedBuffer.clear();
					accumulatedBuffer.position(accumulatedBytes);
					accumulatedBuffer.flip();

					// バイナリ通信用のByteBufferをセット
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.clear();
					buffer.put(accumulatedBuffer);
					buffer.flip();

					// パブリッシャーへ送信
					try {
						// Statistics count the packet as 30 frames; if setConfig throws, the frame
						// returns to the pool.
						controller.setConfig(data);
						// FPS計算のため呼び出す
						stat.recordBatch(accumulatedBytes + 28 + 32, 30);
					} catch (final Exception e) {
						// パブリッシャーへ送信できなかったらエラーになるので再利用する
						recycle(data);
					}
				} else {
					Log.w(tag, "onFrame: too many pending FrameData, drop frame");
				}
				// Reset even when no pooled frame was available, so a dropped batch is discarded
				// rather than carried over.
				accumulatedBytes = 0;
				pendingFrames = 0;
			}
		}
	}
}
