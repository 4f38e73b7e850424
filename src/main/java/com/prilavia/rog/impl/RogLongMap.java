/*
 * Adapts the long-keyed map base RogXLongMap to elements that expose their key through
 * IRogLongMapElement. The key getter and setter hooks cast the element to that interface. Each
 * instance holds one store commit packet, made from the packet factory when the instance is built,
 * and getStoreCommitPacket hands that packet back.
 */
package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.IRogCollectionNodeElement;
import com.prilavia.rog.IRogLongMapElement;

/**
 * Long map implementation.
 *
 * @param <T>
 */
public abstract class RogLongMap<T extends IRogCollectionNodeElement> extends RogXLongMap<T> {

	/**
	 * Constructor
	 * 
	 * @param ofid
	 * @param vfid
	 * @param typeID
	 * @param originID
	 * @param transactional
	 */
	protected RogLongMap(short ofid, short vfid, short typeID, UUID originID, boolean transactional) {
		super(ofid, vfid, typeID, originID, transactional);
	}

	/** Store commit packet */
	final private PktPacket packet = PktFactory.getInstance().createPacket(783);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.impl.RogXLongMap#getMapElementKey(com.prilavia.rog.
	 * IRogCollectionNodeElement)
	 */
	@Override
	protected long getMapElementKey(T value) {
		// A null value fails the instanceof test, so getClass() in the message throws
		// NullPointerException rather than IllegalArgumentException.
		if (value instanceof IRogLongMapElement)
			return ((IRogLongMapElement) value).getLongKey();
		else
			throw new IllegalArgumentException(
					"Unable to determine long key field for '" + value.getClass().getCanonicalName() + "'");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.impl.RogXLongMap#setMapElementKey(com.prilavia.rog.
	 * IRogCollectionNodeElement, long)
	 */
	@Override
	protected void setMapElementKey(T value, long key) {
		// Same rule as getMapElementKey: only IRogLongMapElement instances can take a key, and any
		// other element is refused with IllegalArgumentException.
		if (value instanceof IRogLongMapElement)
			((IRogLongMapElement) value).setLongKey(key);
		else
			throw new IllegalArgumentException(
					"Unable to determine long key field for '" + value.getClass().getCanonicalName() + "'");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.impl.RogNode#getStoreCommitPacket()
	 */
	@Override
	protected PktPacket getStoreCommitPacket() {
		// Returns the single packet made when the instance was built; the method is not final, so
		// a subclass may return another.
		return packet;
	}
}
