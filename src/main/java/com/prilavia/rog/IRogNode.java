package com.prilavia.rog;

/**
 * A node of the object graph.
 */
public interface IRogNode {

	/** The node that holds this one as a child, or null. */
	IRogNode getParent();

	void addChild(IRogNode child);

	void removeChild(IRogNode child);
}
