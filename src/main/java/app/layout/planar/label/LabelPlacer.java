package app.layout.planar.label;

import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.EdgeMap;
import app.graph.Node2;
import app.layout.CoreEdgeLabelLayout;
import app.layout.CoreLayoutGraph;
import app.layout.LabelData;
import core.geom.Bounds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The label stage: puts edge labels on the route of their edge, a label at the source end next to
 * the first point, one at the target end next to the last, any other at the middle of the route.
 * In mode 0 a label is centred on its point; in mode 1 it sits beside the route, above it. The
 * node map registered under dataKey counts for each node the labels placed at its end.
 */
public class LabelPlacer {
  public static final int ON_ROUTE = 0;
  public static final int BESIDE_ROUTE = 1;

  protected EdgeMap labelMap;
  protected int mode;
  protected CoreLayoutGraph graph;
  protected ChainMap nodeMap;
  protected Object labelModel;
  protected final Object dataKey = new Object();
  protected final List labelList = new ArrayList();
  protected Map placement;
  protected app.layout.core.LayoutState layoutState;

  /**
   * The key the node map of label counts is registered under in the graph.
   */
  public Object getDataKey() {
    return dataKey;
  }

  /**
   * The box computed for each label of the label list, by its LabelData.
   */
  public Map getPlacement() {
    return placement;
  }

  public Object getLabelModel() {
    return labelModel;
  }

  /**
   * Computes a box for every label of the label list, gives it to the label layout, and counts
   * the end labels in the node map.
   */
  protected Map computePlacement() {
    Map boxes = new HashMap();
    for (int i = 0; i < labelList.size(); i++) {
      LabelData data = (LabelData) labelList.get(i);
      CoreEdgeLabelLayout label = data.getLabel();
      Edge2 e = label.getEdge();
      List route = new ArrayList(graph.getPathList(e));
      int position = data.getPlacement().getEdgePosition();
      core.geom.ArrowStyle at;
      Node2 end = null;
      if (position == LabelData.Placement.AT_SOURCE) {
        at = (core.geom.ArrowStyle) route.get(0);
        end = e.source();
      } else if (position == LabelData.Placement.AT_TARGET) {
        at = (core.geom.ArrowStyle) route.get(route.size() - 1);
        end = e.target();
      } else {
        at = middleOf(route);
      }
      Bounds old = label.getBox();
      double w = old == null ? 0 : old.width;
      double h = old == null ? 0 : old.height;
      double y = mode == BESIDE_ROUTE ? at.y - h : at.y - h / 2;
      Bounds box = new Bounds(at.x - w / 2, y, w, h);
      label.setBox(box);
      boxes.put(data, box);
      if (end != null) {
        nodeMap.setInt(end, nodeMap.getInt(end) + 1);
      }
    }
    return boxes;
  }

  /**
   * The point halfway along the route, measured along its segments.
   */
  private static core.geom.ArrowStyle middleOf(List route) {
    double length = 0;
    for (int i = 1; i < route.size(); i++) {
      length += ((core.geom.ArrowStyle) route.get(i - 1)).distanceTo((core.geom.ArrowStyle) route.get(i));
    }
    double left = length / 2;
    for (int i = 1; i < route.size(); i++) {
      core.geom.ArrowStyle a = (core.geom.ArrowStyle) route.get(i - 1);
      core.geom.ArrowStyle b = (core.geom.ArrowStyle) route.get(i);
      double d = a.distanceTo(b);
      if (d >= left && d > 0) {
        double f = left / d;
        return new core.geom.ArrowStyle(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f);
      }
      left -= d;
    }
    return (core.geom.ArrowStyle) route.get(0);
  }
}
