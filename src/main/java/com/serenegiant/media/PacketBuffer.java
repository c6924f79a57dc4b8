/*
 * Holds one encoded packet, with its track, time, size and flags, by copying the bytes into a
 * direct buffer in native order. That buffer is reused across set calls and grown only when too
 * small. set copies a slice out of a codec buffer, and fillBufferInfo, getBuffer and copyTo hand
 * the stored bytes back as the range from 0 to size.
 */
package com.serenegiant.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketBuffer {

	private ByteOrder byteOrder = ByteOrder.nativeOrder();
	private ByteBuffer buffer;
	private long presentationTimeUs;
	private int size;
	private int flags;
	private int trackIndex;

	public PacketBuffer() {
	}

	public PacketBuffer(final int size) {
		allocate(size);
	}

	public PacketBuffer allocate(final int size) {
		// Only a larger request replaces the buffer, so capacity never shrinks: after 4096, a
		// request for 1024 keeps the same 4096-byte buffer.
		if ((buffer == null) || (buffer.capacity() < size))
			buffer = ByteBuffer.allocateDirect(size).order(byteOrder);
		((Buffer) buffer).clear();
		return this;
	}

	public PacketBuffer setPresentationTimeUs(final long presentationTimeUs) {
		this.presentationTimeUs = presentationTimeUs;
		return this;
	}

	public void reset() {
		flags = 0;
		size =0;
		((Buffer) buffer).clear();
	}

    public void set(final int trackIndex,
		final ByteBuffer buffer, final int offset, final int size,
		final long presentationTimeUs, final int flags) {

		this.trackIndex = trackIndex;
		this.presentationTimeUs = presentationTimeUs;
		this.size = size;
		this.flags = flags;
		allocate(size);
		if (buffer != null) {
			// Copies size bytes starting at offset. With offset 4 and size 10, the source limit
			// becomes 14 and bytes 4 to 13 are copied, leaving the source's position and limit at
			// 14.
			if (size > offset) {
				((Buffer) buffer).position(size + offset);
				((Buffer) buffer).flip();	// write offset -> limit, limit -> capacity, offsetを0にする
				((Buffer) buffer).position(offset);
				this.buffer.put(buffer);
                ((Buffer) this.buffer).flip();
			}
		}
	}    

	@TargetApi(16)
    public void set(final int trackIndex, final ByteBuffer buffer,
		final MediaCodec.BufferInfo info) {

		this.trackIndex = trackIndex;
		this.presentationTimeUs = info.presentationTimeUs;
		// With no source buffer, the packet keeps the time and flags from info but records size 0.
		size = buffer != null ? info.size : 0;
		this.flags = info.flags;
		final int offset = info.offset;
		allocate(size);
		if (buffer != null) {
			if (size > offset) {
				((Buffer) buffer).position(size + offset);
				((Buffer) buffer).flip();  // write offset -> limit, limit -> capacity, offs zero
				((Buffer) buffer).position(offset);
				this.buffer.put(buffer);
                ((Buffer) this.buffer).flip();
			}
		}
	}

	@TargetApi(16)
    public void fillBufferInfo(final MediaCodec.BufferInfo info) {
		// The offset is 0 because set stores the bytes from the start of the internal buffer.
		info.set(0, size, presentationTimeUs, this.flags);
	}

    public void copyTo(final ByteBuffer buf) {
    	// Throws when nothing is stored or the target has fewer than size bytes left. On success,
    	// the target's position advances by size.
    	if ((buffer == null) || (size <= 0) || (buf == null) || (buf.remaining() < size))
    		throw new ArrayIndexOutOfBoundsException("");

		((Buffer) buffer).clear();
		((Buffer) buffer).position(size);
		((Buffer) buffer).flip();
		buf.put(buffer);
    }

	public void set(ByteBuffer buffer, int offset, int size, long presentationTimeUs, int flags) {
		set(0, buffer, offset, size, presentationTimeUs, flags);
	}

	public void set(final ByteBuffer buffer, final int size, final long presentationTimeUs) {
		set(0, buffer, 0, size, presentationTimeUs, 0);
	}

	public PacketBuffer setSize(final int size) {
		// Changes only the recorded length; getBuffer and copyTo then expose that many bytes from
		// the start of the buffer.
		this.size = size;
		return this;
	}

	public ByteBuffer getBuffer() {
		// Returns the internal buffer itself, framed to 0..size, so a later set overwrites what
		// the caller holds.
		if (buffer != null) {
			((Buffer) buffer).clear();
			((Buffer) buffer).position(size);
			((Buffer) buffer).flip();

		}
		return buffer;
	}

	public long getPresentationTimeUs() {
		return presentationTimeUs;
	}

	public int getSize() {
		return size;
	}

	public int getTrackIndex() {
		return trackIndex;
	}
}
