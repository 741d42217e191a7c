package a.x.a.input;

import a.x.a.GraphMLContext;

/**
 * The state of one read: the graph being read into.
 */
public class ParseContext extends GraphMLContext {
  public ParseContext(Object graph) {
    super(graph);
  }
}
