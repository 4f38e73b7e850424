/*
 * Keeps graph-node elements in an XLinkedHashMap keyed by QuarkString, where each element also
 * carries its own key, and changes that key, the backing map and the node's child links together.
 * String and CharSequence keys are copied into one shared scratch QuarkString and routed to the
 * QuarkString overloads, which do the real work. put writes the element's key, stores the element,
 * detaches any element it displaced through removeChild and then calls addChild; remove clears the
 * key and calls removeChild. Key and entry views and reusable iterators read the backing map and
 * turn keys into String on access, and their add, remove, clear and setValue calls throw
 * UnsupportedOperationException.
 */
package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.config.Config;
import com.prilavia.lang.XIterator;
import com.prilavia.lang.XLinkedHashMap;
import com.prilavia.lang.XString;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.quark.QuarkString;
import com.prilavia.quark.QuarkStringIterator;
import com.prilavia.rog.IRogNode;
import com.prilavia.rog.IRogQuarkStringMapElement;
import com.prilavia.rog.IRogStringMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class RogQuarkStringMap<V extends IRogQuarkStringMapElement> extends RogCollectionNode<V>
		implements
			IRogStringMap<V> {

	// keyset iterator
	private class KeyIterator implements QuarkStringIterator {

		// iterator
		final XIterator<QuarkString> it;

		// constructor
		KeyIterator() {
			// Takes the backing map's reusable key iterator once; toFirst rewinds it for each new
			// pass.
			this.it = map.reuseableKeyIterator();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.prilavia.quark.QuarkStringIterator#nextInto(com.prilavia.lang.
		 * XString)
		 */
		public void nextInto(XString to) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.prilavia.quark.QuarkStringIterator#nextLength(boolean)
		 */
		public int nextLength(boolean skipIfNull) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.prilavia.quark.QuarkStringIterator#nextLength()
		 */
		public int nextLength() {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.prilavia.quark.QuarkStringIterator#nextInto(com.prilavia.quark.
		 * QuarkString)
		 */
		public short nextInto(QuarkString to) {
			// Copies the next key into the caller's string and returns that string's length cast
			// to short.
			to.setFrom(it.next());
			return (short) to.length();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.prilavia.quark.QuarkStringIterator#nextInto(long, int)
		 */
		public short nextInto(long addr, int offset) {
			// Writes the next key to the given address and offset through getTo and returns
			// getTo's result cast to short.
			return (short) it.next().getTo(addr, offset);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.prilavia.quark.QuarkStringIterator#toFirst()
		 */
		@Override
		public QuarkStringIterator toFirst() {
			// Rewinds the wrapped iterator and returns this, so reuseableKeyIterator can hand back
			// a rewound iterator in one expression.
			it.toFirst();
			return this;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
		@Override
		public String next() {
			// Unlike nextInto, this path allocates a String for each key; a null key yields null
			// rather than throwing.
			final QuarkString n = it.next();
			if (n == null)
				return null;
			else
				return n.getAsString();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	// entry set iterator
	private class EntryIterator implements XIterator<Map.Entry<String, V>> {

		// iterator
		final XIterator<Map.Entry<QuarkString, V>> it;

		// constructor
		EntryIterator() {
			// The backing iterator yields QuarkString entries; keys are turned into String only
			// when getKey is called.
			this.it = map.reuseableEntryIterator();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
		@Override
		public Map.Entry<String, V> next() {
			final Map.Entry<QuarkString, V> e = it.next();
			// Each call allocates a fresh wrapper over the backing entry. Its getKey converts the
			// QuarkString on every call, and setValue is refused, so values change only through
			// put.
			return new Map.Entry<>() {

				@Override
				public String getKey() {
					final QuarkString key = e.getKey();
					if (key == null)
						return null;
					else
						return key.getAsString();
				}

				@Override
				public V getValue() {
					return e.getValue();
				}

				@Override
				public V setValue(V value) {
					throw new UnsupportedOperationException();
				}
			};
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.prilavia.lang.XIterator#toFirst()
		 */
		@Override
		public XIterator<Entry<String, V>> toFirst() {
			it.toFirst();
			return this;
		}
	}

	// key set
	private class KeySet extends AbstractSet<String> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#size()
		 */
		@Override
		public int size() {
			// Size and emptiness are read from the enclosing map each time, so the view never
			// holds a copy of its own.
			return RogQuarkStringMap.this.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			return RogQuarkStringMap.this.isEmpty();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#contains(java.lang.Object)
		 */
		@Override
		public boolean contains(Object o) {
			// Delegates to containsKey(Object), so String, CharSequence and QuarkString probes all
			// work, and a probe of any other type reports false.
			return RogQuarkStringMap.this.containsKey(o);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#iterator()
		 */
		@Override
		public Iterator<String> iterator() {
			// Each call takes its own iterator from the backing key set, independent of the shared
			// position of reuseableKeyIterator.
			final Iterator<QuarkString> it = RogQuarkStringMap.this.map.keySet().iterator();
			return new Iterator<>() {

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public String next() {
					return it.next().getAsString();
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException("Remove not supported");
				}
			};
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#add(java.lang.Object)
		 */
		@Override
		public boolean add(String e) {
			// The view is read-only: keys enter and leave only through the enclosing map's put and
			// remove, which also update the child links.
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#remove(java.lang.Object)
		 */
		@Override
		public boolean remove(Object o) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#addAll(java.util.Collection)
		 */
		@Override
		public boolean addAll(Collection<? extends String> c) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#retainAll(java.util.Collection)
		 */
		@Override
		public boolean retainAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#removeAll(java.util.Collection)
		 */
		@Override
		public boolean removeAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#clear()
		 */
		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}
	}

	// entry set
	private class EntrySet extends AbstractSet<Map.Entry<String, V>> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#size()
		 */
		@Override
		public final int size() {
			return RogQuarkStringMap.this.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			return RogQuarkStringMap.this.isEmpty();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#iterator()
		 */
		@Override
		public final Iterator<Map.Entry<String, V>> iterator() {
			// Like KeySet.iterator, each call takes a separate iterator over the backing entries
			// and wraps each entry so its key reads as a String.
			final Iterator<Map.Entry<QuarkString, V>> it = RogQuarkStringMap.this.map.entrySet().iterator();
			return new Iterator<>() {

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public Map.Entry<String, V> next() {
					final Map.Entry<QuarkString, V> e = it.next();
					return new Map.Entry<>() {

						@Override
						public String getKey() {
							final QuarkString key = e.getKey();
							if (key == null)
								return null;
							else
								return key.getAsString();
						}

						@Override
						public V getValue() {
							return e.getValue();
						}

						@Override
						public V setValue(V value) {
							throw new UnsupportedOperationException();
						}
					};
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#add(java.lang.Object)
		 */
		@Override
		public boolean add(Entry<String, V> e) {
			// Read-only like KeySet; changes go through put and remove of the enclosing map.
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#remove(java.lang.Object)
		 */
		@Override
		public boolean remove(Object o) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#addAll(java.util.Collection)
		 */
		@Override
		public boolean addAll(Collection<? extends Entry<String, V>> c) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#retainAll(java.util.Collection)
		 */
		@Override
		public boolean retainAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#removeAll(java.util.Collection)
		 */
		@Override
		public boolean removeAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.AbstractCollection#clear()
		 */
		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}
	}

	// config
	private final int initialCapacity = Config
			.getValue(
					"nv.rog.map." + this.getClass().getName() + ".initialCapacity",
					0);

	// the underlying map
	private final XLinkedHashMap<QuarkString, V> map = (initialCapacity > 0)
			? new XLinkedHashMap<>(initialCapacity)
			: new XLinkedHashMap<>();

	// constructor
	protected RogQuarkStringMap(short ofid, short vfid, short typeID, UUID originID, boolean transactional) {
		// Field initializers run after this super call returns, in the order written.
		// initialCapacity is read from Config under a key built from the runtime class name, and
		// defaults to 0. For a subclass a.B the key is nv.rog.map.a.B.initialCapacity. map is then
		// built with that capacity only when it is positive, so map must stay declared below
		// initialCapacity.
		super(ofid, vfid, typeID, originID, transactional);
		// Turns off modification through the backing map's iterators before the map is used;
		// clear() takes a new key iterator after each removal instead of removing through one.
		this.map.setSupportsIteratorModifications(false);
	}

	/** Store commit packet */
	private final PktPacket packet = PktFactory.getInstance().createPacket(794);

	/* views and iterators */
	private KeySet keySet;
	/**
	 * Views and iterators are created lazily on first request and then reused, so every caller
	 * gets the same instance.
	 */
	private KeyIterator keyIterator;
	private EntrySet entrySet;
	private EntryIterator entryIterator;

	/* temp string */
	private final QuarkString tmpString = QuarkString.create();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogStringMap#reuseableKeyIterator()
	 */
	@Override
	public QuarkStringIterator reuseableKeyIterator() {
		// Builds the single KeyIterator on first use and rewinds it on every call, so a new
		// request restarts any pass still running on that instance.
		if (this.keyIterator == null)
			this.keyIterator = new KeyIterator();
		return this.keyIterator.toFirst();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogStringMap#reuseableValueIterator()
	 */
	@Override
	public XIterator<V> reuseableValueIterator() {
		// Returned straight from the backing map, since values need no key conversion.
		return this.map.reuseableValueIterator();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogStringMap#reuseableEntryIterator()
	 */
	@Override
	public XIterator<Entry<String, V>> reuseableEntryIterator() {
		if (this.entryIterator == null)
			this.entryIterator = new EntryIterator();
		// toFirst is called on every request, so any earlier pass over the entries is restarted.
		return this.entryIterator.toFirst();
	}

	/**
	 * Inserts the specified element to the map.
	 */
	private final V add(V element) {
		// Stores the element under the key it already carries and returns whatever was mapped
		// there before. It does no child bookkeeping, which is why onChildRemoveRollback can use
		// it to restore only the map.
		return this.map.put(element.getQuarkStringMapKey(), element);
	}

	@Override
	protected final void visitFields(RogGraphVisitor visitor) {
		// Numbers entries as it goes, so two entries are reported as Key 0, Value 0, Key 1, Value
		// 1, in the order entrySet yields them.
		int i = 0;
		for (Map.Entry<String, V> entry : this.entrySet()) {
			visitField(visitor, "Key " + i, entry.getKey());
			visitField(visitor, "Value " + i, entry.getValue());
			i++;
		}
	}

	@Override
	protected final PktPacket getStoreCommitPacket() {
		return this.packet;
	}

	// map
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#clear()
	 */
	@Override
	public final void clear() {
		// Removes entries one by one through remove, so each element's key is cleared and its
		// child link dropped. A new key iterator is taken after every removal because the map has
		// changed under the old one. The final map.clear() empties whatever is left.
		for (Iterator<QuarkString> i = map.keySet().iterator(); i.hasNext(); i = map.keySet().iterator()) {
			this.remove(i.next());
		}
		this.map.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public final boolean containsKey(Object key) {
		// QuarkString is tested before CharSequence, so such keys are looked up as they are,
		// without a copy. Null and keys of any other type give false instead of an exception.
		if (key == null)
			return false;
		else if (key instanceof QuarkString)
			return this.map.containsKey(key);
		else if (key instanceof String)
			return containsKey((String) key);
		else if (key instanceof CharSequence)
			return containsKey((CharSequence) key);
		else
			return false;
	}

	public final boolean containsKey(String key) {
		if (key == null)
			return false;
		else {
			// Copies the key into the one scratch QuarkString that every String and CharSequence
			// lookup in this map shares, so the backing map can be probed with a QuarkString; each
			// lookup overwrites it.
			tmpString.setFrom(key);
			return this.map.containsKey(tmpString);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogStringMap#containsKey(java.lang.CharSequence)
	 */
	@Override
	public final boolean containsKey(CharSequence key) {
		if (key == null)
			return false;
		else if (key instanceof QuarkString)
			return containsKey((QuarkString) key);
		else {
			tmpString.setFrom(key);
			return this.map.containsKey(tmpString);
		}
	}

	public final boolean containsKey(QuarkString key) {
		// No null check here: a null key goes straight to the backing map.
		return this.map.containsKey(key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public final boolean containsValue(Object val) {
		return this.map.containsValue(val);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#keySet()
	 */
	@Override
	public final Set<String> keySet() {
		if (this.keySet == null)
			this.keySet = new KeySet();
		return this.keySet;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#values()
	 */
	@Override
	public final Collection<V> values() {
		// Returns the backing map's own values collection rather than a wrapper.
		return this.map.values();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public final Set<Map.Entry<String, V>> entrySet() {
		if (this.entrySet == null)
			this.entrySet = new EntrySet();
		return this.entrySet;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object o) {
		// Equality and hash code are those of the backing QuarkString-keyed map, not of a
		// String-keyed view.
		return this.map.equals(o);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final V get(Object key) {
		// Same dispatch as containsKey(Object); keys of an unknown type give null.
		if (key == null)
			return null;
		else if (key instanceof QuarkString)
			return get((QuarkString) key);
		else if (key instanceof String)
			return get((String) key);
		else if (key instanceof CharSequence)
			return get((CharSequence) key);
		else
			return null;
	}

	public final V get(String key) {
		if (key == null)
			return null;
		else {
			tmpString.setFrom(key);
			return get(tmpString);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogStringMap#get(java.lang.CharSequence)
	 */
	@Override
	public final V get(CharSequence key) {
		if (key == null)
			return null;
		else if (key instanceof QuarkString)
			return get((QuarkString) key);
		else {
			tmpString.setFrom(key);
			return get(tmpString);
		}
	}

	public final V get(QuarkString key) {
		// A null key, or one whose isNull is true, returns null before the map is consulted.
		return (key == null || key.isNull()) ? null : this.map.get(key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#hashCode()
	 */
	@Override
	public final int hashCode() {
		return this.map.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public final boolean isEmpty() {
		return this.map.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogStringMap#put(java.lang.String,
	 * java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final V put(String key, V value) {
		// Null keys are refused outright, unlike lookups, which treat null as absent.
		if (key == null)
			throw new NullPointerException("null key not allowed");

		final QuarkString currentKey = value.getQuarkStringMapKey();
		// The key counts as new when the element has none yet or its current key compares unequal.
		// Example: if element e is already a child here with key "a", put("a", e) returns e and
		// changes nothing, while put("b", e) rewrites e's key to "b" and stores e again.
		final boolean newKey = currentKey == null || currentKey.isNull() || currentKey.compareTo(key) != 0;
		if (value.getParent() == this && !newKey)
			return value;
		else {

			if (newKey)
				value.setQuarkStringMapKey(key);

			V rc;
			// rc is the element previously stored under the key. When it is a different element it
			// is detached first. If detaching throws, the new mapping is taken back out and the
			// element's key cleared before the exception propagates.
			if ((rc = add(value)) != null && rc != value) {
				try {
					this.removeChild(rc);
				} catch (RuntimeException thrown) {
					this.map.remove(value.getQuarkStringMapKey());
					value.clearQuarkStringMapKey();
					throw thrown;
				}
			}

			addChild(value);
			// Returns the displaced element, or null if the key was free, as Map.put does.
			return rc;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogStringMap#put(java.lang.CharSequence,
	 * java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final V put(CharSequence key, V value) {
		if (key == null)
			throw new NullPointerException("null key not allowed");
		else if (key instanceof QuarkString)
			return put((QuarkString) key, value);
		else {
			// Same steps as put(String), with the comparison made against a CharSequence;
			// QuarkString keys were sent to put(QuarkString) above.
			final QuarkString currentKey = value.getQuarkStringMapKey();
			final boolean newKey = currentKey == null || currentKey.isNull() || currentKey.compareTo(key) != 0;
			if (value.getParent() == this && !newKey)
				return value;
			else {

				if (newKey)
					value.setQuarkStringMapKey(key);

				V rc;
				if ((rc = add(value)) != null && rc != value) {
					try {
						this.removeChild(rc);
					} catch (RuntimeException thrown) {
						this.map.remove(value.getQuarkStringMapKey());
						value.clearQuarkStringMapKey();
						throw thrown;
					}
				}

				addChild(value);
				return rc;
			}
		}
	}

	public final V put(QuarkString key, V value) {
		// This early return accepts either the very same QuarkString object or an equal one, and
		// the key is written to the element only when it holds a different object.
		if (value.getParent() == this
				&& (key == value.getQuarkStringMapKey() || key != null && key.equals(value.getQuarkStringMapKey())))
			return value;
		else {

			if (value.getQuarkStringMapKey() != key)
				value.setQuarkStringMapKey(key);

			V rc;
			if ((rc = add(value)) != null && rc != value) {
				try {
					this.removeChild(rc);
				} catch (RuntimeException thrown) {
					// The undo removes by the key argument, which is the key the element was just
					// given.
					this.map.remove(key);
					value.clearQuarkStringMapKey();
					throw thrown;
				}
			}

			this.addChild(value);
			return rc;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public final void putAll(Map<? extends String, ? extends V> m) {
		// Bulk insertion is refused, so elements go in one at a time through put.
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final V remove(Object key) {
		if (key == null)
			return null;
		else if (key instanceof QuarkString)
			return remove((QuarkString) key);
		else if (key instanceof String)
			return remove((String) key);
		else if (key instanceof CharSequence)
			return remove((CharSequence) key);
		else
			return null;
	}

	public final V remove(String key) {
		if (key == null)
			return null;
		else {
			tmpString.setFrom(key);
			return remove(tmpString);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogStringMap#remove(java.lang.CharSequence)
	 */
	@Override
	public final V remove(CharSequence key) {
		if (key == null)
			return null;
		else if (key instanceof QuarkString)
			return remove((QuarkString) key);
		else {
			tmpString.setFrom(key);
			return remove(tmpString);
		}
	}

	public final V remove(QuarkString key) {
		// Null or null-valued keys remove nothing and return null.
		if (key == null || key.isNull())
			return null;
		else {
			final V element = this.map.remove(key);
			if (element != null) {
				// The key is cleared before removeChild runs, and removeChild in turn calls remove
				// with the element's key, which is cleared by then.
				element.clearQuarkStringMapKey();
				this.removeChild(element);
			}
			return element;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#size()
	 */
	@Override
	public final int size() {
		return this.map.size();
	}

	@Override
	protected final void onChildAddRollback(RogNode element) {
		// Undoes an addition that was rolled back: drops the map entry under the element's key and
		// clears that key.
		final V mapElement = (V) element;
		this.map.remove(mapElement.getQuarkStringMapKey());
		mapElement.clearQuarkStringMapKey();
	}

	@Override
	protected final void onChildRemoveRollback(RogNode element) {
		// Restores a rolled-back removal by putting the element back in the map under its current
		// key, with no child bookkeeping.
		this.add((V) element);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogNode#addChild(com.prilavia.rog.IRogNode)
	 */
	@Override
	public final void addChild(IRogNode element) {
		// Adding a child goes through put with the element's own key, so the map and the child
		// links change on the same path.
		final V mapElement = (V) element;
		this.put(mapElement.getQuarkStringMapKey(), mapElement);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.IRogNode#removeChild(com.prilavia.rog.IRogNode)
	 */
	@Override
	public final void removeChild(IRogNode element) {
		// Removing a child goes through remove with the element's key, which also clears that key.
		final V mapElement = (V) element;
		this.remove(mapElement.getQuarkStringMapKey());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prilavia.rog.impl.RogCollectionNode#dispose()
	 */
	@Override
	public int dispose() {
		// The backing map is emptied only when super.dispose returns 0; any other count leaves the
		// entries in place.
		final int count = super.dispose();
		if (count == 0)
			this.map.clear();
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Appends only the element count, not the entries.
		return super.toString() + ", elements=" + size();
	}
}
