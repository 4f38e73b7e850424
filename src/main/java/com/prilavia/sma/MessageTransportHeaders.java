package com.prilavia.sma;

import com.prilavia.io.IOElasticBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string headers that a message carries, in the order they were first set.
 *
 * Serialized layout, big-endian:
 * <pre>
 * int    the serialized length in bytes, these 4 included
 * then, for each header:
 * short  length n of the name in UTF-8 bytes, then the n bytes
 * short  length m of the value in UTF-8 bytes, then the m bytes
 * </pre>
 */
public final class MessageTransportHeaders implements Iterable<MessageTransportHeaders.Header> {

	/** One header. */
	public static final class Header {

		private final String name;
		private final String value;

		Header(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	private final Map<String, Header> headers = new LinkedHashMap<>();

	private MessageTransportHeaders() {
	}

	public static MessageTransportHeaders create() {
		return new MessageTransportHeaders();
	}

	/** Sets the header name to value, replacing any value it had. */
	public void set(String name, String value) {
		headers.put(name, new Header(name, value));
	}

	@Override
	public Iterator<Header> iterator() {
		return headers.values().iterator();
	}

	/** Reads, from the serialized headers at offset in buffer, how many bytes they take. */
	public static int getSerializedLength(IOElasticBuffer buffer, int offset) {
		return buffer.getInt(offset);
	}

	public int serializedLength() {
		int len = 4;
		for (Header header : headers.values())
			len += 2 + utf8(header.name).length + 2 + utf8(header.value).length;
		return len;
	}

	/** Writes the headers at offset in buffer and returns the number of bytes written. */
	public int serialize(IOElasticBuffer buffer, int offset) {
		int len = 4;
		for (Header header : headers.values()) {
			len += putString(buffer, offset + len, header.name);
			len += putString(buffer, offset + len, header.value);
		}
		buffer.putInt(offset, len);
		return len;
	}

	/** Replaces the headers held by those serialized at offset in buffer. */
	public void deserialize(IOElasticBuffer buffer, int offset) {
		headers.clear();
		final int end = offset + buffer.getInt(offset);
		int pos = offset + 4;
		while (pos < end) {
			final String name = getString(buffer, pos);
			pos += 2 + buffer.getShort(pos);
			final String value = getString(buffer, pos);
			pos += 2 + buffer.getShort(pos);
			set(name, value);
		}
	}

	public MessageTransportHeaders copy() {
		final MessageTransportHeaders copy = create();
		copy.headers.putAll(headers);
		return copy;
	}

	/** Removes every header. */
	public void init() {
		headers.clear();
	}

	/** Releases the headers held. */
	public void dispose() {
		init();
	}

	/**
	 * Appends the headers as one JSON object of name and value strings.
	 *
	 * @param indent one line a header, indented by indentLevel + 1 steps of two spaces
	 * @param escape escape quotes, backslashes and control characters in names and values
	 */
	public void toJsonString(boolean indent, int indentLevel, boolean escape, StringBuilder out) {
		out.append('{');
		String separator = "";
		for (Header header : headers.values()) {
			out.append(separator);
			if (indent)
				out.append('\n').append("  ".repeat(indentLevel + 1));
			appendJsonString(header.name, escape, out);
			out.append(':');
			appendJsonString(header.value, escape, out);
			separator = ",";
		}
		if (indent && !headers.isEmpty())
			out.append('\n').append("  ".repeat(indentLevel));
		out.append('}');
	}

	private static void appendJsonString(String s, boolean escape, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (escape && (c == '"' || c == '\\'))
				out.append('\\').append(c);
			else if (escape && c < 0x20)
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		out.append('"');
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static int putString(IOElasticBuffer buffer, int offset, String s) {
		final byte[] bytes = utf8(s);
		buffer.putShort(offset, (short) bytes.length);
		for (int i = 0; i < bytes.length; i++)
			buffer.put(offset + 2 + i, bytes[i]);
		return 2 + bytes.length;
	}

	private static String getString(IOElasticBuffer buffer, int offset) {
		final byte[] bytes = new byte[buffer.getShort(offset)];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = buffer.get(offset + 2 + i);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
