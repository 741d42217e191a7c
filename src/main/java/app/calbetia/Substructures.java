package app.calbetia;

import app.graph.DataMap;
import app.graph.Graph2;
import java.util.List;

/**
 * Provides methods for locating various structures within a
 * graph.
 */
public class Substructures {

	/**
	 * Finds all triangles contained in <code>graph</code>.
	 * @param graph the graph to analyze
	 * @param cliquePathSize the size passed to the triangle finder; values below 3 are treated as 3.
	 */
	public static List findTriangles(final Graph2 graph, final int cliquePathSize)
	{
		// Passes no node types and no edge directedness, so any maps registered under those keys
		// are removed for the search.
		return findTrianglesWith(graph, cliquePathSize, null, null);
	}

	/**
	 * CliqueFinder reads the node type map from the graph under NODE_TYPE_KEY.
	 */
	static final Object NODE_TYPE_KEY = "y.algo.Substructures.NODE_TYPE_DPKEY";
	static final Object EDGE_DIRECTEDNESS_KEY = "y.algo.Substructures.EDGE_DIRECTEDNESS_DPKEY";
	static final Object IGNORE_NODE_KEY = "y.algo.Substructures.IGNORE_NODE_DPKEY";


  /**
   * Finds all cliques contained in <code>graph</code>.
	 *
	 * @param graph graph the graph to analyze
	 * @param cliqueSize the size of cliques to find; values below 3 are treated as 3.
   */
  public static List findCliques(Graph2 graph, int cliqueSize) {
    // No types are passed, so a node type map already registered is removed during the search.
    return findCliquesWith(graph, cliqueSize, null);
  }

