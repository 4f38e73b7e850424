package com.prilavia.rog;

import com.prilavia.lang.XIterator;
import com.prilavia.quark.QuarkStringIterator;

import java.util.Map;

/**
 * A string-keyed map that also takes any CharSequence as a key, and hands out reusable iterators.
 */
public interface IRogStringMap<V> extends Map<String, V> {

	boolean containsKey(CharSequence key);

	V get(CharSequence key);

	V put(CharSequence key, V value);

	V remove(CharSequence key);

	/** The map's one key iterator, restarted at the first key. */
	QuarkStringIterator reuseableKeyIterator();

	/** The map's one value iterator, restarted at the first value. */
	XIterator<V> reuseableValueIterator();

	/** The map's one entry iterator, restarted at the first entry. */
	XIterator<Map.Entry<String, V>> reuseableEntryIterator();
}
