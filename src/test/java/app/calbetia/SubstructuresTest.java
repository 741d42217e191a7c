/*
 * The Substructures finders are run on a four-clique with a small tree hung off one corner, and on
 * a five-node chain. A per-type clique search is also checked, including that it restores the
 * graph's node-type map.
 */
package app.calbetia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.Graph2;
import app.graph.Node2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class SubstructuresTest {
  private static Node2[] nodes(Graph2 g, int n) {
    Node2[] r = new Node2[n];
    for (int i = 0; i < n; i++) {
      r[i] = g.createNode();
    }
    return r;
  }

  /**
   * Every finder result is read as a Clique, whose nodes list gives the members in order.
   */
  private static List members(Object found) {
    return new ArrayList(((Clique) found).nodes);
  }

  @Test
  void findsTrianglesCliquesPathsStarsAndTrees() {
    Graph2 g = new Graph2();
    Node2[] k = nodes(g, 4);
    for (int i = 0; i < 4; i++) {
      for (int j = i + 1; j < 4; j++) {
        g.createEdge(k[i], k[j]);
      }
    }
    Node2[] t = nodes(g, 3);
    // t0 is joined to k0 and to the leaves t1 and t2, so the tree part is k0, t0, t1, t2.
    g.createEdge(t[0], k[0]);
    g.createEdge(t[1], t[0]);
    g.createEdge(t[0], t[2]);

    List cliques = Substructures.findCliques(g, 4);
    assertEquals(1, cliques.size());
    assertEquals(new HashSet(Arrays.asList(k)), new HashSet(members(cliques.get(0))));
    // A four-clique holds C(4,3) = 4 triangles, and the searches leave all seven nodes in place.
    assertEquals(4, Substructures.findTriangles(g, 3).size());
    assertEquals(7, g.nodeCount());

    List trees = Substructures.findTrees(g, 3);
    assertEquals(1, trees.size());
    assertEquals(Arrays.asList(k[0], t[0], t[1], t[2]), members(trees.get(0)));

    List stars = Substructures.findStars(g, 2);
    assertEquals(1, stars.size());
    // The first member of the star is its centre, t0.
    assertEquals(t[0], members(stars.get(0)).get(0));
    assertEquals(new HashSet(Arrays.asList(t)), new HashSet(members(stars.get(0))));

    Graph2 chain = new Graph2();
    Node2[] c = nodes(chain, 5);
    for (int i = 0; i < 4; i++) {
      chain.createEdge(c[i], c[i + 1]);
    }
    // Only one path comes back: the whole chain, in order.
    List paths = Substructures.findPaths(chain, 3);
    assertEquals(1, paths.size());
    assertEquals(Arrays.asList(c), members(paths.get(0)));
  }

  @Test
  void cliquesAreSearchedPerNodeTypeAndTheTypeMapIsRestored() {
    Graph2 g = new Graph2();
    Node2[] k = nodes(g, 4);
    for (int i = 0; i < 4; i++) {
      for (int j = i + 1; j < 4; j++) {
        g.createEdge(k[i], k[j]);
      }
    }
    app.graph.DataMap types = app.util.Maps.createNodeMap();
    for (int i = 0; i < 4; i++) {
      // k0 to k2 are type a and k3 is type b, so there is no same-type four-clique but there is
      // one same-type triangle.
      types.set(k[i], i < 3 ? "a" : "b");
    }
    app.graph.DataMap registered = app.util.Maps.createNodeMap();
    g.setDataMap(Substructures.NODE_TYPE_KEY, registered);

    assertEquals(0, Substructures.findCliquesWith(g, 4, types).size());
    assertEquals(1, Substructures.findCliquesWith(g, 3, types).size());
    // The map under NODE_TYPE_KEY is again the one registered before the search, and the node and
    // edge counts are unchanged.
    assertEquals(registered, g.getDataMap(Substructures.NODE_TYPE_KEY));
    assertEquals(4, g.nodeCount());
    assertEquals(6, g.edgeCount());
  }
}
