/*
 * Exercises disjoint sets of labelled links, a union-find keyed by graph nodes, and a node queue
 * that keeps its entries in buckets by level.
 */
package app.calbetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Graph2;
import app.graph.Node2;
import org.junit.jupiter.api.Test;

class SetsAndQueuesTest {
  @Test
  void disjointSetsUniteAndCompressPaths() {
    DisjointSets sets = new DisjointSets();
    Link a = sets.makeSet("a");
    Link b = sets.makeSet("b");
    Link c = sets.makeSet("c");
    sets.union(a, b);
    assertTrue(sets.sameSet(a, b));
    assertFalse(sets.sameSet(a, c));
    // Joining c to a merges c into the set already holding b, so all three share one
    // representative, whose count is 3.
    sets.union(c, a);
    assertSame(sets.find(c), sets.find(b));
    assertEquals(3, sets.find(a).count);
  }

  @Test
  void unionFindMapGroupsNodes() {
    Graph2 g = new Graph2();
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    Node2 z = g.createNode();
    UnionFindMap map = new UnionFindMap(g);
    map.union(x, z);
    assertTrue(map.sameSet(z, x));
    assertFalse(map.sameSet(x, y));
    // After joining x and z, both report the same representative, while y stays in a set of its
    // own.
    assertSame(map.representative(x), map.representative(z));
  }

  @Test
  void bucketQueuePopsFromTheHighestLevelReached() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    BucketQueue q = new BucketQueue(2);
    q.push(c, 2);
    assertTrue(q.isEmpty2());
    q.removeAt(a, 0);
    q.removeAt(b, 2);
    // Pops start at level 2, where b, entered after c, comes out before it; a at level 0 comes
    // last, and pop then gives null.
    assertSame(b, q.pop());
    assertSame(c, q.pop());
    assertSame(a, q.pop());
    assertNull(q.pop());
  }
}
