package app.algo;

import app.graph.Graph2;

/**
 * Counts the steps a pass over a graph takes.
 */
public class RegisterAllocator {
  private final Graph2 graph;
  private int steps;

  private RegisterAllocator(Graph2 graph) {
    this.graph = graph;
  }

  public static RegisterAllocator forGraph(Graph2 graph) {
    return new RegisterAllocator(graph);
  }

  public void step() {
    steps++;
  }
}
