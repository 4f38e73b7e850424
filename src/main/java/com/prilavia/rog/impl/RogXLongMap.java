package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.rog.IRogCollectionNodeElement;

/**
 * Long-keyed map of child nodes. Each element carries its own key, read and written through
 * getMapElementKey and setMapElementKey.
 */
public abstract class RogXLongMap<T extends IRogCollectionNodeElement> extends RogXMap<Long, T> {

	protected RogXLongMap(short ofid, short vfid, short typeID, UUID originID, boolean transactional) {
		super(ofid, vfid, typeID, originID, transactional);
	}

	protected abstract long getMapElementKey(T value);

	protected abstract void setMapElementKey(T value, long key);

	@Override
	final Long keyOf(T element) {
		return getMapElementKey(element);
	}

	@Override
	final void setKeyOf(T element, Long key) {
		setMapElementKey(element, key);
	}
}
