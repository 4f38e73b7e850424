package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XString;

/**
 * Reads a version-2 ROG metadata frame. A version-2 frame starts at index 0 of its buffer and has
 * this layout, big-endian:
 * <pre>
 * offset  width  field
 *  0      1      version, 2
 *  1      4      flags (bits below)
 *  5      4      transaction in sequence number
 *  9      4      transaction out sequence number
 * 13      4      graph id
 * 17      8      parent id time            (time and clock sequence both 0: no parent id)
 * 25      8      parent id clock sequence and node
 * 33      8      pre-processing timestamp, epoch milliseconds
 * 41      8      out timestamp, epoch milliseconds
 * 49      4      message sender
 * 53      4      message flow
 * 57      8      message sequence number
 * 65      2+n    message bus: length n (-1: no bus), then n UTF-8 bytes
 *         2+n    message channel, likewise
 *         2+n    message key, likewise
 * </pre>
 * Flag bits: 0x01 in messages in transaction, 0x02 out messages in transaction, 0x04 possible
 * duplicate, 0x08 message, 0x10 outbound, 0x20 replayed, 0x40 last transaction, 0x80 internal,
 * 0x100 inbound.
 */
final class RogDirectMetadataV2Deserializer {

	private static final int FLAGS = 1;
	private static final int TRANSACTION_IN_SEQ_NO = 5;
	private static final int TRANSACTION_OUT_SEQ_NO = 9;
	private static final int GRAPH_ID = 13;
	private static final int PARENT_ID = 17;
	private static final int PREPROCESSING_TS = 33;
	private static final int OUT_TS = 41;
	private static final int MESSAGE_SENDER = 49;
	private static final int MESSAGE_FLOW = 53;
	private static final int MESSAGE_SEQ_NUMBER = 57;
	private static final int MESSAGE_BUS = 65;

	private static final int FLAG_IN_MSGS_IN_TRANSACTION = 0x01;
	private static final int FLAG_OUT_MSGS_IN_TRANSACTION = 0x02;
	private static final int FLAG_POSDUP = 0x04;
	private static final int FLAG_IS_MESSAGE = 0x08;
	private static final int FLAG_IS_MESSAGE_OUTBOUND = 0x10;
	private static final int FLAG_IS_MESSAGE_REPLAYED = 0x20;
	private static final int FLAG_LAST_TRANSACTION = 0x40;
	private static final int FLAG_INTERNAL = 0x80;
	private static final int FLAG_IS_MESSAGE_INBOUND = 0x100;

	private RogDirectMetadataV2Deserializer() {
	}

	private static boolean getFlag(IOElasticBuffer metadata, int mask) {
		return (metadata.getInt(FLAGS) & mask) == mask;
	}

	static boolean getInMsgsInTransaction(IOElasticBuffer metadata) {
		return getFlag(metadata, FLAG_IN_MSGS_IN_TRANSACTION);
	}

	static boolean getOutMsgsInTransaction(IOElasticBuffer metadata) {
		return getFlag(metadata, FLAG_OUT_MSGS_IN_TRANSACTION);
	}

	static boolean isPossibleDuplicate(IOElasticBuffer metadata) {
		return getFlag(metadata, FLAG_POSDUP);
	}

	static boolean getIsMessage(IOElasticBuffer metadata) {
		return getFlag(metadata, FLAG_IS_MESSAGE);
	}

	static boolean getIsOutboundMessage(IOElasticBuffer metadata) {
		return getFlag(metadata, FLAG_IS_MESSAGE_OUTBOUND);
	}

	static boolean getIsReplayedMessage(IOElasticBuffer metadata) {
		return getFlag(metadata, FLAG_IS_MESSAGE_REPLAYED);
	}

	static boolean getIsLastTransaction(IOElasticBuffer metadata) {
		return getFlag(metadata, FLAG_LAST_TRANSACTION);
	}

	static boolean getIsInternal(IOElasticBuffer metadata) {
		return getFlag(metadata, FLAG_INTERNAL);
	}

	static boolean getIsInboundMessage(IOElasticBuffer metadata) {
		return getFlag(metadata, FLAG_IS_MESSAGE_INBOUND);
	}

	static int getTransactionInSequenceNumber(IOElasticBuffer metadata) {
		return metadata.getInt(TRANSACTION_IN_SEQ_NO);
	}

	static int getTransactionOutSequenceNumber(IOElasticBuffer metadata) {
		return metadata.getInt(TRANSACTION_OUT_SEQ_NO);
	}

	static int getGraphId(IOElasticBuffer metadata) {
		return metadata.getInt(GRAPH_ID);
	}

	static UUID getParentId(IOElasticBuffer metadata) {
		final long time = metadata.getLong(PARENT_ID);
		final long clockSeqAndNode = metadata.getLong(PARENT_ID + 8);
		return (time == 0 && clockSeqAndNode == 0) ? null : new UUID(time, clockSeqAndNode);
	}

	static long getPreProcessingTs(IOElasticBuffer metadata) {
		return metadata.getLong(PREPROCESSING_TS);
	}

	static long getOutTs(IOElasticBuffer metadata) {
		return metadata.getLong(OUT_TS);
	}

	static int getMessageSender(IOElasticBuffer metadata) {
		return metadata.getInt(MESSAGE_SENDER);
	}

	static int getMessageFlow(IOElasticBuffer metadata) {
		return metadata.getInt(MESSAGE_FLOW);
	}

	static long getMessageSequenceNumber(IOElasticBuffer metadata) {
		return metadata.getLong(MESSAGE_SEQ_NUMBER);
	}

	// The bus, channel and key follow one another, each a 2-byte length and its bytes; an absent
	// one (-1) takes only its length.
	private static int stringAt(IOElasticBuffer metadata, int index) {
		int offset = MESSAGE_BUS;
		for (int i = 0; i < index; i++)
			offset += 2 + Math.max(0, metadata.getShort(offset));
		return offset;
	}

	private static void readString(IOElasticBuffer metadata, int index, XString to) {
		final int offset = stringAt(metadata, index);
		to.setValue(metadata, offset + 2, metadata.getShort(offset));
	}

	static boolean hasMessageBus(IOElasticBuffer metadata) {
		return getMessageBusLength(metadata) >= 0;
	}

	static int getMessageBusLength(IOElasticBuffer metadata) {
		return metadata.getShort(stringAt(metadata, 0));
	}

	static void getMessageBus(IOElasticBuffer metadata, XString to) {
		readString(metadata, 0, to);
	}

	static boolean hasMessageChannel(IOElasticBuffer metadata) {
		return getMessageChannelLength(metadata) >= 0;
	}

	static int getMessageChannelLength(IOElasticBuffer metadata) {
		return metadata.getShort(stringAt(metadata, 1));
	}

	static void getMessageChannel(IOElasticBuffer metadata, XString to) {
		readString(metadata, 1, to);
	}

	static boolean hasMessageKey(IOElasticBuffer metadata) {
		return getMessageKeyLength(metadata) >= 0;
	}

	static int getMessageKeyLength(IOElasticBuffer metadata) {
		return metadata.getShort(stringAt(metadata, 2));
	}

	static void getMessageKey(IOElasticBuffer metadata, XString to) {
		readString(metadata, 2, to);
	}
}
