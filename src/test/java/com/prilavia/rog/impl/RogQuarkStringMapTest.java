/*
 * Checks the QuarkString-keyed map. Keys given as String, StringBuilder or QuarkString reach the
 * same entry, and put and remove set and clear the element's key and parent link. Views and
 * reusable iterators follow insertion order, and rollback restores a transactional map. addChild,
 * removeChild, the visitor and dispose all work through the map's entries.
 */
package com.prilavia.rog.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.prilavia.lang.XIterator;
import com.prilavia.quark.QuarkString;
import com.prilavia.quark.QuarkStringIterator;
import com.prilavia.rog.IRogNode;
import com.prilavia.rog.impl.TestNodes.StringElement;
import com.prilavia.rog.impl.TestNodes.StringMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

class RogQuarkStringMapTest {

	/**
	 * JUnit creates a new test instance per method, so each test starts with an empty map and
	 * unlinked elements.
	 */
	private final StringMap map = new StringMap(false);
	private final StringElement a = new StringElement();
	private final StringElement b = new StringElement();

	@Test
	void putGetContainsAndRemoveTakeEveryKeyForm() {
		assertNull(map.put("a", a));
		assertNull(map.put(new StringBuilder("b"), b));
		assertEquals("a", a.getQuarkStringMapKey().getAsString());
		assertSame(map, a.getParent());

		final QuarkString qa = QuarkString.create().setFrom("a");
		assertSame(a, map.get("a"));
		assertSame(a, map.get(new StringBuilder("a")));
		assertSame(a, map.get(qa));
		assertSame(b, map.get((Object) "b"));
		assertTrue(map.containsKey(qa));
		assertTrue(map.containsKey(new StringBuilder("b")));
		assertFalse(map.containsKey("c"));
		// An Object key that is not character data, such as 1, is just not found.
		assertFalse(map.containsKey((Object) 1));

		assertSame(a, map.remove(qa));
		// Removal clears the element's key as well as its parent.
		assertNull(a.getQuarkStringMapKey());
		assertNull(a.getParent());
		assertSame(b, map.remove(new StringBuilder("b")));
		assertNull(map.remove("b"));
		assertTrue(map.isEmpty());
	}

	@Test
	void putUnderTakenKeyDisplacesAndUnlinks() {
		map.put("k", a);
		assertSame(a, map.put(QuarkString.create().setFrom("k"), b));
		assertNull(a.getParent());
		assertSame(map, b.getParent());
		assertSame(b, map.get("k"));
		// the element already held under that key comes back itself
		assertSame(b, map.put("k", b));
		assertSame(b, map.put(new StringBuilder("k"), b));
		assertEquals(1, map.size());
	}

	@Test
	void viewsFollowTheEntriesAndClearUnlinks() {
		map.put("a", a);
		map.put("b", b);
		assertEquals(Set.of("a", "b"), map.keySet());
		assertTrue(map.keySet().contains("b"));
		final List<String> entries = new ArrayList<>();
		for (Map.Entry<String, StringElement> e : map.entrySet())
			entries.add(e.getKey() + "=" + (e.getValue() == a ? "a" : "b"));
		assertEquals(List.of("a=a", "b=b"), entries);
		assertEquals(List.of(a, b), new ArrayList<>(map.values()));
		assertTrue(map.toString().endsWith(", elements=2"), map.toString());

		// clear unlinks every element and clears its key.
		map.clear();
		assertEquals(0, map.size());
		assertNull(a.getQuarkStringMapKey());
		assertNull(b.getParent());
	}

	@Test
	void reusableIteratorsRestartOnEveryRequest() throws Exception {
		// asked for before the puts, and still good after them
		final QuarkStringIterator keys = map.reuseableKeyIterator();
		map.put("a", a);
		map.put("bb", b);

		// next returns the key as a String. nextInto copies the key into a QuarkString and returns
		// its length, 2 for "bb".
		assertEquals("a", keys.next());
		final QuarkString to = QuarkString.create();
		assertEquals(2, keys.nextInto(to));
		assertEquals("bb", to.getAsString());
		assertFalse(keys.hasNext());

		// Unsafe allocates 8 bytes off heap, and nextInto(address, 3) writes "bb" at address+3 and
		// +4. The block is freed in finally.
		final Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		final Unsafe unsafe = (Unsafe) field.get(null);
		final long address = unsafe.allocateMemory(8);
		try {
			final QuarkStringIterator again = map.reuseableKeyIterator();
			again.next();
			assertEquals(2, again.nextInto(address, 3));
			assertEquals('b', unsafe.getByte(address + 3));
			assertEquals('b', unsafe.getByte(address + 4));
		} finally {
			unsafe.freeMemory(address);
		}

		final XIterator<StringElement> values = map.reuseableValueIterator();
		assertSame(a, values.next());
		// The value iterator refuses remove, and a new request starts again at the first value.
		assertThrows(UnsupportedOperationException.class, values::remove);
		assertSame(a, map.reuseableValueIterator().next());

		// Two passes must see the same keys, so each request resets the reused iterator.
		for (int pass = 0; pass < 2; pass++) {
			final List<String> keysSeen = new ArrayList<>();
			for (XIterator<Map.Entry<String, StringElement>> it = map.reuseableEntryIterator(); it.hasNext();)
				keysSeen.add(it.next().getKey());
			assertEquals(List.of("a", "bb"), keysSeen, "pass " + pass);
		}
	}

	@Test
	void rollbackUndoesPutsNewestFirst() {
		final StringMap txn = new StringMap(true);
		txn.put("k", a);
		// After commit, rollback removes the new key and unlinks b, clearing its key.
		txn.commit();

		txn.put("new", b);
		txn.rollback();
		assertFalse(txn.containsKey("new"));
		assertNull(b.getQuarkStringMapKey());
		assertNull(b.getParent());

		// b displaces a under k. Rollback puts a back, relinks it and unlinks b.
		txn.put("k", b);
		assertNull(a.getParent());
		txn.rollback();
		assertSame(a, txn.get("k"));
		assertSame(txn, a.getParent());
		assertNull(b.getParent());
		assertEquals(1, txn.size());
	}

	@Test
	void childrenVisitorAndDisposeGoThroughTheMap() {
		a.setQuarkStringMapKey("a");
		// cast as a caller outside the package sees it: the typed forms are protected
		map.addChild((IRogNode) a);
		assertSame(a, map.get("a"));
		assertSame(map, a.getParent());

		final List<String> seen = new ArrayList<>();
		// The visitor reports each entry as a pair named Key n and Value n.
		map.accept((node, name, value) -> seen.add(name + ":" + (value == a ? "a" : value)));
		assertEquals(List.of("Key 0:a", "Value 0:a"), seen);

		// After one acquire, dispose returns 1 and keeps the entry. The next dispose returns 0 and
		// empties the map.
		map.acquire();
		assertEquals(1, map.dispose());
		assertEquals(1, map.size());
		assertEquals(0, map.dispose());
		assertEquals(0, map.size());

		map.put("b", b);
		map.removeChild((IRogNode) b);
		assertFalse(map.containsKey("b"));
		assertNull(b.getParent());
		// An element refuses to take children.
		assertThrows(UnsupportedOperationException.class, () -> a.addChild(b));
	}

	@Test
	void eachMapHasOneCommitPacket() {
		assertEquals(794, map.getStoreCommitPacket().getType());
		assertSame(map.getStoreCommitPacket(), map.getStoreCommitPacket());
		assertNotSame(map.getStoreCommitPacket(), new StringMap(false).getStoreCommitPacket());
	}
}
