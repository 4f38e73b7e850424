/*
 * Converts between ROG metadata field types and JSON-friendly forms for Jackson: a UUID and its
 * text, epoch milliseconds and a Date, and transport headers and a name-to-value map. Each
 * converter is a StdConverter with a single convert method and no fields.
 */
package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.prilavia.sma.MessageTransportHeaders;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Jackson converters that the ROG metadata's annotations name.
 */
public final class RogUtil {

	private RogUtil() {
	}

	public static final class UUIDToStringConverter extends StdConverter<UUID, String> {
		@Override
		public String convert(UUID value) {
			return value.toString();
		}
	}

	public static final class StringToUUIDConverter extends StdConverter<String, UUID> {
		@Override
		public UUID convert(String value) {
			// Parses the same text form that toString produces in the converter above.
			return new UUID(value);
		}
	}

	/** Epoch milliseconds to a Date. */
	public static final class TimestampToDateConverter extends StdConverter<Long, Date> {
		@Override
		public Date convert(Long value) {
			return new Date(value);
		}
	}

	/** A Date to epoch milliseconds. */
	public static final class DateToTimestampConverter extends StdConverter<Date, Long> {
		@Override
		public Long convert(Date value) {
			return value.getTime();
		}
	}

	public static final class MessageTransportHeadersToMapConverter
			extends
				StdConverter<MessageTransportHeaders, Map<String, String>> {
		@Override
		public Map<String, String> convert(MessageTransportHeaders value) {
			// A LinkedHashMap keeps the headers in the order they are iterated, so the JSON
			// follows header order; a repeated header name keeps only its last value.
			final Map<String, String> map = new LinkedHashMap<>();
			for (MessageTransportHeaders.Header header : value)
				map.put(header.getName(), header.getValue());
			return map;
		}
	}

	public static final class MapToMessageTransportHeadersConverter
			extends
				StdConverter<Map<String, String>, MessageTransportHeaders> {
		@Override
		public MessageTransportHeaders convert(Map<String, String> value) {
			final MessageTransportHeaders headers = MessageTransportHeaders.create();
			// Each entry is set as one header, name then value, in the map's iteration order.
			value.forEach(headers::set);
			return headers;
		}
	}
}
