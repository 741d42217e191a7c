package app.treeview;

import app.nodes.GraphObject;
import app.nodes.NodeContext;

/**
 * A plain node realizer of the hierarchy view.
 */
public class NodeRealizer extends NodeContext {
  public NodeRealizer() {
  }

  public NodeRealizer(GraphObject o) {
    super(o);
  }

  public GraphObject createCopy(GraphObject context) {
    return new NodeRealizer(context);
  }
}
