/*
 * Minimal nodes for the map tests. Plain is a node with no key interface and a null commit packet.
 * The three element classes add an int, long or QuarkString key held in a field, and the three
 * maps fix their ids and choose whether the string map is transactional. IntMap and LongMap are
 * typed on Plain, so a keyless element can be passed and refused at run time.
 */
package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.pkt.PktPacket;
import com.prilavia.quark.QuarkString;
import com.prilavia.rog.IRogCollectionNodeElement;
import com.prilavia.rog.IRogIntMapElement;
import com.prilavia.rog.IRogLongMapElement;
import com.prilavia.rog.IRogQuarkStringMapElement;

/** The element and map classes that an application's generated model would supply. */
final class TestNodes {

	private TestNodes() {
	}

	/** An element that no map can key. */
	static class Plain extends RogNode implements IRogCollectionNodeElement {
		Plain() {
			// The ids go straight to RogNode, and each node gets a new UUID.
			super((short) 1, (short) 1, (short) 10, new UUID(), false);
		}

		@Override
		protected PktPacket getStoreCommitPacket() {
			return null;
		}
	}

	static final class StringElement extends Plain implements IRogQuarkStringMapElement {
		private QuarkString key;

		@Override
		public QuarkString getQuarkStringMapKey() {
			return key;
		}

		@Override
		public void setQuarkStringMapKey(CharSequence key) {
			// A new QuarkString is built from whatever CharSequence the map passes.
			this.key = QuarkString.create().setFrom(key);
		}

		@Override
		public void clearQuarkStringMapKey() {
			// A cleared key reads back as null, which the tests check after remove, clear and
			// rollback.
			key = null;
		}
	}

	static final class IntElement extends Plain implements IRogIntMapElement {
		private int key;

		@Override
		public int getIntKey() {
			return key;
		}

		@Override
		public void setIntKey(int key) {
			this.key = key;
		}
	}

	static final class LongElement extends Plain implements IRogLongMapElement {
		private long key;

		@Override
		public long getLongKey() {
			return key;
		}

		@Override
		public void setLongKey(long key) {
			this.key = key;
		}
	}

	static final class StringMap extends RogQuarkStringMap<StringElement> {
		StringMap(boolean transactional) {
			super((short) 1, (short) 1, (short) 11, new UUID(), transactional);
		}
	}

	static final class IntMap extends RogIntMap<Plain> {
		IntMap() {
			super((short) 1, (short) 1, (short) 12, new UUID(), false);
		}
	}

	static final class LongMap extends RogLongMap<Plain> {
		LongMap() {
			super((short) 1, (short) 1, (short) 13, new UUID(), false);
		}
	}
}
