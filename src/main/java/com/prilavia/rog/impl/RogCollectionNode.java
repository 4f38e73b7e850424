package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.rog.IRogCollectionNodeElement;
import com.prilavia.rog.IRogNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that holds children of type T. Adding and removing a child links and unlinks the child's
 * parent.
 *
 * When the node is transactional, each child add and remove is journaled: rollback() undoes them,
 * newest first, through onChildAddRollback and onChildRemoveRollback and restores the parent
 * links; commit() forgets them. This journal is a plain stand-in for the platform's transaction
 * manager, which is not part of this library.
 */
public abstract class RogCollectionNode<T extends IRogCollectionNodeElement> extends RogNode {

	// one journaled add or remove of child, with the parent the child had before it
	private static final class Change {
		final boolean add;
		final RogNode child;
		final IRogNode previousParent;

		Change(boolean add, RogNode child, IRogNode previousParent) {
			this.add = add;
			this.child = child;
			this.previousParent = previousParent;
		}
	}

	// null when the node is not transactional
	private final List<Change> journal;

	protected RogCollectionNode(short ofid, short vfid, short typeID, UUID originID, boolean transactional) {
		super(ofid, vfid, typeID, originID, transactional);
		this.journal = transactional ? new ArrayList<>() : null;
	}

	/** Makes this node the parent of child. */
	protected void addChild(T child) {
		link((RogNode) child, true, this);
	}

	/** Unlinks child from this node. */
	protected void removeChild(T child) {
		link((RogNode) child, false, null);
	}

	private void link(RogNode child, boolean add, IRogNode parent) {
		if (journal != null)
			journal.add(new Change(add, child, child.parent));
		child.parent = parent;
	}

	/** Undoes, in this node's own content, an add of element that is rolled back. */
	protected abstract void onChildAddRollback(RogNode element);

	/** Undoes, in this node's own content, a remove of element that is rolled back. */
	protected abstract void onChildRemoveRollback(RogNode element);

	/** Undoes every journaled add and remove, newest first. */
	public void rollback() {
		if (journal == null)
			return;
		for (int i = journal.size() - 1; i >= 0; i--) {
			final Change change = journal.get(i);
			if (change.add)
				onChildAddRollback(change.child);
			else
				onChildRemoveRollback(change.child);
			change.child.parent = change.previousParent;
		}
		journal.clear();
	}

	/** Forgets the journaled adds and removes. */
	public void commit() {
		if (journal != null)
			journal.clear();
	}
}