  /**
   * Finds all cliques contained in <code>graph</code> taking the node types
   * defined by <code>nodeTypes</code> into account.
   *
   * @param graph        the graph to analyze
	 * @param cliqueSize the size of cliques to find; values below 3 are treated as 3.
   * @param nodeTypes    a mapping that assigns a type value to each node in <code>graph</code>;
   *                     it is registered under {@link #NODE_TYPE_KEY} while the search runs.
   */
  public static List findCliquesWith(Graph2 graph, int cliqueSize, DataMap nodeTypes) {
    final boolean cancelled = Monitor.cancelled;
    // The map already registered is saved so it can be put back once the search returns.
    final DataMap oldNodeTypes = graph.getDataMap(NODE_TYPE_KEY);

    if (nodeTypes != null) {
      graph.setDataMap(NODE_TYPE_KEY, nodeTypes);
      if (cancelled && oldNodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
    } else if (oldNodeTypes != null) {
      // With no nodeTypes given, an existing map is removed so the search runs without types.
      graph.removeDataMap(NODE_TYPE_KEY);
    }

    final List list;
    try {
			final CliqueFinder finder = new CliqueFinder();
			// Sizes below 3 are raised to 3. For example, 2 becomes 3 and 5 stays 5.
			finder.setSize(Math.max(3, cliqueSize));
      list = finder.findCliques(graph);
    } finally {
      // Puts the saved map back, or removes the one set above when none was saved. This runs
      // whether or not the finder returns normally.
      if (oldNodeTypes != null) {
        graph.setDataMap(NODE_TYPE_KEY, oldNodeTypes);
        if (cancelled && nodeTypes != null) {
          graph.removeDataMap(NODE_TYPE_KEY);
        }
      } else if (nodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
    }

    return list;
  }

  /**
   * Finds all simple paths contained in <code>graph</code>.
	 *
   * @param graph        the graph to analyze
	 * @param pathLength the path length passed to the path finder; values below 3 are treated as 3.
   */
  public static List findPaths(Graph2 graph, int pathLength) {
    // Passes null for both maps, so any registered node type or directedness map is absent during
    // the search.
    return findPathsWith(graph, pathLength, null, null);
  }

  /**
   * Finds all simple paths contained in <code>graph</code> taking the node
   * types or edge directedness values into account.
	 *
   * @param graph    the graph to analyze
	 * @param pathLength the path length passed to the path finder; values below 3 are treated as 3.
   * @param nodeTypes        a mapping that assigns a type value to each node in <code>graph</code>;
   *                         it is registered under {@link #NODE_TYPE_KEY} while the search runs.
   * @param edgeDirectedness a mapping that tells for each edge whether it is directed;
   *                         it is registered under {@link #EDGE_DIRECTEDNESS_KEY} while the search runs.
   */
  public static List findPathsWith(Graph2 graph, int pathLength, DataMap nodeTypes, DataMap edgeDirectedness) {
    final boolean cancelled = Monitor.cancelled;
    // The saved maps are put back after the search, in the same key order.
    final DataMap oldNodeTypes = graph.getDataMap(NODE_TYPE_KEY);

    if (nodeTypes != null) {
      graph.setDataMap(NODE_TYPE_KEY, nodeTypes);
      if (cancelled && oldNodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
    } else if (oldNodeTypes != null) {
      graph.removeDataMap(NODE_TYPE_KEY);
    }

    // Handled exactly like the node type map: set when given, otherwise any existing map is
    // removed.
    final DataMap oldEdgeDirectedness = graph.getDataMap(EDGE_DIRECTEDNESS_KEY);

    if (edgeDirectedness != null) {
      graph.setDataMap(EDGE_DIRECTEDNESS_KEY, edgeDirectedness);
      if (cancelled && oldEdgeDirectedness != null) {
        graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
      }
    } else if (oldEdgeDirectedness != null) {
      graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
    }

    final List list;
    try {
			final PathFinder finder = new PathFinder();
			// A pathLength of 1 or 2 becomes 3.
			finder.setSize(Math.max(3, pathLength));
      list = finder.find(graph);
    } finally {
      // Node types are restored first, then edge directedness. Both steps also run if the
      // finder throws.
      if (oldNodeTypes != null) {
        graph.setDataMap(NODE_TYPE_KEY, oldNodeTypes);
        if (cancelled && nodeTypes != null) {
          graph.removeDataMap(NODE_TYPE_KEY);
        }
      } else if (nodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
      if (oldEdgeDirectedness != null) {
        graph.setDataMap(EDGE_DIRECTEDNESS_KEY, oldEdgeDirectedness);
        if (cancelled && edgeDirectedness != null) {
          graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
        }
      } else if (edgeDirectedness != null) {
        graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
      }
    }

    return list;
  }

  /**
   * Finds all stars contained in <code>graph</code>.
	 *
	 * @param graph the graph to analyze
	 * @param starSize the star size passed to the star finder; values below 2 are treated as 2.
   */
  public static List findStars(Graph2 graph, int starSize) {
    // Despite its name, findCliquesWithTypes runs the star finder.
    return findCliquesWithTypes(graph, starSize, null, null);
  }

  /**
   * Finds all induced stars contained in <code>graph</code>.
	 *
   * @param graph the graph to analyze
	 * @param starSize the star size passed to the star finder; values below 2 are treated as 2.
   * @param nodeTypes         a mapping that assigns a type value to each node in <code>graph</code>;
   *                          it is registered under {@link #NODE_TYPE_KEY} while the search runs.
   * @param edgeDirectedness  a mapping that tells for each edge whether it is directed;
   *                          it is registered under {@link #EDGE_DIRECTEDNESS_KEY} while the search runs.
   */
  public static List findCliquesWithTypes(Graph2 graph, int starSize, DataMap nodeTypes, DataMap edgeDirectedness) {
    final boolean cancelled = Monitor.cancelled;
    // The node type and directedness maps are swapped in and back out as in findPathsWith.
    final DataMap oldNodeTypes = graph.getDataMap(NODE_TYPE_KEY);

    if (nodeTypes != null) {
      graph.setDataMap(NODE_TYPE_KEY, nodeTypes);
      if (cancelled && oldNodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
    } else if (oldNodeTypes != null) {
      graph.removeDataMap(NODE_TYPE_KEY);
    }

    final DataMap oldEdgeDirectedness = graph.getDataMap(EDGE_DIRECTEDNESS_KEY);

    if (edgeDirectedness != null) {
      graph.setDataMap(EDGE_DIRECTEDNESS_KEY, edgeDirectedness);
      if (cancelled && oldEdgeDirectedness != null) {
        graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
      }
    } else if (oldEdgeDirectedness != null) {
      graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
    }

    final List list;
    try {
			final StarFinder finder = new StarFinder();
			// Stars use a lower bound of 2, not 3. For example, 0 or 1 becomes 2.
			finder.setSize(Math.max(2, starSize));
			// This search is always induced; no caller can switch it off.
			finder.setInduced(true);
      list = finder.find(graph);
    } finally {
      // Restores both registrations after the search, or removes the maps set above when none were
      // registered.
      if (oldNodeTypes != null) {
        graph.setDataMap(NODE_TYPE_KEY, oldNodeTypes);
        if (cancelled && nodeTypes != null) {
          graph.removeDataMap(NODE_TYPE_KEY);
        }
      } else if (nodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
      if (oldEdgeDirectedness != null) {
        graph.setDataMap(EDGE_DIRECTEDNESS_KEY, oldEdgeDirectedness);
        if (cancelled && edgeDirectedness != null) {
          graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
        }
      } else if (edgeDirectedness != null) {
        graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
      }
    }

    return list;
  }

  /**
   * Finds all subtrees within <code>graph</code>.
	 * @param graph the graph to analyze
	 * @param treeSize the tree size passed to the tree finder; values below 3 are treated as 3.
   */
  public static List findTrees(Graph2 graph, int treeSize) {
    // Passes null for both maps, so a tree search always runs with neither map registered.
    return findTreesWith(graph, treeSize, null, null);
  }

  /**
   * Finds all subtrees within <code>graph</code>.
	 * @param graph the graph to analyze
	 * @param treeSize the tree size passed to the tree finder; values below 3 are treated as 3.
   * @param nodeTypes        a mapping that assigns a type value to each node in <code>graph</code>;
   *                         it is registered under {@link #NODE_TYPE_KEY} while the search runs.
   * @param edgeDirectedness a mapping that tells for each edge whether it is directed;
   *                         it is registered under {@link #EDGE_DIRECTEDNESS_KEY} while the search runs.
   */
  public static List findTreesWith(Graph2 graph, int treeSize, DataMap nodeTypes, DataMap edgeDirectedness) {
    final boolean cancelled = Monitor.cancelled;
    // Each map is saved before it is replaced or removed, so the caller's registration survives
    // the search.
    final DataMap oldNodeTypes = graph.getDataMap(NODE_TYPE_KEY);

    if (nodeTypes != null) {
      graph.setDataMap(NODE_TYPE_KEY, nodeTypes);
      if (cancelled && oldNodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
    } else if (oldNodeTypes != null) {
      graph.removeDataMap(NODE_TYPE_KEY);
    }

    final DataMap oldEdgeDirectedness = graph.getDataMap(EDGE_DIRECTEDNESS_KEY);

    if (edgeDirectedness != null) {
      graph.setDataMap(EDGE_DIRECTEDNESS_KEY, edgeDirectedness);
      if (cancelled && oldEdgeDirectedness != null) {
        graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
      }
    } else if (oldEdgeDirectedness != null) {
      graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
    }

    final List list;
    try {
			final TreeFinder finder = new TreeFinder();
			// Tree sizes below 3 are raised to 3.
			finder.setSize(Math.max(3, treeSize));
      list = finder.find(graph);
    } finally {
      // Restores in the same order as the other searches: node types, then edge directedness.
      if (oldNodeTypes != null) {
        graph.setDataMap(NODE_TYPE_KEY, oldNodeTypes);
        if (cancelled && nodeTypes != null) {
          graph.removeDataMap(NODE_TYPE_KEY);
        }
      } else if (nodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
      if (oldEdgeDirectedness != null) {
        graph.setDataMap(EDGE_DIRECTEDNESS_KEY, oldEdgeDirectedness);
        if (cancelled && edgeDirectedness != null) {
          graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
        }
      } else if (edgeDirectedness != null) {
        graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
      }
    }

    return list;
  }

  /**
   * Finds all triangles contained in <code>graph</code> taking the node types or edge directedness values into account.
   *
   * @param graph            the graph to analyze
	 * @param cliquePathSize the size passed to the triangle finder; values below 3 are treated as 3.
   * @param nodeTypes         a mapping that assigns a type value to each node in <code>graph</code>;
   *                          it is registered under {@link #NODE_TYPE_KEY} while the search runs.
   * @param edgeDirectedness  a mapping that tells for each edge whether it is directed;
   *                          it is registered under {@link #EDGE_DIRECTEDNESS_KEY} while the search runs.
   */
  public static List findTrianglesWith(Graph2 graph, int cliquePathSize, DataMap nodeTypes, DataMap edgeDirectedness) {
    final boolean cancelled = Monitor.cancelled;
    //temporarily set node type data provider
    final DataMap oldNodeTypes = graph.getDataMap(NODE_TYPE_KEY);

    if (nodeTypes != null) {
      graph.setDataMap(NODE_TYPE_KEY, nodeTypes);
      if (cancelled && oldNodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
    } else if (oldNodeTypes != null) {
      graph.removeDataMap(NODE_TYPE_KEY);
    }

    //temporarily set edge directedness data provider
    final DataMap oldEdgeDirectedness = graph.getDataMap(EDGE_DIRECTEDNESS_KEY);

    if (edgeDirectedness != null) {
      graph.setDataMap(EDGE_DIRECTEDNESS_KEY, edgeDirectedness);
      if (cancelled && oldEdgeDirectedness != null) {
        graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
      }
    } else if (oldEdgeDirectedness != null) {
      graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
    }

    final List list;
    try {
			final TriangleFinder triangleFinder = new TriangleFinder();
			// A cliquePathSize below 3 is raised to 3.
			triangleFinder.setSize(Math.max(3, cliquePathSize));
      list = triangleFinder.find(graph);
    } finally {
      //reset node types data provider
      if (oldNodeTypes != null) {
        graph.setDataMap(NODE_TYPE_KEY, oldNodeTypes);
        if (cancelled && nodeTypes != null) {
          graph.removeDataMap(NODE_TYPE_KEY);
        }
      } else if (nodeTypes != null) {
        graph.removeDataMap(NODE_TYPE_KEY);
      }
      //reset edge directedness data provider
      if (oldEdgeDirectedness != null) {
        graph.setDataMap(EDGE_DIRECTEDNESS_KEY, oldEdgeDirectedness);
        if (cancelled && edgeDirectedness != null) {
          graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
        }
      } else if (edgeDirectedness != null) {
        graph.removeDataMap(EDGE_DIRECTEDNESS_KEY);
      }
    }

    return list;
  }

	
  /**
   * Only static methods are offered, so no instances are made.
   */
  private Substructures() {
  }
}
