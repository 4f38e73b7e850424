package com.prilavia.pkt;

/**
 * A packet of a given type: what a node hands to the store when it commits.
 */
public final class PktPacket {

	private final int type;

	PktPacket(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
