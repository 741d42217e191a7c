package app.calbetia;

import app.graph.ChainMap;
import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.GraphHider;
import app.util.Maps;
import app.util.NodeTypeFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Provides a method for locating cliques in a graph that satisfy a minimum size.
 */
class CliqueFinder extends Algorithm {
  private int size;

  CliqueFinder() {
    super();

		// The default size is 4 until setSize is called.
		size = 4;
  }

  public int getSize() {
    return size;
  }

  public void setSize(final int size) {
    this.size = size;
  }

  List findCliques(final Graph2 graph) {
    final boolean cancelled = Monitor.cancelled;
    final ArrayList list = new ArrayList();
    // The number of edges a clique of this size needs. A size of 4 gives 4*3/2 = 6.
    final int maxEdgeCount = (size * (size - 1)) / 2;

    // A graph with too few nodes or edges cannot hold such a clique, so it returns an empty list
    // at once.
    if ((graph.nodeCount() < size) || (graph.edgeCount() < maxEdgeCount)) {
      return list;
    }

    final GraphHider session = new GraphHider(graph);
    initialize(graph, session);
    Pruner.prune(graph, session, false);

    // hide all nodes whose degree is too small for a clique
    {
      // A member of a clique of this size links to at least size - 1 others.
      int minDegree = size - 1;

      for (final NodeCursor nodes = graph.nodeCursor(); nodes.hasCurrent();) {
        final Node2 n = nodes.current();

        if (n.degree() < minDegree) {
          session.hide(n);
        }
        nodes.advance();
        if (cancelled) {
          break;
        }
      }
    }

    final List keys = candidates(graph);
    NodeTypeFilter filter = null;

    // A type filter is built only when there is more than one candidate key.
    if (keys.size() > 1) {
      filter = new NodeTypeFilter(graph, graph.getDataMap(Substructures.NODE_TYPE_KEY));
    }

    for (final Iterator it = keys.iterator(); it.hasNext();) {
      final Object key = it.next();

      if (filter != null) {
        // enable subgraph via node type value
        filter.showOnly(key);
      }

      // sort all nodes by their degree
      final NodeList nodes = new NodeList(graph.nodeCursor());
      nodes.sort(new ByDegree(this));

      // reset all visited nodes
      final ChainMap visitedNodes = Maps.createNodeMap();

      for (final NodeCursor nc = nodes.cursor(); nc.hasCurrent();) {
        final Node2 node = nc.current();

        // skip nodes that have already been considered within a clique
        if (!visitedNodes.getBool(node)) {
          // determine the list of all not visited neighbors of <code>node</code>
          final NodeList vicinity = unvisitedNeighbours(node, visitedNodes);
          // node plus its unvisited neighbours must reach size, so at least size - 1 neighbours
          // are needed.
          int vicinityLinkCount = size - 1;
          int n = vicinity.size();

          // only visit nodes whose degrees are (together with the current node)
          // big enough to form a clique of order <code>size</code> at all
          if (n >= vicinityLinkCount) {
            // check whether the current node and its <code>n</code> neighbors form a clique
            final int potentialCliqueEdgeCount = (n * (n - 1)) / 2;
            // Equality with n(n-1)/2 means every pair of neighbours is linked. For n = 4, that is
            // 6 links.
            final int linkCount = countLinks(vicinity, null);

            if (potentialCliqueEdgeCount == linkCount) {
              // prepend current node to the vicinity list
              final NodeList clique = new NodeList(node);
              clique.addAll(vicinity);
              list.add(new Clique((byte) 4, clique));
              // Marks the members so later nodes of this clique are skipped.
              mark(clique, visitedNodes);
            } else if (n >= size) {
              // try to find a clique that lacks a single neighbor
              --n;

              // For 6 neighbours, this gives 5*4/2 = 10.
              final int remainder = (n * (n - 1)) / 2;

              // Removing a neighbour never adds links, so fewer than remainder links rules out
              // every choice.
              if (linkCount >= remainder) {
                for (final NodeCursor tmpNC = vicinity.cursor(); tmpNC.hasCurrent();) {
                  final Node2 tmpNode = tmpNC.current();
                  final int m = countLinks(vicinity, tmpNode);

                  if (m == remainder) {
                    // exclude this node from the vicinity list
                    vicinity.removeAt(tmpNC);

                    // prepend current node to the vicinity list
                    final NodeList clique = new NodeList(node);
                    clique.addAll(vicinity);

                    // add it to the list of found cliques
                    list.add(new Clique((byte) 4, clique));
                    mark(clique, visitedNodes);

                    break;
                  }

                  tmpNC.advance();

                  if (cancelled) {
                    break;
                  }
                }
              }
            }
          }
        }

        nc.advance();

        if (cancelled) {
          break;
        }
      }

      if (cancelled) {
        break;
      }
    }

    if (filter != null) {
      filter.restore();
    }

    // Unhides the low-degree nodes hidden above before returning.
    session.unhideAll();

    return list;
  }

  private static void mark(final NodeList list, final ChainMap visitedNodes) {
    final boolean cancelled = Monitor.cancelled;

    for (final NodeCursor nc = list.cursor(); nc.hasCurrent();) {
      visitedNodes.setBool(nc.current(), true);
      nc.advance();
      if (cancelled) {
        break;
      }
    }
  }

  private static NodeList unvisitedNeighbours(final Node2 n, final DataMap visitedNodes) {
    final boolean cancelled = Monitor.cancelled;
    final NodeList list = new NodeList();

    for (final NodeCursor nc = n.neighbours(); nc.hasCurrent();) {
      final Node2 node = nc.current();

      if (!visitedNodes.getBool(node)) {
        // add only to-be-visited nodes to this bag
        list.add(node);
      }

      nc.advance();

      if (cancelled) {
        break;
      }
    }

    return list;
  }

  /**
   * Counts edges of list nodes whose target is in the list. excludeNode is ignored both as a
   * source and as a target, and null excludes nothing.
   */
  private static int countLinks(final NodeList list, final Node2 excludeNode) {
    final boolean cancelled = Monitor.cancelled;
    int count = 0;
    // model <code>list</code> as lookup table for links count query
    final HashSet lut = new HashSet(list);
    lut.remove(excludeNode);

    for (final NodeCursor nc = list.cursor(); nc.hasCurrent();) {
      final Node2 node = nc.current();

      if (node.equals(excludeNode)) {
      } else {
        for (final EdgeCursor ec = node.outEdges(); ec.hasCurrent();) {
          final Edge2 edge = ec.current();

          if (lut.contains(edge.target())) {
            ++count;
          }
          ec.advance();
          if (cancelled) {
            break;
          }
        }
      }

      nc.advance();
      if (cancelled) {
        break;
      }
    }

    return count;
  }
}
