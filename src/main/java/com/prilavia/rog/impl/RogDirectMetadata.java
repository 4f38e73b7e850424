/*
 * Holds the metadata of a ROG transaction or message and converts it to and from a compact
 * versioned byte layout. The layout is a version byte, a 4-byte has-field mask, an optional 4-byte
 * flags word, then each present field in one fixed order. Setters mark a field present only when
 * its value is non-zero or non-null, and serializedLength and serialize walk that mask in the same
 * order. Deserialization either copies every present field into members or, in frame mode, records
 * each field's position, wraps the source bytes and marks the object read-only, after which each
 * getter decodes its own field on first call. Timestamps are kept internally in microseconds;
 * versions 2 to 5 are read and version 5 is always written.
 */
package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.prilavia.config.Config;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XString;
import com.prilavia.rog.IRogMetadata;
import com.prilavia.sma.MessageTransportHeaders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fixes the order in which Jackson writes the annotated getters, with each microsecond timestamp
 * listed beside its millisecond form.
 */
@JsonPropertyOrder
({
     "enqueueTs",
     "enqueueTsMicros",
     "graphId",
     "inMsgsInTransaction",
     "isInboundMessage",
     "isInternal",
     "isLastTransaction",
     "isMessage",
     "isOutboundMessage",
     "isReplayedMessage",
     "messageBus",
     "messageChannel",
     "messageFlow",
     "messageKey",
     "messageSender",
     "messageSequenceNumber",
     "messageTransportHeaders",
     "outMsgsInTransaction",
     "outTs",
     "outTsMicros",
     "parentId",
     "preProcessingTs",
     "preProcessingTsMicros",
     "possibleDuplicate",
     "transactionInSequenceNumber",
     "transactionOutSequenceNumber"
 })
public final class RogDirectMetadata implements IRogMetadata
{
    // Byte positions, relative to the metadata start, of fields located by a frame-mode decode and
    // not yet read. Zero means nothing is pending: the version byte and has-field mask fill the
    // first five bytes, so no field can start at zero. Each getter reads its field once and then
    // zeroes its entry.
    private static final class Offsets
    {
        // Non-headered members
        short transactionInSequenceNumberOffset;
        short transactionOutSequenceNumberOffset;
        short graphIdOffset;
        short parentIdOffset;
        short preprocTsOffset;
        short outTsOffset;
        short enqueueTsOffset;
        short messageSenderOffset;
        short messageFlowOffset;
        short messageSnoOffset;
        short messageBusOffset;
        short messageChannelOffset;
        short messageKeyOffset;
        short messageTransportHeadersOffset;
                
        /**
         * Clears all pending positions so a reused instance does not read fields from an earlier
         * frame; init runs this before every deserialize.
         */
        final void init ()
        {
            // Non-headered members
            transactionInSequenceNumberOffset = 0;
            transactionOutSequenceNumberOffset = 0;
            graphIdOffset = 0;
            parentIdOffset = 0;
            preprocTsOffset = 0;
            outTsOffset = 0;
            enqueueTsOffset = 0;
            messageSenderOffset = 0;
            messageFlowOffset = 0;
            messageSnoOffset = 0;
            messageBusOffset = 0;
            messageChannelOffset = 0;
            messageKeyOffset = 0;
            messageTransportHeadersOffset = 0;
        }
    }

    // Message-level values, present only on instances created for messaging; every messaging
    // getter and setter dereferences it. Timestamps here are always microseconds. Bus, channel and
    // key each have an owned reusable XString (the *Buffer fields) and a current reference that
    // points at that buffer, at a caller's immutable XString, or at null.
    private static final class MessagingFields
    {
        // Non-headered members
        private int transactionInSequenceNumber;
        private int transactionOutSequenceNumber;
        private long preprocTs;
        private long outTs;
        private long enqueueTs;
        private int messageSender;
        private int messageFlow;
        private long messageSno;    
        private XString messageBus;
        private XString messageBusBuffer;
        private XString messageChannel;
        private XString messageChannelBuffer;
        private XString messageKey;
        private XString messageKeyBuffer;
        /**
         * Created on first need and kept across init, which only reinitialises it.
         */
        private MessageTransportHeaders messageTransportHeaders;
        
        /**
         * Resets the values but keeps the owned XString buffers and header object, resetting them
         * in place so repeated decodes reuse their storage.
         */
        final void init ()
        {
            // Non-headered members
            transactionInSequenceNumber = 0;
            transactionOutSequenceNumber = 0;
            preprocTs = 0;
            outTs = 0;
            enqueueTs = 0;
            messageSender = 0;
            messageFlow = 0;
            messageSno = 0l;
            messageBus = null;
            messageChannel = null;
            messageKey = null;
            if (messageBusBuffer != null) messageBusBuffer.reset();
            if (messageChannelBuffer != null) messageChannelBuffer.reset();
            if (messageKeyBuffer != null) messageKeyBuffer.reset();
            if (messageTransportHeaders != null) messageTransportHeaders.init();
        }
    }

    // configs
    private static final boolean DISABLE_NATIVE_BUFFERS =
        Config.getValue("nv.rog.metadata.disablenative", false); 
    // Read once at class load. When true, serialize writes timestamps in milliseconds without
    // FLAG_TS_IN_MICROS, so readers multiply them back by 1000 and the sub-millisecond part is
    // lost.
    private static final boolean DISABLE_MICROSECOND_TIMESTAMPS =
        Config.getValue("nv.rog.metadata.disablemicrotimestamps", false); 
    static {
        // The trace line prints only when the config trace setting is true; the negated
        // DISABLE_NATIVE_BUFFERS is the last argument of each XString.create call in this class.
        if (Config.getValue("nv.native.configtrace", false)) {
            System.out.println("NATIVE ROG METADATA BUFFERS ARE " + ((!DISABLE_NATIVE_BUFFERS) ? "ENABLED" : "DISABLED"));
        }
    }

    // deserializeCore reads the enqueue timestamp only from versions above V3 and transport
    // headers only above V4; VERSION is the only version written. Version 2 has its own layout,
    // read through RogDirectMetadataV2Deserializer.
    private static final byte V3 = 0x03;
    private static final byte V4 = 0x04;
    private static final byte VERSION = 0x05;
    
    // Bits of the flags word, each backing one boolean property, except FLAG_TS_IN_MICROS, which
    // tells readers the stored timestamps are microseconds rather than milliseconds.
    private static final int FLAG_IN_MSGS_IN_TRANSACTION = 0x01;
    private static final int FLAG_OUT_MSGS_IN_TRANSACTION = 0x02;
    private static final int FLAG_POSDUP = 0x04;
    private static final int FLAG_IS_MESSAGE = 0x08;
    private static final int FLAG_IS_MESSAGE_OUTBOUND = 0x10;
    private static final int FLAG_IS_MESSAGE_REPLAYED = 0x20;
    private static final int FLAG_LAST_TRANSACTION = 0x40;
    private static final int FLAG_INTERNAL = 0x80;
    private static final int FLAG_IS_MESSAGE_INBOUND = 0x100;
    private static final int FLAG_TS_IN_MICROS = 0x200;
    
    // Bits of the has-field mask, one per optional field plus HAS_FLAGS for the flags word itself.
    // The byte layout follows the order in which deserializeCore, serializedLength and serialize
    // visit them, not bit order: the enqueue timestamp (0x2000) sits right after the out
    // timestamp.
    private static final int HAS_FLAGS = 0x01;
    private static final int HAS_TRANSACTION_IN_SEQ_NO = 0x02;
    private static final int HAS_TRANSACTION_OUT_SEQ_NO = 0x04;
    private static final int HAS_GRAPH_ID = 0x08;
    private static final int HAS_PARENT_ID = 0x10;
    private static final int HAS_PREPROCESSING_TS = 0x20;
    private static final int HAS_OUT_TS = 0x40;
    private static final int HAS_MESSAGE_SENDER = 0x80;
    private static final int HAS_MESSAGE_FLOW = 0x100;
    private static final int HAS_MESSAGE_SEQ_NUMBER = 0x200;
    private static final int HAS_MESSAGE_BUS = 0x400;
    private static final int HAS_MESSAGE_CHANNEL = 0x800;
    private static final int HAS_MESSAGE_KEY = 0x1000;
    private static final int HAS_ENQUEUE_TS = 0x2000;
    private static final int HAS_TRANSPORT_HEADERS = 0x4000;

