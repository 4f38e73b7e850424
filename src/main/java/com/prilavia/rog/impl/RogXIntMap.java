package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.rog.IRogCollectionNodeElement;

/**
 * Int-keyed map of child nodes. Each element carries its own key, read and written through
 * getMapElementKey and setMapElementKey.
 */
public abstract class RogXIntMap<T extends IRogCollectionNodeElement> extends RogXMap<Integer, T> {

	protected RogXIntMap(short ofid, short vfid, short typeID, UUID originID, boolean transactional) {
		super(ofid, vfid, typeID, originID, transactional);
	}

	protected abstract int getMapElementKey(T value);

	protected abstract void setMapElementKey(T value, int key);

	@Override
	final Integer keyOf(T element) {
		return getMapElementKey(element);
	}

	@Override
	final void setKeyOf(T element, Integer key) {
		setMapElementKey(element, key);
	}
}
