package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.rog.IRogCollectionNodeElement;
import com.prilavia.rog.IRogNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the int- and long-keyed maps share. Each element carries its own key, and putting or
 * removing an entry also adds or removes the element as a child of this node.
 */
abstract class RogXMap<K, T extends IRogCollectionNodeElement> extends RogCollectionNode<T> {

	private final Map<K, T> map = new LinkedHashMap<>();

	RogXMap(short ofid, short vfid, short typeID, UUID originID, boolean transactional) {
		super(ofid, vfid, typeID, originID, transactional);
	}

	/** The key that element carries. */
	abstract K keyOf(T element);

	/** Writes key onto element. */
	abstract void setKeyOf(T element, K key);

	/**
	 * Writes key onto value, stores it, unlinks the element it displaces and links value.
	 *
	 * @return the element previously stored under key, or null
	 */
	public final T put(K key, T value) {
		setKeyOf(value, key);
		final T rc = map.put(key, value);
		if (rc != null && rc != value)
			removeChild(rc);
		addChild(value);
		return rc;
	}

	public final T get(K key) {
		return map.get(key);
	}

	public final boolean containsKey(K key) {
		return map.containsKey(key);
	}

	/** Removes the element stored under key, unlinks it and returns it, or null. */
	public final T remove(K key) {
		final T element = map.remove(key);
		if (element != null)
			removeChild(element);
		return element;
	}

	public final int size() {
		return map.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void addChild(IRogNode element) {
		// Routing through put keeps the map entry and the parent link updated together.
		final T mapElement = (T) element;
		put(keyOf(mapElement), mapElement);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void removeChild(IRogNode element) {
		remove(keyOf((T) element));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void onChildAddRollback(RogNode element) {
		map.remove(keyOf((T) element));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void onChildRemoveRollback(RogNode element) {
		map.put(keyOf((T) element), (T) element);
	}
}
