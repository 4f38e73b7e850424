package com.prilavia.lang;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A LinkedHashMap that hands out one reusable iterator of each kind (keys, values, entries). Each
 * request restarts that iterator at the first entry.
 */
public class XLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	// One reusable iterator. The map's own iterator is taken on the first hasNext or next after a
	// restart, so puts made between the restart and the pass do not make it fail.
	private final class ReusableIterator<T> implements XIterator<T> {

		private final Supplier<Iterator<T>> source;
		private Iterator<T> it;

		ReusableIterator(Supplier<Iterator<T>> source) {
			this.source = source;
		}

		private Iterator<T> current() {
			if (it == null)
				it = source.get();
			return it;
		}

		@Override
		public boolean hasNext() {
			return current().hasNext();
		}

		@Override
		public T next() {
			return current().next();
		}

		@Override
		public void remove() {
			if (!supportsIteratorModifications)
				throw new UnsupportedOperationException();
			current().remove();
		}

		@Override
		public XIterator<T> toFirst() {
			it = null;
			return this;
		}
	}

	private boolean supportsIteratorModifications = true;
	private ReusableIterator<K> keyIterator;
	private ReusableIterator<V> valueIterator;
	private ReusableIterator<Map.Entry<K, V>> entryIterator;

	public XLinkedHashMap() {
		super();
	}

	public XLinkedHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	/** With false, remove on the reusable iterators throws UnsupportedOperationException. */
	public void setSupportsIteratorModifications(boolean supportsIteratorModifications) {
		this.supportsIteratorModifications = supportsIteratorModifications;
	}

	public XIterator<K> reuseableKeyIterator() {
		if (keyIterator == null)
			keyIterator = new ReusableIterator<>(() -> keySet().iterator());
		return keyIterator.toFirst();
	}

	public XIterator<V> reuseableValueIterator() {
		if (valueIterator == null)
			valueIterator = new ReusableIterator<>(() -> values().iterator());
		return valueIterator.toFirst();
	}

	public XIterator<Map.Entry<K, V>> reuseableEntryIterator() {
		if (entryIterator == null)
			entryIterator = new ReusableIterator<>(() -> entrySet().iterator());
		return entryIterator.toFirst();
	}
}
