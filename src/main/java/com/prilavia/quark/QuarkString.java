package com.prilavia.quark;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import sun.misc.Unsafe;

/**
 * A mutable string, possibly null, used as a map key: equal and hashed by its content, so one
 * instance can be set to a value and used to look up the entry stored under an equal key.
 */
public final class QuarkString implements CharSequence {

	private static final Unsafe UNSAFE;
	static {
		try {
			final Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private String value;

	private QuarkString() {
	}

	/** A new QuarkString that holds null. */
	public static QuarkString create() {
		return new QuarkString();
	}

	/** Takes the content of value (a String, another QuarkString or any CharSequence); null makes it null. */
	public QuarkString setFrom(CharSequence value) {
		this.value = (value == null) ? null : value.toString();
		return this;
	}

	public boolean isNull() {
		return value == null;
	}

	public String getAsString() {
		return value;
	}

	/** Compares the content with other, as String.compareTo does. */
	public int compareTo(CharSequence other) {
		return CharSequence.compare(this, other);
	}

	/**
	 * Writes the UTF-8 bytes of the value to native memory at address + offset.
	 *
	 * @return the number of bytes written
	 */
	public int getTo(long address, int offset) {
		if (value == null)
			return 0;
		final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
			UNSAFE.putByte(address + offset + i, bytes[i]);
		return bytes.length;
	}

	@Override
	public int length() {
		return (value == null) ? 0 : value.length();
	}

	@Override
	public char charAt(int index) {
		return value.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return value.subSequence(start, end);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof QuarkString) && Objects.equals(value, ((QuarkString) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
