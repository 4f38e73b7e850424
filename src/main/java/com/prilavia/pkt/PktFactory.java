/*
 * One shared factory instance; each createPacket call returns a new packet of the given type.
 */
package com.prilavia.pkt;

/**
 * Creates packets.
 */
public final class PktFactory {

	private static final PktFactory INSTANCE = new PktFactory();

	private PktFactory() {
	}

	public static PktFactory getInstance() {
		return INSTANCE;
	}

	public PktPacket createPacket(int type) {
		return new PktPacket(type);
	}
}
