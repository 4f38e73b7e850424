/*
 * Checks the int- and long-keyed maps. put writes the key onto the element and links it as a
 * child, and a displaced or removed element is unlinked. addChild files an element under the key
 * it already carries, and elements without the key interface are refused with a message naming the
 * class. Each map keeps one commit packet of its own.
 */
package com.prilavia.rog.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.prilavia.rog.IRogNode;
import com.prilavia.rog.impl.TestNodes.IntElement;
import com.prilavia.rog.impl.TestNodes.IntMap;
import com.prilavia.rog.impl.TestNodes.LongElement;
import com.prilavia.rog.impl.TestNodes.LongMap;
import com.prilavia.rog.impl.TestNodes.Plain;

import org.junit.jupiter.api.Test;

class RogIntLongMapTest {

	@Test
	void intMapKeysElementsAndLinksThem() {
		final IntMap map = new IntMap();
		final IntElement a = new IntElement();
		final IntElement b = new IntElement();
		assertNull(map.put(1, a));
		assertEquals(1, a.getIntKey());
		assertSame(map, a.getParent());
		assertSame(a, map.get(1));
		assertTrue(map.containsKey(1));

		// Putting b under key 1 returns a, clears a's parent and leaves b stored.
		assertSame(a, map.put(1, b));
		assertNull(a.getParent());
		assertSame(b, map.get(1));

		assertSame(b, map.remove(1));
		assertNull(b.getParent());
		assertFalse(map.containsKey(1));
		assertEquals(0, map.size());

		// addChild takes no key argument and files b under the 4 it carries.
		b.setIntKey(4);
		map.addChild((IRogNode) b);
		assertSame(b, map.get(4));
		map.removeChild((IRogNode) b);
		assertEquals(0, map.size());
	}

	@Test
	void longMapKeysElementsAndLinksThem() {
		final LongMap map = new LongMap();
		final LongElement a = new LongElement();
		assertNull(map.put(1L << 40, a));
		assertEquals(1L << 40, a.getLongKey());
		assertSame(a, map.get(1L << 40));
		assertTrue(map.containsKey(1L << 40));
		assertSame(a, map.remove(1L << 40));
		assertNull(a.getParent());
		assertEquals(0, map.size());
	}

	@Test
	void elementsWithoutTheKeyInterfaceAreRefused() {
		final IntMap ints = new IntMap();
		final LongMap longs = new LongMap();
		// IntMap and LongMap take Plain elements, so the key interface is only checked when an
		// element is put or added.
		final IllegalArgumentException intError = assertThrows(IllegalArgumentException.class,
				() -> ints.put(1, new Plain()));
		assertEquals("Unable to determine int key field for '" + Plain.class.getCanonicalName() + "'",
				intError.getMessage());
		final IllegalArgumentException longError = assertThrows(IllegalArgumentException.class,
				() -> longs.addChild((IRogNode) new Plain()));
		assertEquals("Unable to determine long key field for '" + Plain.class.getCanonicalName() + "'",
				longError.getMessage());
	}

	@Test
	void eachMapHasOneCommitPacket() {
		final IntMap ints = new IntMap();
		final LongMap longs = new LongMap();
		// A map returns the same packet on every call, and a second map gets a distinct one.
		assertEquals(782, ints.getStoreCommitPacket().getType());
		assertEquals(783, longs.getStoreCommitPacket().getType());
		assertSame(ints.getStoreCommitPacket(), ints.getStoreCommitPacket());
		assertNotSame(longs.getStoreCommitPacket(), new LongMap().getStoreCommitPacket());
	}
}
