package com.prilavia.lang;

import java.util.Iterator;

/**
 * An iterator that can be restarted, so that one instance serves pass after pass.
 */
public interface XIterator<T> extends Iterator<T> {

	/** Restarts at the first element. */
	XIterator<T> toFirst();
}