    // Version of the last decoded data, set to VERSION after a v2 decode; serialize ignores it and
    // always writes VERSION.
    private byte version = VERSION; 
    // HAS_* bits of the fields present; written as the four bytes after the version.
    private int hasFlags;
    // FLAG_* bits; written only when HAS_FLAGS is set, which setFlag and clearFlag keep in step
    // with flags being non-zero.
    private int flags;

    // Non-headered members
    private int graphId;
    // graphId and parentId live outside MessagingFields, so they work on instances not built for
    // messaging.
    private UUID parentId;
    private final MessagingFields messagingFields;
    // Frame-mode view over the source bytes, created on the first frame decode and re-pointed on
    // each later one. Position 0 of the view is the metadata start, so Offsets entries index it
    // directly. Lazy getters read it when first called, so the source bytes must still hold the
    // frame at that time.
    private IOElasticBuffer buffer;
    // Null on instances created for copy deserialization, which then never decode in frame mode.
    private final Offsets offsets;
    // Set true by a frame-mode decode and false by init; the value setters call checkReadOnly,
    // while the boolean flag setters do not.
    private boolean readOnly;
     
    // forMessaging decides whether MessagingFields exists; copyDeserialize true drops Offsets so
    // that every decode copies.
    RogDirectMetadata(boolean forMessaging, boolean copyDeserialize)
    {
        this.messagingFields = forMessaging ? new MessagingFields() : null;
        this.offsets = copyDeserialize ? null : new Offsets();
    }
    
    RogDirectMetadata()
    {
        this(true, false);
    }

    public final static RogDirectMetadata create()
    {
        return new RogDirectMetadata(true, false);
    }

    public final static RogDirectMetadata create(boolean forMessage, boolean copyDeserialize)
    {
        return new RogDirectMetadata(forMessage, copyDeserialize);
    }

    public final static RogDirectMetadata create(boolean copyDeserialize)
    {
        return new RogDirectMetadata(true, copyDeserialize);
    }

    // Builds and decodes in one step; with copyDeserialize false the result is read-only and reads
    // its fields lazily from metadata.
    public final static RogDirectMetadata createFrom(
        IOElasticBuffer metadata, int metadataOffset, boolean forMessage, boolean copyDeserialize)
    {
        return new RogDirectMetadata(forMessage, copyDeserialize)
            .deserializeCore(metadata, metadataOffset, copyDeserialize);
    }

    // Defaults to a messaging instance decoded in frame mode.
    public final static RogDirectMetadata createFrom(
        IOElasticBuffer metadata, int metadataOffset)
    {
        return createFrom(metadata, metadataOffset, true, false);
    }

    // ts is in milliseconds; zero, meaning the field is absent, prints as "0" rather than the
    // epoch.
    private final static String tsToDateString (long ts, SimpleDateFormat dateFormat)
    {
        return (ts == 0) ? "0" : dateFormat.format(new Date(ts));
    }

    public final static boolean isNativeMetadataEnabled()
    {
        return !DISABLE_NATIVE_BUFFERS;
    }

    private final void checkReadOnly ()
    {
        if (readOnly) throw new IllegalStateException("Metadata is readonly");
    }
    
    // True only when every bit of mask is set; callers here always pass a single bit.
    private final boolean hasField (int mask)
    {
        return (hasFlags & mask) == mask;
    }

    // serialize writes the flags word for any timestamp, to carry FLAG_TS_IN_MICROS.
    private final boolean hasTimestamp ()
    {
        return hasField(HAS_PREPROCESSING_TS) || hasField(HAS_OUT_TS) || hasField(HAS_ENQUEUE_TS);
    }

    private final void setHasField (int mask)
    {
        hasFlags |= mask;
    }

    private final void clearHasField (int mask)
    {
        hasFlags &= ~mask;
    }

    // Any set flag makes the flags word present.
    private final void setFlag (int mask)
    {
        flags |= mask;
        setHasField(HAS_FLAGS);
    }

    // The flags word is dropped only once no flag remains: clearing 0x04 from flags 0x04 leaves 0
    // and clears HAS_FLAGS, while clearing it from 0x0C keeps the word.
    private final void clearFlag (int mask)
    {
        flags &= ~mask;
        if (flags == 0 ) clearHasField(HAS_FLAGS);
    }

    private final boolean getFlag (int mask)
    {
        return (flags & mask) == mask;
    }
    
