package com.prilavia.rog;

import com.eaio.uuid.UUID;
import com.prilavia.sma.MessageTransportHeaders;

/**
 * The metadata of a message or transaction: its flags, ids, sequence numbers, timestamps and
 * message routing fields. Timestamps come in milliseconds and, with the Micros getters, in
 * microseconds.
 */
public interface IRogMetadata {

	boolean getInMsgsInTransaction();

	boolean getOutMsgsInTransaction();

	boolean getIsMessage();

	boolean getIsInboundMessage();

	boolean getIsOutboundMessage();

	boolean getIsReplayedMessage();

	boolean getIsLastTransaction();

	boolean getIsInternal();

	boolean isPossibleDuplicate();

	int getTransactionInSequenceNumber();

	int getTransactionOutSequenceNumber();

	int getGraphId();

	UUID getParentId();

	long getPreProcessingTs();

	long getPreProcessingTsMicros();

	long getOutTs();

	long getOutTsMicros();

	long getEnqueueTs();

	long getEnqueueTsMicros();

	int getMessageSender();

	int getMessageFlow();

	long getMessageSequenceNumber();

	String getMessageBus();

	String getMessageChannel();

	String getMessageKey();

	MessageTransportHeaders getMessageTransportHeaders();

	String metadataToJsonString();

	String metadataToJsonString(boolean indentOutput);

	String metadataToString();
}
