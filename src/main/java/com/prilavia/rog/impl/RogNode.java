package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.IRogNode;

/**
 * Base of every node of the object graph. A node starts with one reference; acquire() adds one
 * and dispose() releases one. A plain node holds no children: collection nodes do.
 */
public abstract class RogNode implements IRogNode {

	private final short ofid;
	private final short vfid;
	private final short typeID;
	private final UUID originID;

	// the node that holds this one as a child; kept by RogCollectionNode
	IRogNode parent;

	private int references = 1;

	// Calls nothing overridable: a subclass's fields are not set yet when this runs.
	protected RogNode(short ofid, short vfid, short typeID, UUID originID, boolean transactional) {
		this.ofid = ofid;
		this.vfid = vfid;
		this.typeID = typeID;
		this.originID = originID;
	}

	@Override
	public IRogNode getParent() {
		return parent;
	}

	@Override
	public void addChild(IRogNode child) {
		throw new UnsupportedOperationException(getClass().getName() + " holds no children");
	}

	@Override
	public void removeChild(IRogNode child) {
		throw new UnsupportedOperationException(getClass().getName() + " holds no children");
	}

	/** The packet that this node hands to the store when it commits. */
	protected abstract PktPacket getStoreCommitPacket();

	/** Reports each of this node's fields to visitor through visitField; a plain node has none. */
	protected void visitFields(RogGraphVisitor visitor) {
	}

	protected final void visitField(RogGraphVisitor visitor, String name, Object value) {
		visitor.visit(this, name, value);
	}

	/** Reports this node's fields to visitor. */
	public final void accept(RogGraphVisitor visitor) {
		visitFields(visitor);
	}

	/** Adds a reference to this node. */
	public void acquire() {
		references++;
	}

	/** Releases a reference and returns how many are left. */
	public int dispose() {
		return --references;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": ofid=" + ofid + ", vfid=" + vfid + ", typeID=" + typeID + ", originID="
				+ originID;
	}
}