    // Reads the layout at metadataOffset, with len tracking the position relative to it. In frame
    // mode (copyDeserialize false and Offsets present) it records where each present field starts
    // and only steps past it, reading just the string lengths and header length needed to find the
    // next field; otherwise it decodes each field into members. Null metadata decodes nothing.
    // Callers reach it through createFrom or deserialize, which both start from an initialised
    // state.
    private final RogDirectMetadata deserializeCore (IOElasticBuffer metadata, int metadataOffset, boolean copyDeserialize)
    {
        final boolean frameDeserialize = !copyDeserialize && (offsets != null);
        if (metadata != null) {
            short len = 0;
            // The first byte selects the layout; versions 3 to VERSION share the has-mask layout
            // below.
            version = metadata.get(metadataOffset + len);
            if ((version >= V3) && (version <= VERSION)) {
                len += 1;
                hasFlags = metadata.getInt(metadataOffset + len);
                len += 4;
    
                // Flags
                if (hasField(HAS_FLAGS)) {
                    // The flags word is read even in frame mode, because the flag getters read
                    // flags directly and FLAG_TS_IN_MICROS is needed to scale timestamps.
                    flags = metadata.getInt(metadataOffset + len);
                    len += 4;
                }
    
                // TransactionInSeqNo
                if (hasField(HAS_TRANSACTION_IN_SEQ_NO)) {
                    if (frameDeserialize) {
                        offsets.transactionInSequenceNumberOffset = len; 
                    }
                    else {
                        messagingFields.transactionInSequenceNumber = metadata.getInt(metadataOffset + len);
                    }
                    // Each field advances len whether it was copied or only located, which keeps
                    // every later position correct.
                    len += 4;
                }
                
                // TransactionOutSeqNo
                if (hasField(HAS_TRANSACTION_OUT_SEQ_NO)) {
                    if (frameDeserialize) {
                        offsets.transactionOutSequenceNumberOffset = len; 
                    }
                    else {
                        messagingFields.transactionOutSequenceNumber = metadata.getInt(metadataOffset + len);
                    }
                    len += 4;
                }
     
                // GraphId
                if (hasField(HAS_GRAPH_ID)) {
                    if (frameDeserialize) {
                        offsets.graphIdOffset = len; 
                    }
                    else {
                        graphId = metadata.getInt(metadataOffset + len);
                    }
                    len += 4;
                }
     
                // ParentId
                if (hasField(HAS_PARENT_ID)) {
                    if (frameDeserialize) {
                        offsets.parentIdOffset = len; 
                    }
                    else {
                        // The UUID is stored as two longs, time then clock-sequence-and-node,
                        // matching serialize.
                        long time = metadata.getLong(metadataOffset + len); 
                        long cas = metadata.getLong(metadataOffset + len + 8);
                        parentId = new UUID(time, cas);
                    }
                    len += 16;
                }
     
                // PreProcessingTs
                if (hasField(HAS_PREPROCESSING_TS)) {
                    if (frameDeserialize) {
                        offsets.preprocTsOffset = len; 
                    }
                    else {
                        messagingFields.preprocTs = metadata.getLong(metadataOffset + len);
                        // Without FLAG_TS_IN_MICROS the stored value is milliseconds and is scaled
                        // to the internal microseconds: a stored 1500 becomes 1500000.
                        if (!getFlag(FLAG_TS_IN_MICROS)) messagingFields.preprocTs = messagingFields.preprocTs * 1000L;
                    }
                    len += 8;
                }
     
                // OutTs
                if (hasField(HAS_OUT_TS)) {
                    if (frameDeserialize) {
                        offsets.outTsOffset = len; 
                    }
                    else {
                        messagingFields.outTs = metadata.getLong(metadataOffset + len);
                        if (!getFlag(FLAG_TS_IN_MICROS)) messagingFields.outTs = messagingFields.outTs * 1000L;
                    }
                    len += 8;
                }
                
                // EnqueueTs
                if ((version > V3) && hasField(HAS_ENQUEUE_TS)) {
                    // For V3 data the enqueue bit is ignored and no bytes are stepped over for it.
                    if (frameDeserialize) {
                        offsets.enqueueTsOffset = len; 
                    }
                    else {
                        messagingFields.enqueueTs = metadata.getLong(metadataOffset + len);
                        if (!getFlag(FLAG_TS_IN_MICROS)) messagingFields.enqueueTs = messagingFields.enqueueTs * 1000L;
                    }
                    len += 8;
                }
                
                // MessageSender
                if (hasField(HAS_MESSAGE_SENDER)) {
                    if (frameDeserialize) {
                        offsets.messageSenderOffset = len; 
                    }
                    else {
                        messagingFields.messageSender = metadata.getInt(metadataOffset + len);
                    }
                    len += 4;
                }
     
                // MessageFlow
                if (hasField(HAS_MESSAGE_FLOW)) {
                    if (frameDeserialize) {
                        offsets.messageFlowOffset = len; 
                    }
                    else {
                        messagingFields.messageFlow = metadata.getInt(metadataOffset + len);
                    }
                    len += 4;
                }
     
                // MessageSno
                if (hasField(HAS_MESSAGE_SEQ_NUMBER)) {
                    if (frameDeserialize) {
                        offsets.messageSnoOffset = len; 
                    }
                    else {
                        messagingFields.messageSno = metadata.getLong(metadataOffset + len);
                    }
                    len += 8;
                }

                // MessageBus
                if (hasField(HAS_MESSAGE_BUS)) {
                    // Strings are a 2-byte length followed by that many bytes; the length is read
                    // even in frame mode to find the next field.
                    int messageBusLen = metadata.getShort(metadataOffset + len);
                    if (frameDeserialize) {
                        offsets.messageBusOffset = len;
                    }
                    else {
                        // Decoded into the reused owned buffer, which then becomes the current
                        // value.
                        messagingFields.messageBus = messageBusBuffer(messageBusLen);
                        messagingFields.messageBus.setValue(metadata, metadataOffset + len + 2, messageBusLen);
                    }
                    len += (2 + messageBusLen);
                }
                
                // MessageChannel
                if (hasField(HAS_MESSAGE_CHANNEL)) {
                    int messageChannelLen = metadata.getShort(metadataOffset + len);
                    if (frameDeserialize) {
                        offsets.messageChannelOffset = len;
                    }
                    else {
                        messagingFields.messageChannel = messageChannelBuffer(messageChannelLen);
                        messagingFields.messageChannel.setValue(metadata, metadataOffset + len + 2, messageChannelLen);
                    }
                    len += (2 + messageChannelLen);
                    
                }
                
                // MessageKey
                if (hasField(HAS_MESSAGE_KEY)) {
                    int messageKeyLen = metadata.getShort(metadataOffset + len);
                    if (frameDeserialize) {
                        offsets.messageKeyOffset = len;
                    }
                    else {
                        messagingFields.messageKey = messageKeyBuffer(messageKeyLen);
                        messagingFields.messageKey.setValue(metadata, metadataOffset + len + 2, messageKeyLen);
                    }
                    len += (2 + messageKeyLen);
                }
                
                // MessageTransportHeaders
                if (version > V4 && hasField(HAS_TRANSPORT_HEADERS)) {
                    // The header block's length comes from MessageTransportHeaders itself, since
                    // no length is read before it here.
                    int messageTransportHeadersLen = MessageTransportHeaders.getSerializedLength(metadata, metadataOffset + len);
                    if (frameDeserialize) {
                        offsets.messageTransportHeadersOffset = len;
                    }
                    else {
                        // The header object is created once and reused across decodes.
                        if (messagingFields.messageTransportHeaders == null) messagingFields.messageTransportHeaders = MessageTransportHeaders.create();
                        messagingFields.messageTransportHeaders.deserialize(metadata, metadataOffset + len);
                    }
                    len += (messageTransportHeadersLen);
                }
                
                if (frameDeserialize) {
                    // Lazy-create member buffer
                    if (buffer == null) {
                        // The sizer throws InternalError if ever consulted; this buffer is only
                        // used through wrapBackingBuffer here.
                        buffer = IOElasticBuffer.create (new IOElasticBuffer.Sizer() {
                            @Override
                            public final int getInitialBufferLength ()
                            {
                                throw new InternalError("buffer sizer can never be called for a metadata buffer");
                            }
                        });
                    }
                    // Starts the view at the metadata start within the source's backing storage
                    // and covers everything from metadataOffset to the end of the source.
                    buffer.wrapBackingBuffer(metadata.getBackingBufferUnsafe(), metadata.getOffset() + metadataOffset, metadata.getLength() - metadataOffset);
                }
            }
            else if (version == 2) {
                // v2
                this.setGraphId(RogDirectMetadataV2Deserializer.getGraphId(metadata));
                // Version 2 is read through its own reader and applied through the public setters,
                // which also set the has-bits. This path never records offsets, so the result is
                // fully copied even in frame mode.
                this.setInMsgsInTransaction(RogDirectMetadataV2Deserializer.getInMsgsInTransaction(metadata));
                this.setIsInboundMessage(RogDirectMetadataV2Deserializer.getIsInboundMessage(metadata));
                this.setIsInternal(RogDirectMetadataV2Deserializer.getIsInternal(metadata));
                this.setIsLastTransaction(RogDirectMetadataV2Deserializer.getIsLastTransaction(metadata));
                this.setIsMessage(RogDirectMetadataV2Deserializer.getIsMessage(metadata));
                this.setIsOutboundMessage(RogDirectMetadataV2Deserializer.getIsOutboundMessage(metadata));
                this.setIsReplayedMessage(RogDirectMetadataV2Deserializer.getIsReplayedMessage(metadata));
                this.setMessageFlow(RogDirectMetadataV2Deserializer.getMessageFlow(metadata));
                this.setMessageSender(RogDirectMetadataV2Deserializer.getMessageSender(metadata));
                this.setMessageSequenceNumber(RogDirectMetadataV2Deserializer.getMessageSequenceNumber(metadata));
                this.setOutMsgsInTransaction(RogDirectMetadataV2Deserializer.getOutMsgsInTransaction(metadata));
                this.setOutTs(RogDirectMetadataV2Deserializer.getOutTs(metadata));
                this.setParentId(RogDirectMetadataV2Deserializer.getParentId(metadata));
                this.setPossibleDuplicate(RogDirectMetadataV2Deserializer.isPossibleDuplicate(metadata));
                this.setPreProcessingTs(RogDirectMetadataV2Deserializer.getPreProcessingTs(metadata));
                this.setTransactionInSequenceNumber(RogDirectMetadataV2Deserializer.getTransactionInSequenceNumber(metadata));
                this.setTransactionOutSequenceNumber(RogDirectMetadataV2Deserializer.getTransactionOutSequenceNumber(metadata));
                if (RogDirectMetadataV2Deserializer.hasMessageBus(metadata)) {
                    // The owned buffer, sized from the v2 length, is filled by the reader; the
                    // setters are bypassed, so the has-bit is set by hand.
                    RogDirectMetadataV2Deserializer.getMessageBus(metadata, messagingFields.messageBus = messageBusBuffer(RogDirectMetadataV2Deserializer.getMessageBusLength(metadata)));
                    setHasField(HAS_MESSAGE_BUS);
                }
                if (RogDirectMetadataV2Deserializer.hasMessageChannel(metadata)) {
                    RogDirectMetadataV2Deserializer.getMessageChannel(metadata, messagingFields.messageChannel = messageChannelBuffer(RogDirectMetadataV2Deserializer.getMessageChannelLength(metadata)));
                    setHasField(HAS_MESSAGE_CHANNEL);
                }
                if (RogDirectMetadataV2Deserializer.hasMessageKey(metadata)) {
                    RogDirectMetadataV2Deserializer.getMessageKey(metadata, messagingFields.messageKey = messageKeyBuffer(RogDirectMetadataV2Deserializer.getMessageKeyLength(metadata)));
                    setHasField(HAS_MESSAGE_KEY);
                }
                // After conversion the object reports the current version.
                version = VERSION;
            }
            else {
                // A byte above VERSION gets the newer-version message, anything else unknown the
                // corrupt one: 6 reads as newer, 0 or 1 as corrupt.
                if (version > VERSION) {
                    throw new RuntimeException(
                        "Unsupported ROG metadata version: " + version + " (possibly created with a newer version?)");
                }
                throw new RuntimeException(
                    "Unsupported ROG metadata version: " + version + " (corrupt?)");
            }
        }
        // Frame mode always ends read-only, even when metadata was null or version 2; copy mode
        // leaves the object writable.
        readOnly = frameDeserialize;
        return this;
    }

