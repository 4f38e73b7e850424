/*
 * Adapts the int-keyed map base RogXIntMap to elements that expose their key through
 * IRogIntMapElement. The key getter and setter hooks cast the element to that interface. Each
 * instance holds one store commit packet, made from the packet factory when the instance is built,
 * and getStoreCommitPacket hands that packet back.
 */
package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.IRogCollectionNodeElement;
import com.prilavia.rog.IRogIntMapElement;

/**
 * Int map implementation.
 *
 * @param <T>
 */
public abstract class RogIntMap<T extends IRogCollectionNodeElement> extends RogXIntMap<T> {

	/**
	 * Constructor
	 * 
	 * @param ofid
	 * @param vfid
	 * @param typeID
	 * @param originID
	 * @param transactional
	 */
	protected RogIntMap(short ofid, short vfid, short typeID, UUID originID, boolean transactional) {
		super(ofid, vfid, typeID, originID, transactional);
	}

	/** Store commit packet */
	private final PktPacket packet = PktFactory.getInstance().createPacket(782);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.impl.RogXIntMap#getMapElementKey(com.prilavia.rog.
	 * IRogCollectionNodeElement)
	 */
	@Override
	protected int getMapElementKey(T value) {
		// Elements that do not implement IRogIntMapElement are refused with
		// IllegalArgumentException naming their class. A null value is not an instance either, so
		// building the message throws NullPointerException instead.
		if (value instanceof IRogIntMapElement)
			return ((IRogIntMapElement) value).getIntKey();
		else
			throw new IllegalArgumentException(
					"Unable to determine int key field for '" + value.getClass().getCanonicalName() + "'");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.impl.RogXIntMap#setMapElementKey(com.prilavia.rog.
	 * IRogCollectionNodeElement, int)
	 */
	@Override
	protected void setMapElementKey(T value, int key) {
		if (value instanceof IRogIntMapElement)
			((IRogIntMapElement) value).setIntKey(key);
		else
			throw new IllegalArgumentException(
					"Unable to determine int key field for '" + value.getClass().getCanonicalName() + "'");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.impl.RogNode#getStoreCommitPacket()
	 */
	@Override
	protected final PktPacket getStoreCommitPacket() {
		// Returns the same packet object on every call; the method is final, so subclasses cannot
		// return a different one.
		return packet;
	}
}
