/*
 * Extends Graph with geometry: per node a box read as centre, location, size or rectangle; per
 * edge a route of points with ends given in relative or absolute form; and label layouts for both.
 * Several queries come in two forms, one taking a typed Node or Edge and one taking a plain
 * Object.
 */
package com.intellij.openapi.graph.layout;

import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.EdgeList;
import com.intellij.openapi.graph.base.Graph;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.base.YList;
import com.intellij.openapi.graph.geom.YDimension;
import com.intellij.openapi.graph.geom.YPoint;
import com.intellij.openapi.graph.geom.YPointPath;
import com.intellij.openapi.graph.geom.YRectangle;
import java.awt.Rectangle;

/**
 * A graph with a layout: a box per node, a route per edge, and label layouts.
 */
public interface LayoutGraph extends Graph {
  NodeLayout getLayout(Node _node);

  EdgeLayout getLayout(Edge _edge);

  NodeLabelLayout[] getLabelLayout(Node _node);

  EdgeLabelLayout[] getLabelLayout(Edge _edge);

  /**
   * Goes the other way from getLabelLayout: from a label layout to the node or edge it belongs to.
   */
  Node getFeature(NodeLabelLayout _nodeLabelLayout);

  Edge getFeature(EdgeLabelLayout _edgeLabelLayout);

  /**
   * Variants that take the element as a plain Object rather than a typed Node or Edge.
   */
  NodeLayout getNodeLayout(Object _o);

  EdgeLayout getEdgeLayout(Object _o);

  NodeLabelLayout[] getNodeLabelLayout(Object _o);

  EdgeLabelLayout[] getEdgeLabelLayout(Object _o);

  double getCenterX(Node _node);

  double getCenterY(Node _node);

  YPoint getCenter(Node _node);

  double getX(Node _node);

  double getY(Node _node);

  YPoint getLocation(Node _node);

  double getWidth(Node _node);

  double getHeight(Node _node);

  YDimension getSize(Node _node);

  YRectangle getRectangle(Node _node);

  void setCenter(Node _node, YPoint _yPoint);

  void setCenter(Node _node, double _x, double _y);

  void setSize(Node _node, double _width, double _height);

  void setSize(Node _node, YDimension _yDimension);

  void setLocation(Node _node, double _x, double _y);

  void setLocation(Node _node, YPoint _yPoint);

  void moveBy(Node _node, double _dx, double _dy);

  /**
   * Each edge route is offered both as a YPointPath and as a YList, for reading and for writing.
   */
  YPointPath getPoints(Edge _edge);

  YList getPointList(Edge _edge);

  YPointPath getPath(Edge _edge);

  YList getPathList(Edge _edge);

  void setPath(Edge _edge, YPointPath _yPointPath);

  void setPath(Edge _edge, YList _yList);

  void setPoints(Edge _edge, YPointPath _yPointPath);

  void setPoints(Edge _edge, YList _yList);

  /**
   * Sets both end points of the edge in one call, in absolute coordinates.
   */
  void setEndPointsAbs(Edge _edge, YPoint _yPoint, YPoint _yPoint1);

  /**
   * End points come in Rel and Abs forms, each readable and writable per end.
   */
  YPoint getSourcePointRel(Edge _edge);

  YPoint getTargetPointRel(Edge _edge);

  void setSourcePointRel(Edge _edge, YPoint _yPoint);

  void setTargetPointRel(Edge _edge, YPoint _yPoint);

  YPoint getSourcePointAbs(Edge _edge);

  YPoint getTargetPointAbs(Edge _edge);

  void setSourcePointAbs(Edge _edge, YPoint _yPoint);

  void setTargetPointAbs(Edge _edge, YPoint _yPoint);

  EdgeList getEdgeList();

  Rectangle getBoundingBox();
}