    // Returns the instance to an empty, writable state while keeping its reusable buffers.
    // deserialize calls it first so nothing from an earlier decode survives and the v2 path's
    // setters pass checkReadOnly.
    public final RogDirectMetadata init()
    {
        hasFlags = flags = 0;
        graphId = 0;
        parentId = null;
        if (messagingFields != null) messagingFields.init();
        if (buffer != null) buffer.reset();
        if (offsets != null) offsets.init();
        readOnly = false;
        return this;
    }

    // Flag properties read and write single bits of flags. Their setters skip checkReadOnly, so
    // they still work after a frame decode, and clearing goes through clearFlag so HAS_FLAGS drops
    // with the last bit.
    @Override
    @JsonProperty
    public final boolean getInMsgsInTransaction() {
        return getFlag(FLAG_IN_MSGS_IN_TRANSACTION);
    }
    public final void setInMsgsInTransaction (boolean val) {
        if (val) setFlag(FLAG_IN_MSGS_IN_TRANSACTION);
        else clearFlag(FLAG_IN_MSGS_IN_TRANSACTION);
    }

    @Override
    @JsonProperty
    public final boolean getOutMsgsInTransaction() {
        return getFlag(FLAG_OUT_MSGS_IN_TRANSACTION);
    }
    public final void setOutMsgsInTransaction (boolean val) {
        if (val) setFlag(FLAG_OUT_MSGS_IN_TRANSACTION);
        else clearFlag(FLAG_OUT_MSGS_IN_TRANSACTION);
    }

    @Override
    @JsonProperty
    public final boolean getIsMessage() {
        return getFlag(FLAG_IS_MESSAGE);
    }
    public final void setIsMessage (boolean val) {
        if (val) setFlag(FLAG_IS_MESSAGE);
        else clearFlag(FLAG_IS_MESSAGE);
    }

    @Override
    @JsonProperty
    public final boolean getIsInboundMessage() {
        return getFlag(FLAG_IS_MESSAGE_INBOUND);
    }
    public final void setIsInboundMessage (boolean val) {
        if (val) setFlag(FLAG_IS_MESSAGE_INBOUND);
        else clearFlag(FLAG_IS_MESSAGE_INBOUND);
    }

    @Override
    @JsonProperty
    public final boolean getIsOutboundMessage() {
        return getFlag(FLAG_IS_MESSAGE_OUTBOUND);
    }
    public final void setIsOutboundMessage (boolean val) {
        if (val) setFlag(FLAG_IS_MESSAGE_OUTBOUND);
        else clearFlag(FLAG_IS_MESSAGE_OUTBOUND);
    }

    @Override
    @JsonProperty
    public final boolean getIsReplayedMessage() {
        return getFlag(FLAG_IS_MESSAGE_REPLAYED);
    }
    public final void setIsReplayedMessage (boolean val) {
        if (val) setFlag(FLAG_IS_MESSAGE_REPLAYED);
        else clearFlag(FLAG_IS_MESSAGE_REPLAYED);
    }

    @Override
    @JsonProperty
    public final boolean getIsLastTransaction() {
        return getFlag(FLAG_LAST_TRANSACTION);
    }
    public final void setIsLastTransaction (boolean val) {
        if (val) setFlag(FLAG_LAST_TRANSACTION);
        else clearFlag(FLAG_LAST_TRANSACTION);
    }

    @Override
    @JsonProperty
    public final boolean getIsInternal() {
        return getFlag(FLAG_INTERNAL);
    }
    public final void setIsInternal (boolean val) {
        if (val) setFlag(FLAG_INTERNAL);
        else clearFlag(FLAG_INTERNAL);
    }
    
    @Override
    @JsonProperty
    public final boolean isPossibleDuplicate() {
        return getFlag(FLAG_POSDUP);
    }
    public final void setPossibleDuplicate (boolean val) {
        if (val) setFlag(FLAG_POSDUP);
        else clearFlag(FLAG_POSDUP);
    }
 
    @Override
    @JsonProperty
    public final int getTransactionInSequenceNumber ()
    {
        // In frame mode a non-zero offset means the value is still only in the wrapped bytes: it
        // is read once, cached in the member, and the offset zeroed so later calls return the
        // member. The other field getters follow the same pattern.
        if ((offsets != null) && (offsets.transactionInSequenceNumberOffset > 0)) {
            messagingFields.transactionInSequenceNumber = buffer.getInt(offsets.transactionInSequenceNumberOffset);
            offsets.transactionInSequenceNumberOffset = 0;
        }
        return messagingFields.transactionInSequenceNumber;
    }
    public final void setTransactionInSequenceNumber(int val)
    {
        checkReadOnly();
        // Zero means absent: setting 0 clears the has-bit so serialize omits the field, and a
        // reader then sees the default 0. Every scalar setter here follows this rule.
        if (val != 0) setHasField(HAS_TRANSACTION_IN_SEQ_NO);
        else clearHasField(HAS_TRANSACTION_IN_SEQ_NO);
        messagingFields.transactionInSequenceNumber = val;
    }

    @Override
    @JsonProperty
    public final int getTransactionOutSequenceNumber ()
    {
        if ((offsets != null) && (offsets.transactionOutSequenceNumberOffset > 0)) {
            messagingFields.transactionOutSequenceNumber = buffer.getInt(offsets.transactionOutSequenceNumberOffset);
            offsets.transactionOutSequenceNumberOffset = 0;
        }
        return messagingFields.transactionOutSequenceNumber;
    }
    public final void setTransactionOutSequenceNumber(int val)
    {
        checkReadOnly();
        if (val != 0) setHasField(HAS_TRANSACTION_OUT_SEQ_NO);
        else clearHasField(HAS_TRANSACTION_OUT_SEQ_NO);
        messagingFields.transactionOutSequenceNumber = val;
    }

    @Override
    @JsonProperty
    public final int getGraphId ()
    {
        // Reads the 4-byte graph id at its recorded position in the wrapped view.
        if ((offsets != null) && (offsets.graphIdOffset > 0)) {
            graphId = buffer.getInt(offsets.graphIdOffset);
            offsets.graphIdOffset = 0;
        }
        return graphId;
    }
    public final void setGraphId (int val)
    {
        checkReadOnly();
        if (val != 0) setHasField(HAS_GRAPH_ID);
        else clearHasField(HAS_GRAPH_ID);
        graphId = val;
    }
    
    @Override
    @JsonProperty
    @JsonSerialize(converter = RogUtil.UUIDToStringConverter.class)
    public final UUID getParentId ()
    {
        if ((offsets != null) && (offsets.parentIdOffset > 0)) {
            long time = buffer.getLong(offsets.parentIdOffset); 
            long cas = buffer.getLong(offsets.parentIdOffset + 8);
            parentId = new UUID(time, cas);
            offsets.parentIdOffset = 0;
        }
        return parentId;
    }    
    @JsonSerialize(converter = RogUtil.StringToUUIDConverter.class)
    public final void setParentId (UUID val)
    {
        checkReadOnly();
        // Null clears the has-bit; a non-null UUID is stored by reference.
        if (val != null) setHasField(HAS_PARENT_ID);
        else clearHasField(HAS_PARENT_ID);
        this.parentId = val;
    }

