/*
 * Exercises RogDirectMetadata serialization across several cases: round trips in read-only frame
 * mode and writable copy mode, reuse of one instance, non-messaging metadata, timestamp units,
 * version 2 and 3 frames, refusal of unknown versions, and the JSON, text and Jackson views.
 * full() sets every field. assertSameValues compares two instances by their compact JSON, and also
 * compares a few fields and the headers directly.
 */
package com.prilavia.rog.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.eaio.uuid.UUID;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageTransportHeaders;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class RogDirectMetadataTest {

	/**
	 * A fixed parent id, so parentid fields can be compared through its toString.
	 */
	private static final UUID PARENT = new UUID(0x1234_5678_9abcL, 0x0fed_cba9_8765_4321L);

	static IOElasticBuffer newBuffer() {
		return IOElasticBuffer.create(() -> 16);
	}

	/** A metadata with every field set. */
	static RogDirectMetadata full() {
		final RogDirectMetadata m = RogDirectMetadata.create();
		m.setIsMessage(true);
		m.setIsOutboundMessage(true);
		m.setIsReplayedMessage(true);
		m.setPossibleDuplicate(true);
		m.setInMsgsInTransaction(true);
		m.setTransactionInSequenceNumber(11);
		m.setTransactionOutSequenceNumber(12);
		m.setGraphId(13);
		m.setParentId(PARENT);
		m.setPreProcessingTsMicros(1_600_000_000_000_123L);
		m.setOutTs(1_600_000_001_000L);
		m.setEnqueueTs(1_600_000_002_000L);
		m.setMessageSender(14);
		m.setMessageFlow(15);
		m.setMessageSequenceNumber(1L << 40);
		m.setMessageBus("bus");
		m.setMessageChannel("chännel");
		m.setMessageKey("key-1");
		final MessageTransportHeaders headers = MessageTransportHeaders.create();
		headers.set("h1", "v1");
		headers.set("h2", "v\"2");
		m.setMessageTransportHeaders(headers);
		return m;
	}

	/**
	 * Renders the headers as name=value; pairs in iteration order, or "none" when no headers
	 * object is set, so null and empty headers compare as different.
	 */
	static String headersOf(RogDirectMetadata m) {
		final StringBuilder sb = new StringBuilder();
		if (m.getMessageTransportHeaders() == null)
			return "none";
		for (MessageTransportHeaders.Header h : m.getMessageTransportHeaders())
			sb.append(h.getName()).append('=').append(h.getValue()).append(';');
		return sb.toString();
	}

	static void assertSameValues(RogDirectMetadata expected, RogDirectMetadata actual) {
		assertEquals(expected.metadataToJsonString(false), actual.metadataToJsonString(false));
		assertEquals(expected.getIsReplayedMessage(), actual.getIsReplayedMessage());
		assertEquals(expected.getPreProcessingTsMicros(), actual.getPreProcessingTsMicros());
		assertEquals(headersOf(expected), headersOf(actual));
	}

	@Test
	void roundTripsInFrameAndCopyModeAtAnyOffset() {
		final RogDirectMetadata m = full();
		// Offset 13 checks that reading and writing do not assume the metadata starts at the
		// buffer's start.
		for (int offset : new int[] {0, 13}) {
			final IOElasticBuffer buffer = newBuffer();
			// serialize returns the number of bytes written, which must equal serializedLength.
			assertEquals(m.serializedLength(), m.serialize(buffer, offset));

			// The two-argument createFrom gives a read-only view, and a setter on it throws
			// IllegalStateException with this message.
			final RogDirectMetadata frame = RogDirectMetadata.createFrom(buffer, offset);
			assertSameValues(m, frame);
			final IllegalStateException readOnly = assertThrows(IllegalStateException.class,
					() -> frame.setGraphId(1));
			assertEquals("Metadata is readonly", readOnly.getMessage());

			// With both flags true, createFrom yields an instance that accepts setters, as
			// setGraphId(99) shows.
			final RogDirectMetadata copy = RogDirectMetadata.createFrom(buffer, offset, true, true);
			assertSameValues(m, copy);
			copy.setGraphId(99);
			assertEquals(99, copy.getGraphId());
		}
	}

	@Test
	void deserializeOnAReusedInstanceForgetsMissingFields() {
		final IOElasticBuffer buffer = newBuffer();
		full().serialize(buffer, 0);
		final RogDirectMetadata reused = RogDirectMetadata.createFrom(buffer, 0, true, true);

		final RogDirectMetadata small = RogDirectMetadata.create();
		small.setGraphId(5);
		final IOElasticBuffer smallBuffer = newBuffer();
		small.serialize(smallBuffer, 0);
		// Deserializing a small frame into an instance that held every field must drop the fields
		// the small frame lacks, such as bus and headers, rather than keep the old values.
		reused.deserialize(smallBuffer, 0);
		assertSameValues(small, reused);
		assertNull(reused.getMessageBus());
		assertNull(reused.getMessageTransportHeaders());
	}

	@Test
	void nonMessagingMetadataRoundTrips() {
		// create(false, false) pairs with createFrom(..., false, false) for metadata without
		// messaging fields. The internal flag, graph id and parent id still survive.
		final RogDirectMetadata m = RogDirectMetadata.create(false, false);
		m.setIsInternal(true);
		m.setGraphId(3);
		m.setParentId(PARENT);
		final IOElasticBuffer buffer = newBuffer();
		m.serialize(buffer, 0);
		final RogDirectMetadata back = RogDirectMetadata.createFrom(buffer, 0, false, false);
		assertTrue(back.getIsInternal());
		assertEquals(3, back.getGraphId());
		assertEquals(PARENT, back.getParentId());
	}

	@Test
	void timestampsKeepTheirUnits() {
		// no flag is set: the timestamps alone make serialize write the flags word that says "micros"
		final RogDirectMetadata m = RogDirectMetadata.create();
		// 1500 ms reads back as 1500 ms and 1_500_000 µs. The out timestamp, set in micros, keeps
		// its trailing 1.
		m.setPreProcessingTs(1500);
		m.setOutTsMicros(2_000_001);
		final IOElasticBuffer buffer = newBuffer();
		assertEquals(m.serializedLength(), m.serialize(buffer, 0));
		final RogDirectMetadata back = RogDirectMetadata.createFrom(buffer, 0);
		assertEquals(1500, back.getPreProcessingTs());
		assertEquals(1_500_000, back.getPreProcessingTsMicros());
		assertEquals(2_000_001, back.getOutTsMicros());

		m.setIsMessage(true);
		m.serialize(buffer, 0);
		final RogDirectMetadata micros = RogDirectMetadata.createFrom(buffer, 0, true, true);
		assertEquals(2_000_001, micros.getOutTsMicros());
		// getOutTs truncates 2_000_001 µs to 2000 ms.
		assertEquals(2000, micros.getOutTs());

		// a frame in milliseconds, as a writer with micro timestamps disabled sends it, is forwarded
		m.setOutTsMicros(0);
		m.serialize(buffer, 0);
		// The int at 5 is the flags word and the long at 9 is the preprocessing timestamp.
		// Re-serializing this frame must turn 1500 into 1_500_000 µs.
		buffer.putInt(5, 0x08);
		buffer.putLong(9, 1500);
		final IOElasticBuffer forwarded = newBuffer();
		RogDirectMetadata.createFrom(buffer, 0).serialize(forwarded, 0);
		assertEquals(1_500_000, RogDirectMetadata.createFrom(forwarded, 0).getPreProcessingTsMicros());
	}

	@Test
	void aVersion3FrameIsRewrittenInTheCurrentLayout() {
		final RogDirectMetadata m = RogDirectMetadata.create();
		m.setMessageSender(21);
		final IOElasticBuffer buffer = newBuffer();
		m.serialize(buffer, 0);
		// Changing only the version byte to 3 makes the same bytes a version-3 frame. A copy of it
		// must accept a change and serialize in the current layout, keeping the sender.
		buffer.put(0, (byte) 3);

		final RogDirectMetadata v3 = RogDirectMetadata.createFrom(buffer, 0, true, true);
		assertEquals(21, v3.getMessageSender());
		v3.setEnqueueTs(5000);
		final IOElasticBuffer out = newBuffer();
		v3.serialize(out, 0);
		final RogDirectMetadata back = RogDirectMetadata.createFrom(out, 0);
		assertEquals(5000, back.getEnqueueTs());
		assertEquals(21, back.getMessageSender());
	}

	@Test
	void rawBusAndChannelHoldingNullAreAbsent() {
		final RogDirectMetadata m = RogDirectMetadata.create();
		// none holds null, and setting it as bus, channel and key adds nothing. The frame is just
		// the version byte and the four bytes after it, 5 in all.
		final XString none = XString.create(4, true, false);
		m.setMessageBusAsRaw(none);
		m.setMessageChannelAsRaw(none);
		m.setMessageKeyAsRaw(none);
		final IOElasticBuffer buffer = newBuffer();
		assertEquals(5, m.serializedLength());
		assertEquals(5, m.serialize(buffer, 0));
		assertNull(m.getMessageBus());

		final XString bus = XString.create(4, false, false);
		bus.setValue("b");
		m.setMessageBusAsRaw(bus);
		m.serialize(buffer, 0);
		assertEquals("b", RogDirectMetadata.createFrom(buffer, 0).getMessageBus());
	}

	/** A version-2 frame in the layout that RogDirectMetadataV2Deserializer documents. */
	@Test
	void readsAVersion2Frame() {
		// Layout: version 2 at 0 and flags at 1. The in and out sequence numbers and graph id are
		// at 5, 9 and 13, and the parent id is two longs at 17 and 25. Timestamps in ms are at 33
		// and 41, sender and flow at 49 and 53, and the sequence number at 57. Then come bus,
		// channel and key, each a short length and its bytes, with -1 for null.
		final IOElasticBuffer b = newBuffer();
		b.put(0, (byte) 2);
		b.putInt(1, 0x08 | 0x100 | 0x04);
		b.putInt(5, 31);
		b.putInt(9, 32);
		b.putInt(13, 33);
		b.putLong(17, PARENT.getTime());
		b.putLong(25, PARENT.getClockSeqAndNode());
		b.putLong(33, 1500);
		b.putLong(41, 2500);
		b.putInt(49, 34);
		b.putInt(53, 35);
		b.putLong(57, 36);
		b.putShort(65, (short) 2);
		b.put(67, (byte) 'b');
		b.put(68, (byte) 'u');
		b.putShort(69, (short) -1);
		b.putShort(71, (short) 1);
		b.put(73, (byte) 'k');

		final RogDirectMetadata m = RogDirectMetadata.createFrom(b, 0, true, true);
		assertTrue(m.getIsMessage() && m.getIsInboundMessage() && m.isPossibleDuplicate());
		assertFalse(m.getIsOutboundMessage());
		assertEquals(31, m.getTransactionInSequenceNumber());
		assertEquals(32, m.getTransactionOutSequenceNumber());
		assertEquals(33, m.getGraphId());
		assertEquals(PARENT, m.getParentId());
		assertEquals(1500, m.getPreProcessingTs());
		// Version 2 timestamps are in milliseconds, so 2500 at offset 41 reads as 2_500_000 µs.
		assertEquals(2_500_000, m.getOutTsMicros());
		assertEquals(34, m.getMessageSender());
		assertEquals(35, m.getMessageFlow());
		assertEquals(36, m.getMessageSequenceNumber());
		assertEquals("bu", m.getMessageBus());
		assertNull(m.getMessageChannel());
		assertEquals("k", m.getMessageKey());
	}

	@Test
	void unknownVersionsAreRefused() {
		// Versions 0 and 1 are refused with a message ending in corrupt, and version 6 with one
		// suggesting a newer writer.
		for (int version : new int[] {0, 1, 6}) {
			final IOElasticBuffer b = newBuffer();
			b.put(0, (byte) version);
			b.putInt(1, 0);
			final RuntimeException e = assertThrows(RuntimeException.class,
					() -> RogDirectMetadata.createFrom(b, 0));
			assertTrue(e.getMessage().endsWith(version == 6 ? "(possibly created with a newer version?)" : "(corrupt?)"),
					e.getMessage());
		}
	}

	@Test
	void jsonAndTextViewsCarryTheValues() throws Exception {
		final RogDirectMetadata m = full();
		final ObjectMapper mapper = new ObjectMapper();
		for (boolean indent : new boolean[] {false, true}) {
			// Indented JSON puts each field on a new line after two spaces. Both forms must parse
			// and carry the direction, the non-ASCII channel, the 2^40 sequence number, the micro
			// timestamp as a string, the formatted out time and the quote inside h2.
			final String json = m.metadataToJsonString(indent);
			assertEquals(indent, json.contains("\n  \"msg\""));
			final JsonNode node = mapper.readTree(json);
			assertEquals("out", node.get("dir").asText());
			assertEquals("chännel", node.get("channel").asText());
			assertEquals(1L << 40, node.get("sno").asLong());
			assertEquals(PARENT.toString(), node.get("parentid").asText());
			assertEquals("1600000000000123", node.get("preprocTsMicros").asText());
			assertEquals("20200913-12:26:41.000", node.get("outTs").asText());
			assertEquals("v\"2", node.get("messageTransportHeaders").get("h2").asText());
		}
		// toString pads each name with dots to a fixed column before its value, and indents header
		// lines by six spaces.
		final String text = m.toString();
		assertTrue(text.contains("key..............key-1\n"), text);
		assertTrue(text.contains("graphid..........13\n"), text);
		assertTrue(text.contains("      h1=v1\n"), text);
	}

	@Test
	void jacksonWritesInOrderAndReadsBack() throws Exception {
		final RogDirectMetadata m = full();
		final ObjectMapper mapper = new ObjectMapper();
		// The expected list pins the order in which Jackson writes the properties, and readValue
		// must rebuild the same values.
		final String json = mapper.writeValueAsString(m);
		final JsonNode node = mapper.readTree(json);
		final List<String> names = new ArrayList<>();
		for (Iterator<String> it = node.fieldNames(); it.hasNext();)
			names.add(it.next());
		assertEquals(List.of("enqueueTs", "enqueueTsMicros", "graphId", "inMsgsInTransaction", "isInboundMessage",
				"isInternal", "isLastTransaction", "isMessage", "isOutboundMessage", "isReplayedMessage", "messageBus",
				"messageChannel", "messageFlow", "messageKey", "messageSender", "messageSequenceNumber",
				"messageTransportHeaders", "outMsgsInTransaction", "outTs", "outTsMicros", "parentId",
				"preProcessingTs", "preProcessingTsMicros", "possibleDuplicate", "transactionInSequenceNumber",
				"transactionOutSequenceNumber"), names);
		assertEquals(PARENT.toString(), node.get("parentId").asText());
		assertEquals(1_600_000_001_000L, node.get("outTs").asLong());
		assertEquals("v1", node.get("messageTransportHeaders").get("h1").asText());

		assertSameValues(m, mapper.readValue(json, RogDirectMetadata.class));
	}
}
