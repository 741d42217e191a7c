package app.nodes;

import app.graph.Edge2;
import app.graph.EdgeCursor;

/**
 * The PeekIterator used in the search algorithm; walks the edges of a node.
 */
final class NodeIterator implements PeekIterator
{
  /** The edge cursor of a given current node. */
  private final EdgeCursor cursor;

  /** The search that owns this iterator. */
  private final GraphSearch owner;

  /**
   * Creates a new node iterator for the given node.
   *
   * @param owner the search that owns this iterator
   * @param n the node that provides the edges that build the source for this
   * iterator.
   */
  NodeIterator(GraphSearch owner, app.graph.Node2 n) {
    this.owner = owner;
    cursor = n.edges();
    // Rewound so the traversal starts at the node's first edge.
    cursor.rewind();
  }

  /**
   * Processes edges while the owner has no pending work.
   * @return {@code true} if all edges of the node have been traversed.
   */
  public boolean advance() {
    // Stops as soon as processing leaves pending work; a later call resumes at the next edge, and
    // since the cursor moves on after processing, no edge is processed twice.
    while(cursor.valid() && owner.pending.isEmpty()) {
      // get next edge
      final Edge2 edge = cursor.current();
      // skip edges from visited sources unless they are flagged
      if(!owner.visited.get(edge.getSource().getIndex()) || edge.isFlagged()) {
        // process edge from current node
        owner.process(edge);
      }
      // move to next outgoing edge
      cursor.next();
    }
    // false means edges remain and the walk stopped only because of pending work.
    return !cursor.valid();
  }
}