    @Override
    @JsonProperty
    @JsonSerialize(converter = RogUtil.TimestampToDateConverter.class)
    public final long getPreProcessingTs ()
    {
        // Scaling uses the flags of the decoded frame, so this read has to happen before
        // FLAG_TS_IN_MICROS changes.
        if ((offsets != null) && (offsets.preprocTsOffset > 0)) {
            messagingFields.preprocTs = buffer.getLong(offsets.preprocTsOffset);
            if (!getFlag(FLAG_TS_IN_MICROS)) messagingFields.preprocTs = messagingFields.preprocTs * 1000L;
            offsets.preprocTsOffset = 0;
        }
        // Integer division truncates: an internal 1500999 microseconds returns 1500 milliseconds.
        return (messagingFields.preprocTs / 1000L);
    }
    @JsonDeserialize(converter = RogUtil.DateToTimestampConverter.class)
    public final void setPreProcessingTs (long val)
    {
        checkReadOnly();
        if (val != 0) setHasField(HAS_PREPROCESSING_TS);
        else clearHasField(HAS_PREPROCESSING_TS);
        // Stored in microseconds, so 1500 ms becomes 1500000; the multiplication wraps silently
        // for values beyond Long.MAX_VALUE / 1000.
        messagingFields.preprocTs = (val * 1000L);
    }

    @Override
    @JsonProperty
    public final long getPreProcessingTsMicros ()
    {
        if ((offsets != null) && (offsets.preprocTsOffset > 0)) {
            messagingFields.preprocTs = buffer.getLong(offsets.preprocTsOffset);
            if (!getFlag(FLAG_TS_IN_MICROS)) messagingFields.preprocTs = messagingFields.preprocTs * 1000L;
            offsets.preprocTsOffset = 0;
        }
        return messagingFields.preprocTs;
    }
    // Stores the value unscaled, keeping sub-millisecond precision that the millisecond setter
    // cannot express.
    public final void setPreProcessingTsMicros (long val)
    {
        checkReadOnly();
        if (val != 0) setHasField(HAS_PREPROCESSING_TS);
        else clearHasField(HAS_PREPROCESSING_TS);
        messagingFields.preprocTs = val;
    }

    @Override
    @JsonProperty
    @JsonSerialize(converter = RogUtil.TimestampToDateConverter.class)
    public final long getOutTs ()
    {
        // Same lazy read and millisecond-to-microsecond scaling as the preprocessing timestamp.
        if ((offsets != null) && (offsets.outTsOffset > 0)) {
            messagingFields.outTs = buffer.getLong(offsets.outTsOffset);
            if (!getFlag(FLAG_TS_IN_MICROS)) messagingFields.outTs = messagingFields.outTs * 1000L;
            offsets.outTsOffset = 0;
        }
        return (messagingFields.outTs / 1000L);
    }
    @JsonDeserialize(converter = RogUtil.DateToTimestampConverter.class)
    public final void setOutTs (long val)
    {
        checkReadOnly();
        if (val != 0) setHasField(HAS_OUT_TS);
        else clearHasField(HAS_OUT_TS);
        messagingFields.outTs = (val * 1000L);
    }

    @Override
    @JsonProperty
    public final long getOutTsMicros ()
    {
        if ((offsets != null) && (offsets.outTsOffset > 0)) {
            messagingFields.outTs = buffer.getLong(offsets.outTsOffset);
            if (!getFlag(FLAG_TS_IN_MICROS)) messagingFields.outTs = messagingFields.outTs * 1000L;
            offsets.outTsOffset = 0;
        }
        return messagingFields.outTs;
    }
    public final void setOutTsMicros (long val)
    {
        checkReadOnly();
        if (val != 0) setHasField(HAS_OUT_TS);
        else clearHasField(HAS_OUT_TS);
        messagingFields.outTs = val;
    }

    @Override
    @JsonProperty
    @JsonSerialize(converter = RogUtil.TimestampToDateConverter.class)
    public final long getEnqueueTs ()
    {
        // Same lazy read and scaling as the other timestamps; the enqueue position is recorded
        // only for versions above V3.
        if ((offsets != null) && (offsets.enqueueTsOffset > 0)) {
            messagingFields.enqueueTs = buffer.getLong(offsets.enqueueTsOffset);
            if (!getFlag(FLAG_TS_IN_MICROS)) messagingFields.enqueueTs = messagingFields.enqueueTs * 1000L;
            offsets.enqueueTsOffset = 0;
        }
        return (messagingFields.enqueueTs / 1000L);
    }
    @JsonDeserialize(converter = RogUtil.DateToTimestampConverter.class)
    public final void setEnqueueTs (long val)
    {
        checkReadOnly();
        if (val != 0) setHasField(HAS_ENQUEUE_TS);
        else clearHasField(HAS_ENQUEUE_TS);
        messagingFields.enqueueTs = (val * 1000L);
    }

    @Override
    @JsonProperty
    public final long getEnqueueTsMicros ()
    {
        if ((offsets != null) && (offsets.enqueueTsOffset > 0)) {
            messagingFields.enqueueTs = buffer.getLong(offsets.enqueueTsOffset);
            if (!getFlag(FLAG_TS_IN_MICROS)) messagingFields.enqueueTs = messagingFields.enqueueTs * 1000L;
            offsets.enqueueTsOffset = 0;
        }
        return messagingFields.enqueueTs;
    }
    public final void setEnqueueTsMicros (long val)
    {
        checkReadOnly();
        if (val != 0) setHasField(HAS_ENQUEUE_TS);
        else clearHasField(HAS_ENQUEUE_TS);
        messagingFields.enqueueTs = val;
    }
    
    @Override
    @JsonProperty
    public final int getMessageSender ()
    {
        if ((offsets != null) && (offsets.messageSenderOffset > 0)) {
            messagingFields.messageSender = buffer.getInt(offsets.messageSenderOffset);
            offsets.messageSenderOffset = 0;
        }
        return messagingFields.messageSender;
    }
    public final void setMessageSender(int val)
    {
        checkReadOnly();
        if ( val != 0) setHasField(HAS_MESSAGE_SENDER);
        else clearHasField(HAS_MESSAGE_SENDER);
        messagingFields.messageSender = val;
    }

    @Override
    @JsonProperty
    public final int getMessageFlow ()
    {
        if ((offsets != null) && (offsets.messageFlowOffset > 0)) {
            messagingFields.messageFlow = buffer.getInt(offsets.messageFlowOffset);
            offsets.messageFlowOffset = 0;
        }
        return messagingFields.messageFlow;
    }
    public final void setMessageFlow(int val)
    {
        checkReadOnly();
        if (val != 0) setHasField(HAS_MESSAGE_FLOW);
        else clearHasField(HAS_MESSAGE_FLOW);
        messagingFields.messageFlow = val;
    }

    @Override
    @JsonProperty
    public final long getMessageSequenceNumber ()
    {
        if ((offsets != null) && (offsets.messageSnoOffset > 0)) {
            messagingFields.messageSno = buffer.getLong(offsets.messageSnoOffset);
            offsets.messageSnoOffset = 0;
        }
        return messagingFields.messageSno;
    }
    // The sequence number is a long and takes 8 bytes, while sender and flow take 4.
    public final void setMessageSequenceNumber(long val)
    {
        checkReadOnly();
        if (val != 0L) setHasField(HAS_MESSAGE_SEQ_NUMBER);
        else  clearHasField ( HAS_MESSAGE_SEQ_NUMBER);
        messagingFields.messageSno = val;
    }

