package app.calbetia;

import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.ObjectQueue;

/**
 * Implements algorithms that retrieve topological information for nodes and edges in graphs.
 */
public class TopologicalOrder {

	/**
	 * Tests whether <code>graph</code> is a <em>directed</em> acyclic graph (dag).
	 * @return <code>true</code> if <code>graph</code> does not contain any directed cycles;
	 * <code>false</code> otherwise.
     * @param sortIds an array indexed by node index that receives each node's
	 * topological order value; nodes that could not be ordered keep the value <code>-1</code>.
	 */
	public static boolean isAcyclic(final Graph2 graph, final int[] sortIds) {
		// sortIds is indexed by node index and receives 0..n-1 in visiting order. Unreached nodes
		// keep -1.
		return checkAcyclic(graph, sortIds);
	}

	/**
	 * Sorts the nodes in <code>graph</code> topologically and returns them in a list.
	 * @return a list that contains all nodes in <code>graph</code>
     * in topologically sorted order.
   * @throws IllegalArgumentException if <code>graph</code> is not acyclic.
	 */
	public static NodeList topologicalSort(Graph2 graph) {
    // Sized by nodeIndexBound, so every node index fits.
    int[] oids = new int[graph.nodeIndexBound()];
    try {
      if (isAcyclic(graph, oids)) {
        // In the acyclic case the ids are 0..nodeCount-1, so each node lands at its own position.
        return nodesByRank(graph, oids);
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
    throw new IllegalArgumentException("Graph is not acyclic");
	}

  /**
   * Computes for all nodes in <code>graph</code> an order value and stores it in
   * <code>nodeOrders</code>.
   *
   * @see Sorter
   */
  public static void computeOrder(Graph2 graph, int[] nodeOrders) {
    Sorter.sort(new Sorter(null), graph, nodeOrders);
  }

  /**
   * Returns the nodes of the specified graph in the order computed by {@link Sorter}.
   *
   * @see Sorter
   */
  public static NodeList sortNodes(Graph2 graph) {
      return Sorter.sort(new Sorter(null), graph);
  }

  /**
   * Computes a rank for all nodes in <code>graph</code> and
   * stores this value in a specified array.
	 * @param ranks an array indexed by node index, which will be modified to store
   * the ranks for the nodes in <code>graph</code>.
   * @see Ranker
   */
  public static void rankNodes(Graph2 graph, int[] ranks) {
    rankInto(new Ranker(graph).rank(), ranks);
  }

  /**
   * Computes a rank for all nodes in <code>graph</code> and stores this
   * value in a specified array.
   * @param ranks an array indexed by node index, which will be modified to store
   * the ranks for the nodes in <code>graph</code>.
   * @param ptr the edge passed to the ranker.
   * @see Ranker
   */
  public static void rankNodesVia(Graph2 graph, int[] ranks, Edge2 ptr) {
    rankInto(new Ranker(graph).rank(ptr), ranks);
  }

  /**
   * Returns the nodes of <code>graph</code> in the order computed by {@link Ranker}.
   */
  public static NodeList sortNodesList(Graph2 graph) {
    return new Ranker(graph).rank();
  }

  /**
   * Converts the ranking information provided by <code>ranks</code>, indexed by
   * node index, to an appropriate ordering of the given nodes.
   */
  public static NodeList nodesByRank(Graph2 graph, int[] ranks) {
    final boolean cancelled = Monitor.cancelled;
    final int nodeCount = graph.nodeCount();
    // ranks must hold each value 0..nodeCount-1 exactly once. A duplicate overwrites a slot and
    // leaves another null.
    final Node2[] nodes = new Node2[nodeCount];

    for (NodeCursor nc = graph.nodeCursor(); nc.hasCurrent();) {
			final Node2 n = nc.current();
			nodes[ranks[n.index()]] = n;

			nc.advance();

			if (cancelled) {
				break;
			}
		}

    return new NodeList(nodes);
  }

	/**
	 * Stores the values of <code>ranks</code> in <code>sink</code>, taking them in the
	 * order in which the nodes of <code>graph</code> are visited.
	 */
	public static void assignRanks(Graph2 graph, int[] ranks, ChainMap sink) {
    final boolean cancelled = Monitor.cancelled;
		// The i-th visited node gets ranks[i]; the array is read by visit order, not by node
		// index.
		int i = 0;

		for (final NodeCursor nc = graph.nodeCursor(); nc.hasCurrent();) {
			sink.setInt(nc.current(), ranks[i]);
      nc.advance();
			++i;

			if (cancelled) {
				break;
			}
		}
	}


	/**
	 * Assigns each node within <code>nodes</code> its position in the list, starting with the value <code>0</code>, which is stored in <code>sink</code>.
	 * @param nodes a list of the nodes to label.
	 * @param sink the result destination which receives the node positions.
	 */
	public static void assignValues(final NodeList nodes, final ChainMap sink) {
    final boolean cancelled = Monitor.cancelled;
		int i = 0;

		for (final NodeCursor nc = nodes.cursor(); nc.hasCurrent();) {
			sink.setInt(nc.current(), i);
      nc.advance();
			++i;
			if (cancelled) {
				break;
			}
		}
	}

  private static void rankInto(NodeList ranking, int[] ranks) {
    final boolean cancelled = Monitor.cancelled;
    int rank = 0;

    for (final NodeCursor nc = ranking.cursor(); nc.hasCurrent();) {
			// A node's rank is its position in the ranking list, starting at 0.
			ranks[nc.current().index()] = rank++;
      nc.advance();

			if (cancelled) {
				break;
			}
    }
  }

  private static boolean checkAcyclic(final Graph2 gr, final int[] sortIds) {
    final boolean cancelled = Monitor.cancelled;
    // This is sized by nodeIndexBound and indexed by node index, so every node index fits.
    final int[] inDegrees = new int[gr.nodeIndexBound()];
    //the nodes that can be visited
    final ObjectQueue q = new ObjectQueue(gr.nodeCount());
    //assigns node order ids and counts the number of visited nodes
    int oid = 0;

    for (NodeCursor nc = gr.nodeCursor(); nc.hasCurrent();) {
			final Node2 node = nc.current();
			final int nodeIndex = node.index();
			final int inDegree = node.inDegree();

			inDegrees[nodeIndex] = inDegree;

			if (inDegree == 0) {
				// we only add nodes that have in-degree 0
				q.enqueue(node);
			}

      //only valid ordering ids are >= 0
      sortIds[nodeIndex] = -1;

			nc.advance();

			if (cancelled) {
				break;
			}
    }

    while (!q.isEmpty()) {
      final Node2 node = (Node2) q.dequeue();
      // Ids follow dequeue order, so every edge goes from a lower id to a higher one.
      sortIds[node.index()] = oid++;

      //decrease the in-degree of all successors
      for (Edge2 outEdge = node.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
        final Node2 tmpNode = outEdge.target();
        final int nodeIndex = tmpNode.index();
        inDegrees[nodeIndex]--;

        // A node is enqueued exactly when its last incoming edge is consumed, so it is enqueued
        // only once.
        if (inDegrees[nodeIndex] == 0) {
          q.enqueue(tmpNode);
        }
      }

      // On cancellation oid stays below nodeCount, so the graph is reported as not acyclic.
      if (cancelled) {
        break;
      }
    }

    //acyclic only if every node was visited
    return oid == gr.nodeCount();
  }

  private TopologicalOrder() {
	}
}
