package app.layout;

import app.geom.Placement;
import app.geom.Point;
import app.graph.CoreYList;
import core.geom.CoreYDimension;

/**
 * The free model: the parameter is the offset of the label's centre from the node's centre, and
 * the label stands upright.
 */
public class SimpleLayouter implements CandidateStrategy {
  public Object getDefault() {
    return Point.ORIGIN;
  }

  public Placement place(CoreYDimension size, NodeLayout node, Object parameter) {
    Point offset = (Point) parameter;
    Placement p = new Placement(0, 0, size.width, size.height, 0, -1);
    p.setPosition(node.x() + node.width() / 2 + offset.getX(), node.y() + node.height() / 2 + offset.getY());
    return p;
  }

  public Object createParameter(Placement placement, NodeLayout node) {
    core.geom.Bounds b = placement.getBounds();
    return new Point(b.x + b.width / 2 - node.x() - node.width() / 2, b.y + b.height / 2 - node.y() - node.height() / 2);
  }

  /**
   * The one candidate where the label stands.
   */
  public CoreYList getCandidates(CoreNodeLabelLayout label, NodeLayout node) {
    CoreYList list = new CoreYList();
    list.add(new CoreNodeLabelCandidate(label.getPlacement(), createParameter(label.getPlacement(), node), label, false));
    return list;
  }
}
