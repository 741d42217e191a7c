package app.nodes;

import a.base.GraphFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Moves a set of collected nodes of a canvas towards a target canvas; subclasses decide what
 * else the collected nodes bring along.
 */
public abstract class GraphTransfer {
  private final Canvas graph;
  private final GraphFactory factory;
  private final Canvas target;
  protected final List nodes = new ArrayList();

  protected GraphTransfer(Canvas graph, GraphFactory factory, Canvas target) {
    this.graph = graph;
    this.factory = factory;
    this.target = target;
  }

  public Canvas getGraph() {
    return graph;
  }

  public Canvas getTarget() {
    return target;
  }

  public GraphFactory getFactory() {
    return factory;
  }

  /**
   * Takes the given nodes as the collected ones and works out the targets.
   */
  public void collect(Collection collected) {
    nodes.clear();
    nodes.addAll(collected);
    collectTargets();
  }

  protected abstract void collectTargets();
}
