package app.calbetia;

import app.graph.Graph2;

/**
 * Counts the flushes of a pass over a graph.
 */
public final class Allocator {
  private final Graph2 graph;
  private long flushes;

  private Allocator(Graph2 graph) {
    this.graph = graph;
  }

  public static Allocator create(Graph2 graph) {
    return new Allocator(graph);
  }

  public void flush() {
    flushes++;
  }
}
