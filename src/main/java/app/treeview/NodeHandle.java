package app.treeview;

import app.nodes.GraphObject;
import app.nodes.HandleContext;
import app.nodes.NodeHandleBase;

/**
 * The handle on a group state icon: activating it turns the group between expanded and
 * collapsed.
 */
class NodeHandle extends NodeHandleBase {
  private final GroupNodePainter painter;

  NodeHandle(GroupNodePainter painter, GraphObject node, HandleContext context) {
    super(node, context);
    this.painter = painter;
  }

  public void activate() {
    GraphObject node = getNode();
    if (node instanceof GroupNodeHost) {
      GroupNodeHost host = (GroupNodeHost) node;
      host.setGroupNode(!host.isGroupNode());
    }
  }
}