    @Override
    @JsonProperty
    public final String getMessageBus ()
    {
        // Goes through the raw getter so a pending frame value is decoded first; an XString
        // holding null is returned as null.
        final XString rc = getMessageBusAsRaw();
        return (rc == null) ? null : rc.getValue();
    }    
    @JsonIgnore
    public final XString getMessageBusAsRaw ()
    {
        if ((offsets != null) && (offsets.messageBusOffset > 0)) {
            int messageBusLength = buffer.getShort(offsets.messageBusOffset);
            messagingFields.messageBus = messageBusBuffer(messageBusLength);
            // The owned buffer is set from the bytes after the 2-byte length, read from the
            // source's backing storage at the view's offset plus the recorded position.
            messagingFields.messageBus.setValue(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offsets.messageBusOffset + 2, messageBusLength, true);
            offsets.messageBusOffset = 0;
        }
        // An XString holding null counts as no value, which is how setMessageBus(null) clears the
        // field while keeping the owned buffer.
        return ((messagingFields.messageBus == null) || messagingFields.messageBus.isNull()) ? null : messagingFields.messageBus;
    }
    public final void setMessageBus (String val)
    {
        checkReadOnly();
        if (val != null) {
            setHasField(HAS_MESSAGE_BUS);
            // The owned buffer is reused; the requested length only matters the first time it is
            // created.
            messagingFields.messageBus = messageBusBuffer(val.length());
            messagingFields.messageBus.setValue(val);
        }
        else {
            clearHasField(HAS_MESSAGE_BUS);
            // Keeps the owned buffer but sets it to null, so a later setter reuses it and the
            // getters report null.
            if (messagingFields.messageBusBuffer != null) {
                messagingFields.messageBus = messagingFields.messageBusBuffer;
                messagingFields.messageBus.setValue((String)null);
            }
            else {
                messagingFields.messageBus = null;
            }
        }        
    }
    // A mutable XString is copied into the owned buffer; an immutable one is stored by reference.
    public final void setMessageBusAsRaw (XString val)
    {
        checkReadOnly();
        if ((val != null) && !val.isNull()) setHasField(HAS_MESSAGE_BUS);
        else clearHasField ( HAS_MESSAGE_BUS);
        if ((val != null) && val.isMutable()) {
            messagingFields.messageBus = messageBusBuffer(val.length());
            val.copyInto(messagingFields.messageBus);
        }
        else {
            messagingFields.messageBus = val;
        }
    }
    // Creates the owned buffer on first use with initialLength; later calls return it unchanged,
    // whatever length is asked.
    private final XString messageBusBuffer(int initialLength)
    {
        if (messagingFields.messageBusBuffer == null) {
            messagingFields.messageBusBuffer = XString.create(initialLength, true, !DISABLE_NATIVE_BUFFERS);
        }
        return messagingFields.messageBusBuffer;
    }

    @Override
    @JsonProperty
    public final String getMessageChannel ()
    {
        final XString rc = getMessageChannelAsRaw();
        return (rc == null) ? null : rc.getValue();
    }    
    @JsonIgnore
    public final XString getMessageChannelAsRaw ()
    {
        // Same lazy decode as the bus, on the channel's recorded position and owned buffer.
        if ((offsets != null) && (offsets.messageChannelOffset > 0)) {
            int messageChannelLength = buffer.getShort(offsets.messageChannelOffset);
            messagingFields.messageChannel = messageChannelBuffer(messageChannelLength);
            messagingFields.messageChannel.setValue(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offsets.messageChannelOffset + 2, messageChannelLength, true);
            offsets.messageChannelOffset = 0;
        }
        return ((messagingFields.messageChannel == null) || messagingFields.messageChannel.isNull()) ? null : messagingFields.messageChannel;
    }
    // Same handling as setMessageBus, on the channel's owned buffer.
    public final void setMessageChannel (String val)
    {
        checkReadOnly();
        if (val != null) {
            setHasField(HAS_MESSAGE_CHANNEL);
            messagingFields.messageChannel = messageChannelBuffer(val.length());
            messagingFields.messageChannel.setValue(val);
        }
        else {
            clearHasField(HAS_MESSAGE_CHANNEL);
            if (messagingFields.messageChannelBuffer!= null) {
                messagingFields.messageChannel = messagingFields.messageChannelBuffer;
                messagingFields.messageChannel.setValue((String)null);
            }
            else {
                messagingFields.messageChannel = null;
            }
        }        
    }
    public final void setMessageChannelAsRaw (XString val)
    {
        checkReadOnly();
        if ((val != null) && !val.isNull()) setHasField(HAS_MESSAGE_CHANNEL);
        else clearHasField ( HAS_MESSAGE_CHANNEL);
        if ((val != null) && val.isMutable()) {
            messagingFields.messageChannel = messageChannelBuffer(val.length());
            val.copyInto(messagingFields.messageChannel);
        }
        else {
            messagingFields.messageChannel = val;
        }
    }
    private final XString messageChannelBuffer (int initialLength)
    {
        if (messagingFields.messageChannelBuffer == null) {
            messagingFields.messageChannelBuffer = XString.create(initialLength, true, !DISABLE_NATIVE_BUFFERS);
        }
        return messagingFields.messageChannelBuffer;
    }

    @Override
    @JsonProperty
    public final String getMessageKey ()   
    {
        final XString rc = getMessageKeyAsRaw();
        return (rc == null) ? null : rc.getValue();
    }
    @JsonIgnore
    public final XString getMessageKeyAsRaw ()   
    {
        if ((offsets != null) && (offsets.messageKeyOffset > 0)) {
            int messageKeyLength = buffer.getShort(offsets.messageKeyOffset);
            messagingFields.messageKey = messageKeyBuffer(messageKeyLength);
            messagingFields.messageKey.setValue(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offsets.messageKeyOffset + 2, messageKeyLength, true);
            offsets.messageKeyOffset = 0;
        }
        return ((messagingFields.messageKey == null) || messagingFields.messageKey.isNull()) ? null : messagingFields.messageKey;
    }
    public final void setMessageKey (String val)
    {
        checkReadOnly();
        if (val != null) {
            setHasField(HAS_MESSAGE_KEY);
            // The key buffer is asked for one byte beyond the string length, as the raw setter
            // does before its null-terminator padding.
            messagingFields.messageKey = messageKeyBuffer(val.length() + 1);
            messagingFields.messageKey.setValue(val);
        }
        else {
            clearHasField(HAS_MESSAGE_KEY);
            if (messagingFields.messageKeyBuffer!= null) {
                messagingFields.messageKey = messagingFields.messageKeyBuffer;
                // val is null here, so this empties the owned buffer as the bus and channel
                // setters do.
                messagingFields.messageKey.setValue(val);
            }
            else {
                messagingFields.messageKey = null;
            }
        }        
    }
    public final void setMessageKeyAsRaw (XString val)
    {
        checkReadOnly();
        // As for bus and channel, a non-null XString holding null also clears the has-bit.
        if ((val != null) && !val.isNull()) {
            setHasField(HAS_MESSAGE_KEY);
        }
        else clearHasField ( HAS_MESSAGE_KEY);
        
        if ((val != null) && val.isMutable()) {
            // When the caller passes the owned buffer back, it is not copied onto itself; it is
            // only padded for a null terminator.
            if (val == messagingFields.messageKeyBuffer) {
                messagingFields.messageKey = val;
                messagingFields.messageKey.padForNullTerminator();
            }
            else {
                // Any other mutable XString is copied into the owned buffer, sized one byte larger
                // than the value.
                messagingFields.messageKey = messageKeyBuffer(val.length() + 1);
                val.copyInto(messagingFields.messageKey);
            }
        }
        else {
            messagingFields.messageKey = val;
        }
    }
    // Unlike the bus and channel helpers, this one grows the existing buffer's backing storage
    // when it is shorter than initialLength.
    final XString messageKeyBuffer (int initialLength)
    {
        if (messagingFields.messageKeyBuffer == null) {
            messagingFields.messageKeyBuffer = XString.create(initialLength, true, !DISABLE_NATIVE_BUFFERS);
        }
        else if (messagingFields.messageKeyBuffer.getBackingBuffer().getLength() < initialLength) {
            messagingFields.messageKeyBuffer.getBackingBuffer().setLength(initialLength);
        }
        return messagingFields.messageKeyBuffer;
    }

