package com.prilavia.rog.impl;

/**
 * Receives the fields that a node reports when it is visited.
 */
public interface RogGraphVisitor {

	/** Called once for each field that node reports, with the field's name and value. */
	void visit(RogNode node, String name, Object value);
}
