package a.x.a.u;

import a.x.a.GraphMLContext;

/**
 * The state of one write: the graph being written.
 */
public class WriteContext extends GraphMLContext {
  public WriteContext(Object graph) {
    super(graph);
  }
}
