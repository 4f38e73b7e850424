package com.prilavia.lang;

import com.prilavia.io.IOElasticBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A string value, possibly null, held as UTF-8 bytes in an {@link IOElasticBuffer}: the buffer's
 * length is the number of bytes of the value. A value longer than the storage grows it.
 */
public final class XString {

	private final IOElasticBuffer buffer;
	private final boolean mutable;
	private boolean isNull = true;

	private XString(int initialLength, boolean mutable, boolean isNative) {
		this.buffer = IOElasticBuffer.create(() -> initialLength, isNative);
		this.mutable = mutable;
	}

	/**
	 * @param initialLength bytes of storage allocated on first use
	 * @param mutable whether holders should copy the value rather than keep this instance
	 * @param isNative direct (off-heap) storage when true
	 */
	public static XString create(int initialLength, boolean mutable, boolean isNative) {
		return new XString(initialLength, mutable, isNative);
	}

	public void setValue(String value) {
		if (value == null) {
			reset();
			return;
		}
		final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		buffer.setLength(bytes.length);
		for (int i = 0; i < bytes.length; i++)
			buffer.put(i, bytes[i]);
		isNull = false;
	}

	/** Copies length bytes from src, starting at its index offset. */
	public void setValue(IOElasticBuffer src, int offset, int length) {
		setValue(src.getBackingBufferUnsafe(), src.getOffset() + offset, length, true);
	}

	/**
	 * Copies length bytes from backing, starting at its absolute index.
	 *
	 * @param copy the callers ask for a copy, and this form always copies
	 */
	public void setValue(ByteBuffer backing, int index, int length, boolean copy) {
		buffer.setLength(length);
		for (int i = 0; i < length; i++)
			buffer.put(i, backing.get(index + i));
		isNull = false;
	}

	public String getValue() {
		if (isNull)
			return null;
		final byte[] bytes = new byte[buffer.getLength()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = buffer.get(i);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public boolean isNull() {
		return isNull;
	}

	public boolean isMutable() {
		return mutable;
	}

	/** The length of the value in bytes; 0 for null. */
	public int length() {
		return buffer.getLength();
	}

	/** The number of bytes that copyInto writes. */
	public int getSerializedLength() {
		return buffer.getLength();
	}

	public void copyInto(XString to) {
		if (isNull)
			to.reset();
		else
			to.setValue(buffer, 0, buffer.getLength());
	}

	/** Writes the value's bytes into to, from index offset on. */
	public void copyInto(IOElasticBuffer to, int offset) {
		for (int i = 0; i < buffer.getLength(); i++)
			to.put(offset + i, buffer.get(i));
	}

	/** Back to null; the storage is kept. */
	public void reset() {
		buffer.reset();
		isNull = true;
	}

	/** Makes room for, and writes, a zero byte after the value; the value itself is unchanged. */
	public void padForNullTerminator() {
		buffer.put(buffer.getLength(), (byte) 0);
	}

	public IOElasticBuffer getBackingBuffer() {
		return buffer;
	}
}
