package com.prilavia.io;

import java.nio.ByteBuffer;

/**
 * A growable, big-endian byte buffer over a {@link ByteBuffer}. Indices are relative to the
 * buffer's own offset in its backing storage. The storage is allocated on the first write or
 * growth, at the size the {@link Sizer} asks for or more; a write past the end of the storage grows
 * it. Writes do not change the length: {@link #setLength(int)} does.
 */
public final class IOElasticBuffer {

	/** Tells the size of the storage allocated on first use. */
	public interface Sizer {
		int getInitialBufferLength();
	}

	private final Sizer sizer;
	private final boolean direct;
	private ByteBuffer backing;
	private int offset;
	private int length;

	private IOElasticBuffer(Sizer sizer, boolean direct) {
		this.sizer = sizer;
		this.direct = direct;
	}

	/** A buffer whose storage is on the heap. */
	public static IOElasticBuffer create(Sizer sizer) {
		return create(sizer, false);
	}

	/** A buffer whose storage is direct (outside the heap) when direct is true. */
	public static IOElasticBuffer create(Sizer sizer, boolean direct) {
		return new IOElasticBuffer(sizer, direct);
	}

	// Makes the storage hold at least end bytes from its start, copying what it held.
	private void ensureCapacity(int end) {
		if (backing != null && backing.capacity() >= end)
			return;
		int capacity = (backing == null) ? sizer.getInitialBufferLength() : backing.capacity() * 2;
		capacity = Math.max(capacity, end);
		final ByteBuffer grown = direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
		if (backing != null)
			grown.put(0, backing, 0, backing.capacity());
		backing = grown;
	}

	public byte get(int index) {
		return backing.get(offset + index);
	}

	public short getShort(int index) {
		return backing.getShort(offset + index);
	}

	public int getInt(int index) {
		return backing.getInt(offset + index);
	}

	public long getLong(int index) {
		return backing.getLong(offset + index);
	}

	public void put(int index, byte value) {
		ensureCapacity(offset + index + 1);
		backing.put(offset + index, value);
	}

	public void putShort(int index, short value) {
		ensureCapacity(offset + index + 2);
		backing.putShort(offset + index, value);
	}

	public void putInt(int index, int value) {
		ensureCapacity(offset + index + 4);
		backing.putInt(offset + index, value);
	}

	public void putLong(int index, long value) {
		ensureCapacity(offset + index + 8);
		backing.putLong(offset + index, value);
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		ensureCapacity(offset + length);
		this.length = length;
	}

	/** Empties the buffer; the storage is kept. */
	public void reset() {
		length = 0;
	}

	public int getOffset() {
		return offset;
	}

	/** The backing storage itself, not a copy: its indices are absolute. */
	public ByteBuffer getBackingBufferUnsafe() {
		return backing;
	}

	/** Makes this buffer a view of length bytes of another storage, from offset on; nothing is copied. */
	public void wrapBackingBuffer(ByteBuffer backing, int offset, int length) {
		this.backing = backing;
		this.offset = offset;
		this.length = length;
	}
}
