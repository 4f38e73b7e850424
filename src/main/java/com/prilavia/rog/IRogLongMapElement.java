package com.prilavia.rog;

/**
 * An element of a long map; it carries its own key.
 */
public interface IRogLongMapElement extends IRogCollectionNodeElement {

	long getLongKey();

	void setLongKey(long key);
}
