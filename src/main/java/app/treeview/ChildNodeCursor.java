/*
 * Walks the outgoing edges of one root node and yields, for each edge, the object the registry's
 * tree-to-graph map holds for that edge's target. moveNext and movePrevious wrap around to the
 * first or last edge. moveToChild and moveToParent step without wrapping and leave the cursor
 * invalid past either end. The remaining short methods map the NodeCursor vocabulary onto these
 * moves.
 */
package app.treeview;

final class ChildNodeCursor implements app.graph.NodeCursor {
	app.graph.Node2 cursorRoot;
	app.graph.Edge2 current;
	private final NodePainterRegistry registry;
	
	ChildNodeCursor(NodePainterRegistry registry, app.graph.Node2 root) {
		this.registry = registry;
		cursorRoot = root;
		// A root without out edges leaves the cursor invalid from the start.
		current = root.firstOutEdge();
	}

	public Object getValue() {
		// Needs a valid cursor, since a null current edge would fail on target().
		return NodePainterRegistry.getTreeToGraphNodes(registry).get(current.target());
	}
 
	public void moveNext() {
		current = current.nextOutEdge();
		// Past the last edge the cursor returns to the first, so a loop driven only by moveNext
		// never becomes invalid while the root has edges.
		if (current == null) {
			current = cursorRoot.firstOutEdge();
		}
	}

	public void movePrevious() {
		current = current.prevOutEdge();
		if (current == null) {
			current = cursorRoot.lastOutEdge();
		}
	}
  
	public void moveToChild() {
		current = current.nextOutEdge();
	}
  
	public void moveToParent() {
		current = current.prevOutEdge();
	}
  
	public void reset() {
		current = cursorRoot.firstOutEdge();
	}
  
	public void resetToEnd() {
		current = cursorRoot.lastOutEdge();
	}

	public boolean isValid() {
		return current != null;
	}
  
	public int size() {
		// Counts the root's out edges, independent of the cursor position.
		return cursorRoot.outDegree();
	}

	public app.graph.Node2 getNode() {
		return (app.graph.Node2)
			NodePainterRegistry.getTreeToGraphNodes(registry).get(current.target());
	}

	// The cursor vocabulary of app.graph.NodeCursor, in terms of the moves above.
	public app.graph.Node2 node() {
		return getNode();
	}

	public app.graph.Node2 current() {
		return getNode();
	}

	/**
	 * Returns the current node and moves on without wrapping.
	 */
	public app.graph.Node2 next() {
		app.graph.Node2 n = getNode();
		moveToChild();
		return n;
	}

	public boolean ok() {
		return isValid();
	}

	public boolean valid() {
		return isValid();
	}

	public boolean hasNext() {
		return isValid();
	}

	public boolean hasCurrent() {
		return isValid();
	}

	public void advance() {
		moveToChild();
	}

	public void prev() {
		moveToParent();
	}

	public void toFirst() {
		reset();
	}

	public void rewind() {
		reset();
	}

	public void toLast() {
		resetToEnd();
	}
}
