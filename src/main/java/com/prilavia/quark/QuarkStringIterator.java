package com.prilavia.quark;

import com.prilavia.lang.XString;

import java.util.Iterator;

/**
 * An iterator over string keys that can also hand the next key over without making a String.
 */
public interface QuarkStringIterator extends Iterator<String> {

	/** Restarts at the first key. */
	QuarkStringIterator toFirst();

	/** Copies the next key into to. */
	void nextInto(XString to);

	/** Copies the next key into to and returns its length. */
	short nextInto(QuarkString to);

	/** Writes the next key to native memory at address + offset and returns the bytes written. */
	short nextInto(long address, int offset);

	/** The length of the next key. */
	int nextLength();

	/** The length of the next key; with skipIfNull, null keys are passed over. */
	int nextLength(boolean skipIfNull);
}