    @Override
    @JsonProperty
    @JsonSerialize(converter = RogUtil.MessageTransportHeadersToMapConverter.class)
    public final MessageTransportHeaders getMessageTransportHeaders()
    {
        // Returns null unless the has-bit is set. In frame mode the headers are decoded once from
        // the wrapped bytes; otherwise an empty set is created when none exists, so with the bit
        // set the result is never null.
        if (hasField(HAS_TRANSPORT_HEADERS)) {
            if ((offsets != null) && (offsets.messageTransportHeadersOffset > 0)) {
                if (messagingFields.messageTransportHeaders == null) messagingFields.messageTransportHeaders = MessageTransportHeaders.create();
                messagingFields.messageTransportHeaders.deserialize(buffer, offsets.messageTransportHeadersOffset);
                offsets.messageTransportHeadersOffset = 0;
            }
            else if (messagingFields.messageTransportHeaders == null) {
                messagingFields.messageTransportHeaders = MessageTransportHeaders.create();
            }
            return messagingFields.messageTransportHeaders;
        }
        return null;
    }
    @JsonDeserialize(converter = RogUtil.MapToMessageTransportHeadersConverter.class)
    public final void setMessageTransportHeaders(MessageTransportHeaders val)
    {
        checkReadOnly();
        // A copy of val is stored and the previous headers disposed. Passing back the instance
        // already held only sets the has-bit, since disposing it first would destroy the source of
        // the copy.
        if (val != null) {
            setHasField(HAS_TRANSPORT_HEADERS);
            if (val == messagingFields.messageTransportHeaders) return;
            if (messagingFields.messageTransportHeaders != null) messagingFields.messageTransportHeaders.dispose();
            messagingFields.messageTransportHeaders = val.copy();
        }
        else {
            // Null disposes and drops the held headers.
            clearHasField(HAS_TRANSPORT_HEADERS);
            if (messagingFields.messageTransportHeaders != null) {
                messagingFields.messageTransportHeaders.dispose();
                messagingFields.messageTransportHeaders = null;
            }
        }
    }
    
    // Counts the bytes serialize writes, following its field order and sizes: 5 bytes of version
    // and mask, then each present field. The flags word is also counted when microsecond
    // timestamps are on and any timestamp is present, because serialize sets FLAG_TS_IN_MICROS
    // then. Graph id and sender alone give 1 + 4 + 4 + 4 = 13; a lone preprocessing timestamp
    // gives 1 + 4 + 4 + 8 = 17.
    public final int serializedLength ()
    {
        int len = 0;
        len += 1;
        len += 4;
        if (hasField(HAS_FLAGS) || (!DISABLE_MICROSECOND_TIMESTAMPS && hasTimestamp())) len += 4;
        if (hasField(HAS_TRANSACTION_IN_SEQ_NO)) len += 4;
        if (hasField(HAS_TRANSACTION_OUT_SEQ_NO)) len += 4;
        if (hasField(HAS_GRAPH_ID)) len += 4;
        if (hasField(HAS_PARENT_ID)) len += 16;
        if (hasField(HAS_PREPROCESSING_TS)) len += 8;
        if (hasField(HAS_OUT_TS)) len += 8;
        if (hasField(HAS_ENQUEUE_TS)) len += 8;
        if (hasField(HAS_MESSAGE_SENDER)) len += 4;
        if (hasField(HAS_MESSAGE_FLOW)) len += 4;
        if (hasField(HAS_MESSAGE_SEQ_NUMBER)) len += 8;
        // String sizes come from the raw getters, which also finish any pending frame decode; each
        // adds its 2-byte length prefix.
        if (hasField(HAS_MESSAGE_BUS)) len += (2 + getMessageBusAsRaw().getSerializedLength());
        if (hasField(HAS_MESSAGE_CHANNEL)) len += (2 + getMessageChannelAsRaw().getSerializedLength());
        if (hasField(HAS_MESSAGE_KEY)) len += (2 + getMessageKeyAsRaw().getSerializedLength());
        // Transport headers report their own serialized length, with no prefix added here.
        if (hasField(HAS_TRANSPORT_HEADERS)) len += (getMessageTransportHeaders().serializedLength());
        return len;
    }
    
    // Writes the current-version layout at offset and returns its length, then sets the target
    // buffer's length to that count, not offset plus that count. Every value goes through its
    // getter, so fields still pending from a frame decode are read from the wrapped source first;
    // writing may also set or clear FLAG_TS_IN_MICROS on this object.
    public final int serialize (final IOElasticBuffer buffer, int offset)
    {
        int len = 0;
        // Timestamps pending from a frame decode are read first, scaled by the flag of that frame.
        if (hasField(HAS_PREPROCESSING_TS)) getPreProcessingTsMicros();
        if (hasField(HAS_OUT_TS)) getOutTsMicros();
        if (hasField(HAS_ENQUEUE_TS)) getEnqueueTsMicros();
        // With microsecond timestamps disabled, the flag is cleared and the millisecond getters
        // are used below, so readers scale the values back up by 1000. Clearing the last flag also
        // drops HAS_FLAGS and the 4-byte flags word. Otherwise a timestamp sets the flag, and with
        // it the flags word, so that readers take the values as microseconds.
        if (DISABLE_MICROSECOND_TIMESTAMPS) {
            clearFlag(FLAG_TS_IN_MICROS);
        }
        else if (hasField(HAS_FLAGS) || hasTimestamp()) {
            setFlag(FLAG_TS_IN_MICROS);
        }
        
        // Version
        buffer.put(offset + len, VERSION);
        len += 1;

        // HasFlags
        buffer.putInt(offset + len, hasFlags);
        len += 4;
        
        // Flags
        if (hasField(HAS_FLAGS)) {
            buffer.putInt(offset + len, flags);
            len += 4;
        }
        
        // TransactionInSeqNo
        if (hasField(HAS_TRANSACTION_IN_SEQ_NO)) {
            // Each write mirrors one read in deserializeCore at the same position and width.
            buffer.putInt(offset + len, getTransactionInSequenceNumber());
            len += 4;
        }

        // TransactionOutSeqNo
        if (hasField(HAS_TRANSACTION_OUT_SEQ_NO)) {
            buffer.putInt(offset + len, getTransactionOutSequenceNumber());
            len += 4;
        }
        
        // GraphId
        if (hasField(HAS_GRAPH_ID)) {
            buffer.putInt(offset + len, getGraphId());
            len += 4;
        }
        
        // ParentId
        if (hasField(HAS_PARENT_ID)) {
            // getParentId is non-null here, because the has-bit is set only with a non-null UUID
            // or by a decode that found one.
            UUID parentId = getParentId();
            buffer.putLong(offset + len, parentId.getTime());
            len += 8;
            buffer.putLong(offset + len, parentId.getClockSeqAndNode());
            len += 8;
        }
        
        // PreProcessingTs
        if (hasField(HAS_PREPROCESSING_TS)) {
            // With the flag set the internal microseconds are written; otherwise milliseconds,
            // which readers multiply back by 1000.
            buffer.putLong(offset + len, getFlag(FLAG_TS_IN_MICROS) ? getPreProcessingTsMicros() : getPreProcessingTs());
            len += 8;
        }
        
        // OutTs
        if (hasField(HAS_OUT_TS)) {
            buffer.putLong(offset + len, getFlag(FLAG_TS_IN_MICROS) ? getOutTsMicros() : getOutTs());
            len += 8;
        }
        // EnqueueTs
        if (hasField(HAS_ENQUEUE_TS)) {
            buffer.putLong(offset + len, getFlag(FLAG_TS_IN_MICROS) ? getEnqueueTsMicros() : getEnqueueTs());
            len += 8;
        }
        // MessageSender
        if (hasField(HAS_MESSAGE_SENDER)) {
            buffer.putInt(offset + len, getMessageSender());
            len += 4;
        }
        // MessageFlow
        if (hasField(HAS_MESSAGE_FLOW)) {
            buffer.putInt(offset + len, getMessageFlow());
            len += 4;
        }
        // MessageSno
        if (hasField(HAS_MESSAGE_SEQ_NUMBER)) {
            buffer.putLong(offset + len, getMessageSequenceNumber());
            len += 8;
        }
        // MessageBus
        if (hasField(HAS_MESSAGE_BUS)) {
            getMessageBusAsRaw(); // may trigger lazy deserialization
            // The length prefix is a short, so the serialized string length is cast to 16 bits and
            // written before the bytes.
            short messageBusLen = (short)(messagingFields.messageBus.getSerializedLength());
            buffer.putShort(offset + len, messageBusLen);
            len += 2;
            messagingFields.messageBus.copyInto(buffer, offset + len);
            len += messageBusLen;
        }
        // MessageChannel
        if (hasField(HAS_MESSAGE_CHANNEL)) {
            getMessageChannelAsRaw(); // may trigger lazy deserialization
            short messageChannelLen = (short)(messagingFields.messageChannel.getSerializedLength());
            buffer.putShort(offset + len, messageChannelLen);
            len += 2;
            messagingFields.messageChannel.copyInto(buffer, offset + len);
            len += messageChannelLen;
        }
        // MessageKey
        if (hasField(HAS_MESSAGE_KEY)) {
            getMessageKeyAsRaw(); // may trigger lazy deserialization
            short messageKeyLen = (short)(messagingFields.messageKey.getSerializedLength());
            buffer.putShort(offset + len, messageKeyLen);
            len += 2;
            messagingFields.messageKey.copyInto(buffer, offset + len);
            len += messageKeyLen;
        }
        // Message Transport Headers
        if (hasField(HAS_TRANSPORT_HEADERS)) {
            MessageTransportHeaders headers = getMessageTransportHeaders();
            // The headers write themselves at the current position and return how many bytes they
            // used.
            len += headers.serialize(buffer, offset + len);
        }
        buffer.setLength(len);
        return len;
    }
    
