package app.layout;

import app.geom.RouteEdge;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A store for the layout results returned
 * by the layout algorithms.
 */
public class LayoutStore implements LayoutView{


  /**
   * The set of layout results for each node in the
   * layouted graph.
   * @see NodeLayout2
   */
  Map boxes;

  /**
   * The set of routing results for each edge in the
   * layouted graph.
   * @see EdgeLayout2
   */
  Map routes;

  /**
   * The set of positions for labels and ports
   * for each node and edge in the layouted graph.
   * @see CoreNodeLabelLayout
   * @see CoreEdgeLabelLayout
   */
  Map ports;

  /**
   * All three maps are keyed by the same layouted objects. A missing key yields null from every
   * getter.
   */
  public LayoutStore(){
    boxes = new HashMap();
    routes = new HashMap();
    ports = new HashMap();
  }

  /**
   * Methods for storing the layout results.
   */
  public void setBox(Object obj, NodeLayout2 box){
    boxes.put(obj, box);
  }

  public void setRoutes(Object obj, EdgeLayout2 info){
    routes.put(obj, info);
  }

  /**
   * Methods for accessing the layout results.
   */
  public EdgeLayout2 getRoutes(Object obj){
    return (EdgeLayout2)routes.get(obj);
  }
  public NodeLayout2 getBox(Object obj){
    return (NodeLayout2)boxes.get(obj);
  }

  /**
   * Methods for storing the position for labels.
   */
  public void setEdgePorts(Object obj, CoreNodeLabelLayout[] info){
    ports.put(obj, info);
  }
  public void setNodePorts(Object obj, CoreEdgeLabelLayout[] info){
    ports.put(obj, info);
  }

  /**
   * Methods for accessing labels and ports.
   */
  public CoreNodeLabelLayout[] getEdgePorts(Object obj){
    return (CoreNodeLabelLayout[])ports.get(obj);
  }
  public CoreEdgeLabelLayout[] getNodePorts(Object obj){
    return (CoreEdgeLabelLayout[])ports.get(obj);
  }

  /**
   * Methods for determining the size of the complete
   * layout. This includes the bounds of all nodes
   * and the points of all edge routes.
   */
  public Rectangle getBounds(){
    // The start values lie beyond any real coordinate, so the first node or point sets each bound.
    // The negative MAX_VALUE is used because Double.MIN_VALUE is positive.
    double top = Double.MAX_VALUE;
    double left = Double.MAX_VALUE;

    double bottom = - Double.MAX_VALUE;
    double right = - Double.MAX_VALUE;

    for(Iterator it = boxes.values().iterator(); it.hasNext();){
      NodeLayout2 box = (NodeLayout2)it.next();
      double lx = box.getX();
      double ly = box.getY();
      double w = box.getWidth();
      double h = box.getHeight();

      left = Math.min(lx, left);
      top = Math.min(ly, top);
      right = Math.max(lx + w, right);
      bottom = Math.max(ly + h, bottom);
    }

    // Route points widen the bounds as bare points without any size.
    for(Iterator it = routes.values().iterator(); it.hasNext();){
      EdgeLayout2 route = (EdgeLayout2)it.next();
        for(int i = 0; i < route.pointCount(); i++){
          RouteEdge seg = route.getPoint(i);
          left = Math.min(seg.getX(), left);
          top = Math.min(seg.getY(), top);
          right = Math.max(seg.getX(), right);
          bottom = Math.max(seg.getY(), bottom);
        }
    }

    // Left and top stay at MAX_VALUE only when no node and no route point was seen. An empty store
    // yields a rectangle of size -1 x -1.
    if(left == Double.MAX_VALUE
        && top == Double.MAX_VALUE){
      return new Rectangle(0, 0, -1, -1);
    } else {
      // Bounds snap outward to whole numbers. For example, left 1.5 and right 4.2 give x 1 and
      // width 5 - 1 = 4.
      double width = Math.ceil(right) - Math.floor(left);
      double height = Math.ceil(bottom) - Math.floor(top);
      return new Rectangle(
          (int)Math.floor(left), (int)Math.floor(top),
          (int)width, (int)height);
    }

  }
}
