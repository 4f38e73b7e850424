package com.prilavia.rog;

import com.prilavia.quark.QuarkString;

/**
 * An element of a string map; it carries its own key.
 */
public interface IRogQuarkStringMapElement extends IRogCollectionNodeElement {

	QuarkString getQuarkStringMapKey();

	/** Takes the content of key: a String, a QuarkString or any other CharSequence. */
	void setQuarkStringMapKey(CharSequence key);

	void clearQuarkStringMapKey();
}