    // Reinitialises this instance and decodes again; with copyDeserialize true, or when the
    // instance has no Offsets, fields are copied and the object stays writable.
    public final RogDirectMetadata deserialize(IOElasticBuffer metadata, int metadataOffset, boolean copyDeserialize)
    {
        return init().deserializeCore(metadata, metadataOffset, copyDeserialize);
    }

    // Frame-mode decode when this instance has Offsets, leaving it read-only afterwards.
    public final RogDirectMetadata deserialize(IOElasticBuffer metadata, int metadataOffset)
    {
        return init().deserializeCore(metadata, metadataOffset, false);
    }

    @Override
    public final String metadataToJsonString()
    {
        // Indentation is read from configuration on each call.
        return metadataToJsonString(Config.getValue("nv.indent.json", false));
    }
    
    @Override
    public final String metadataToJsonString(boolean indentOutput)
    {
        // Timestamps are shown in GMT with millisecond precision; the formatter is local to the
        // call.
        final SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMdd-HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The JSON is assembled by hand: each property after the first is preceded by a comma, and
        // indentOutput only adds a newline and two spaces before each property.
        StringBuilder sb = new StringBuilder("{");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"class\":\"" + getClass().getSimpleName() + "\"");
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"int\":" + this.getIsInternal());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"msg\":" + this.getIsMessage());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        // dir is "out" when the outbound flag is set, else "in" for inbound, else "?";
        // non-messages show "---".
        sb.append("\"dir\":\"" + (this.getIsMessage() ? (this.getIsOutboundMessage() ? "out" : (this.getIsInboundMessage() ? "in" : "?")) : "---") + "\"");
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        // These getters finish any pending frame decode as a side effect, zeroing the matching
        // Offsets entries.
        sb.append("\"bus\":" + (this.getMessageBus() == null ? "null" : "\"" + this.getMessageBus() + "\""));
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"channel\":" + (this.getMessageChannel() == null ? "null" : "\"" + this.getMessageChannel() + "\""));
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"key\":" + (this.getMessageKey() == null ? "null" : "\"" + this.getMessageKey() + "\""));
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"sender\":" + this.getMessageSender()); 
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"flow\":" + this.getMessageFlow()); 
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"sno\":" + this.getMessageSequenceNumber());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"graphid\":" + this.getGraphId());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"parentid\":" + (this.getParentId() == null ? "null" : "\"" + this.getParentId().toString() + "\""));
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"inmsgs\":" + this.getInMsgsInTransaction());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"outmsgs\":" + this.getOutMsgsInTransaction());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"insno\":" + this.getTransactionInSequenceNumber());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"outsno\":" + this.getTransactionOutSequenceNumber());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"posdup\":" + this.isPossibleDuplicate());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"lasttxn\":" + this.getIsLastTransaction());
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        // Each timestamp appears twice: as a GMT date from the millisecond getter and as the raw
        // microsecond count in quotes.
        sb.append("\"outTs\":" + "\"" + tsToDateString(getOutTs(), dateFormat) + "\"");
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"outTsMicros\":" + "\"" + this.getOutTsMicros() + "\"");
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"enqueueTs\":" + "\"" + tsToDateString(this.getEnqueueTs(), dateFormat) + "\"");
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"enqueueTsMicros\":" + "\"" + this.getEnqueueTsMicros() + "\"");
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"preprocTs\":" + "\"" + tsToDateString(this.getPreProcessingTs(), dateFormat) + "\"");
        sb.append(",");
        if (indentOutput) sb.append("\n  ");
        sb.append("\"preprocTsMicros\":" + "\"" + this.getPreProcessingTsMicros() + "\"");
        // Headers are added only when present, written by the headers object into the same builder
        // at nesting level 1.
        if (hasField(HAS_TRANSPORT_HEADERS)) {
            sb.append(",");
            if (indentOutput) sb.append("\n  ");
            sb.append("\"messageTransportHeaders\":");
            MessageTransportHeaders headers = this.getMessageTransportHeaders();
            headers.toJsonString(indentOutput, 1, true, sb);
        }
        if (indentOutput) sb.append("\n");
        sb.append("}");
        
        return sb.toString();
    }
    
    @Override
    public final String metadataToString()
    {
        final SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMdd-HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // Same content as the JSON form as aligned name and value lines; headers are listed one
        // per line between braces only when present.
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("\n");
        sb.append("   int..............").append(this.getIsInternal()).append("\n");
        sb.append("   .................").append("\n");
        sb.append("   msg..............").append(this.getIsMessage()).append("\n");
        sb.append("   dir..............").append(this.getIsMessage() ? (this.getIsOutboundMessage() ? "out" : (this.getIsInboundMessage() ? "in" : "?")) : "---").append("\n");
        sb.append("   .................").append("\n");
        sb.append("   bus..............").append(this.getMessageBus()).append("\n");
        sb.append("   channel..........").append(this.getMessageChannel()).append("\n");
        sb.append("   key..............").append(this.getMessageKey()).append("\n");
        sb.append("   sender...........").append(this.getMessageSender()).append("\n");
        sb.append("   flow.............").append(this.getMessageFlow()).append("\n");
        sb.append("   sno..............").append(this.getMessageSequenceNumber()).append("\n");
        if (hasField(HAS_TRANSPORT_HEADERS)) {
            sb.append("   transportHeaders {").append("\n");
            // Iterating the headers yields each name and value pair.
            for (MessageTransportHeaders.Header header : this.getMessageTransportHeaders()) {
                sb.append("      ").append(header.getName()).append("=").append(header.getValue()).append("\n");
            }
            sb.append("   }\n");
        }
        sb.append("   .................").append("\n");
        sb.append("   graphid..........").append(this.getGraphId()).append("\n");
        sb.append("   parentid.........").append(this.getParentId()).append("\n");
        sb.append("   .................").append("\n");
        sb.append("   inmsgs...........").append(this.getInMsgsInTransaction()).append("\n");
        sb.append("   outmsgs..........").append(this.getOutMsgsInTransaction()).append("\n");
        sb.append("   insno............").append(this.getTransactionInSequenceNumber()).append("\n");
        sb.append("   outsno...........").append(this.getTransactionOutSequenceNumber()).append("\n");
        sb.append("   posdup...........").append(this.isPossibleDuplicate()).append("\n");
        sb.append("   lasttxn..........").append(this.getIsLastTransaction()).append("\n");
        sb.append("   .................").append("\n");
        sb.append("   outTs............").append(tsToDateString(getOutTs(), dateFormat)).append("\n");
        sb.append("   outTsMicros......").append(this.getOutTsMicros()).append("\n");
        sb.append("   enqueueTs........").append(tsToDateString(this.getEnqueueTs(), dateFormat)).append("\n");
        sb.append("   enqueueTsMicros..").append(this.getEnqueueTsMicros()).append("\n");
        sb.append("   preprocTs........").append(tsToDateString(this.getPreProcessingTs(), dateFormat)).append("\n");
        sb.append("   preprocTsMicros..").append(this.getPreProcessingTsMicros()).append("\n");
        sb.append("}");
        
        return sb.toString();
    }

    @Override
    public final String toString()
    {
        // Printing the object gives the multi-line form and so also resolves any fields pending
        // from a frame decode.
        return metadataToString();
    }
}
