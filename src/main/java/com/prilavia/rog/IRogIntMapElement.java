package com.prilavia.rog;

/**
 * An element of an int map; it carries its own key.
 */
public interface IRogIntMapElement extends IRogCollectionNodeElement {

	int getIntKey();

	void setIntKey(int key);
}
