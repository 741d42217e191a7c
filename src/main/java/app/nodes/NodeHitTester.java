package app.nodes;

/**
 * Realizer-configuration role: tells whether a point hits a node.
 */
public interface NodeHitTester {
  boolean hits(GraphObject node, double x, double y);
}
