package com.prilavia.rog;

/**
 * A node that a collection node holds.
 */
public interface IRogCollectionNodeElement extends IRogNode {
}
