/*
 * Presents a core layout graph as the public LayoutGraph API, forwarding every query and update of
 * node geometry, edge paths, edge end points and label layouts to the core graph given at
 * construction. Each Node, Edge, point, dimension, path or list argument is converted with
 * GraphBase.unwrap to the core type named in the call, and each object result is converted back
 * with GraphBase.wrap; doubles pass unchanged. Apart from the delegate reference the class adds no
 * state, and its GraphImpl base receives the same core object. Being abstract, it is used through
 * a concrete subclass.
 */
package com.intellij.openapi.graph.impl.layout;

import app.geom.CoreYPoint;
import core.geom.CoreYDimension;
import core.geom.CoreYPointPath;
import app.graph.Edge2;
import app.graph.Node2;
import app.graph.CoreYList;
import app.layout.CoreLayoutGraph;
import app.layout.CoreNodeLabelLayout;
import app.layout.CoreEdgeLabelLayout;

import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.EdgeList;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.base.YList;
import com.intellij.openapi.graph.geom.YDimension;
import com.intellij.openapi.graph.geom.YPoint;
import com.intellij.openapi.graph.geom.YPointPath;
import com.intellij.openapi.graph.geom.YRectangle;
import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.impl.base.GraphImpl;
import com.intellij.openapi.graph.layout.EdgeLabelLayout;
import com.intellij.openapi.graph.layout.EdgeLayout;
import com.intellij.openapi.graph.layout.LayoutGraph;
import com.intellij.openapi.graph.layout.NodeLabelLayout;
import com.intellij.openapi.graph.layout.NodeLayout;

import java.awt.Rectangle;

public abstract class LayoutGraphImpl extends GraphImpl implements LayoutGraph
{
  /**
   * Typed reference to the core graph also passed to GraphImpl, letting layout calls such as
   * getLayout and setPath reach core members without casting.
   */
  private final CoreLayoutGraph _delegee;

  public LayoutGraphImpl(final CoreLayoutGraph delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }


  /**
   * Overloaded on Node and Edge: the static argument type picks the core getLayout, and the wrap
   * target (NodeLayout or EdgeLayout) matches that choice.
   */
  public NodeLayout getLayout(final Node _node)
  {
    return (NodeLayout) GraphBase.wrap(_delegee.getLayout((Node2) GraphBase.unwrap(_node, Node2.class)), NodeLayout.class);
  }

  public EdgeLayout getLayout(final Edge _edge)
  {
    return (EdgeLayout) GraphBase.wrap(_delegee.getLayout((Edge2) GraphBase.unwrap(_edge, Edge2.class)), EdgeLayout.class);
  }

  /**
   * The core array is wrapped as a whole with the array class as target, so converting its
   * elements is left to GraphBase.wrap.
   */
  public NodeLabelLayout[] getLabelLayout(final Node _node)
  {
    return (NodeLabelLayout[]) GraphBase.wrap(_delegee.getLabelLayout((Node2) GraphBase.unwrap(_node, Node2.class)), NodeLabelLayout[].class);
  }

  public EdgeLabelLayout[] getLabelLayout(final Edge _edge)
  {
    return (EdgeLabelLayout[]) GraphBase.wrap(_delegee.getLabelLayout((Edge2) GraphBase.unwrap(_edge, Edge2.class)), EdgeLabelLayout[].class);
  }

  /**
   * Goes from a node label layout through the core graph to a node, unwrapping the label and
   * wrapping the result; the Edge overload does the same for edge labels.
   */
  public Node getFeature(final NodeLabelLayout _nodeLabelLayout)
  {
    return (Node) GraphBase.wrap(_delegee.getFeature((CoreNodeLabelLayout) GraphBase.unwrap(_nodeLabelLayout, CoreNodeLabelLayout.class)), Node.class);
  }

  public Edge getFeature(final EdgeLabelLayout _edgeLabelLayout)
  {
    return (Edge) GraphBase.wrap(_delegee.getFeature((CoreEdgeLabelLayout) GraphBase.unwrap(_edgeLabelLayout, CoreEdgeLabelLayout.class)), Edge.class);
  }

  /**
   * Unlike getLayout(Node), the key is typed Object and unwrapped with Object.class as target, so
   * any object reaches the core getNodeLayout; the edge and label variants below follow the same
   * rule.
   */
  @Override
  public NodeLayout getNodeLayout(final Object _o)
  {
    return (NodeLayout) GraphBase.wrap(_delegee.getNodeLayout(GraphBase.unwrap(_o, Object.class)), NodeLayout.class);
  }

  @Override
  public EdgeLayout getEdgeLayout(final Object _o)
  {
    return (EdgeLayout) GraphBase.wrap(_delegee.getEdgeLayout(GraphBase.unwrap(_o, Object.class)), EdgeLayout.class);
  }

  public NodeLabelLayout[] getNodeLabelLayout(final Object _o)
  {
    return (NodeLabelLayout[]) GraphBase.wrap(_delegee.getNodeLabelLayout(GraphBase.unwrap(_o, Object.class)), NodeLabelLayout[].class);
  }

  public EdgeLabelLayout[] getEdgeLabelLayout(final Object _o)
  {
    return (EdgeLabelLayout[]) GraphBase.wrap(_delegee.getEdgeLabelLayout(GraphBase.unwrap(_o, Object.class)), EdgeLabelLayout[].class);
  }

  /**
   * Coordinate getters return the core's double directly and only the node is converted;
   * getCenter, getLocation, getSize and getRectangle return objects and so go through wrap.
   */
  public double getCenterX(final Node _node)
  {
    return _delegee.getCenterX((Node2) GraphBase.unwrap(_node, Node2.class));
  }

  public double getCenterY(final Node _node)
  {
    return _delegee.getCenterY((Node2) GraphBase.unwrap(_node, Node2.class));
  }

  public YPoint getCenter(final Node _node)
  {
    return (YPoint) GraphBase.wrap(_delegee.getCenter((Node2) GraphBase.unwrap(_node, Node2.class)), YPoint.class);
  }

  public double getX(final Node _node)
  {
    return _delegee.getX((Node2) GraphBase.unwrap(_node, Node2.class));
  }

  public double getY(final Node _node)
  {
    return _delegee.getY((Node2) GraphBase.unwrap(_node, Node2.class));
  }

  public YPoint getLocation(final Node _node)
  {
    return (YPoint) GraphBase.wrap(_delegee.getLocation((Node2) GraphBase.unwrap(_node, Node2.class)), YPoint.class);
  }

  public double getWidth(final Node _node)
  {
    return _delegee.getWidth((Node2) GraphBase.unwrap(_node, Node2.class));
  }

  public double getHeight(final Node _node)
  {
    return _delegee.getHeight((Node2) GraphBase.unwrap(_node, Node2.class));
  }

  public YDimension getSize(final Node _node)
  {
    return (YDimension) GraphBase.wrap(_delegee.getSize((Node2) GraphBase.unwrap(_node, Node2.class)), YDimension.class);
  }

  public YRectangle getRectangle(final Node _node)
  {
    return (YRectangle) GraphBase.wrap(_delegee.getRectangle((Node2) GraphBase.unwrap(_node, Node2.class)), YRectangle.class);
  }

  /**
   * Point form: the YPoint is unwrapped to CoreYPoint along with the node, whereas the next
   * overload passes raw x and y straight through.
   */
  public void setCenter(final Node _node, final YPoint _yPoint)
  {
    _delegee.setCenter((Node2) GraphBase.unwrap(_node, Node2.class), (CoreYPoint) GraphBase.unwrap(_yPoint, CoreYPoint.class));
  }

  public void setCenter(final Node _node, final double _x, final double _y)
  {
    _delegee.setCenter((Node2) GraphBase.unwrap(_node, Node2.class), _x, _y);
  }

  /**
   * Width and height are forwarded as given with no check here on zero or negative values.
   */
  public void setSize(final Node _node, final double _width, final double _height)
  {
    _delegee.setSize((Node2) GraphBase.unwrap(_node, Node2.class), _width, _height);
  }

  @Override
  public void setSize(final Node _node, final YDimension _yDimension)
  {
    _delegee.setSize((Node2) GraphBase.unwrap(_node, Node2.class), (CoreYDimension) GraphBase.unwrap(_yDimension, CoreYDimension.class));
  }

  public void setLocation(final Node _node, final double _x, final double _y)
  {
    _delegee.setLocation((Node2) GraphBase.unwrap(_node, Node2.class), _x, _y);
  }

  public void setLocation(final Node _node, final YPoint _yPoint)
  {
    _delegee.setLocation((Node2) GraphBase.unwrap(_node, Node2.class), (CoreYPoint) GraphBase.unwrap(_yPoint, CoreYPoint.class));
  }

  public void moveBy(final Node _node, final double _dx, final double _dy)
  {
    _delegee.moveBy((Node2) GraphBase.unwrap(_node, Node2.class), _dx, _dy);
  }

  /**
   * Edge geometry comes in two shapes, YPointPath via getPoints and getPath and YList via
   * getPointList and getPathList; each forwards to the like-named core method and wraps with the
   * matching API class.
   */
  public YPointPath getPoints(final Edge _edge)
  {
    return (YPointPath) GraphBase.wrap(_delegee.getPoints((Edge2) GraphBase.unwrap(_edge, Edge2.class)), YPointPath.class);
  }

  public YList getPointList(final Edge _edge)
  {
    return (YList) GraphBase.wrap(_delegee.getPointList((Edge2) GraphBase.unwrap(_edge, Edge2.class)), YList.class);
  }

  public YPointPath getPath(final Edge _edge)
  {
    return (YPointPath) GraphBase.wrap(_delegee.getPath((Edge2) GraphBase.unwrap(_edge, Edge2.class)), YPointPath.class);
  }

  public YList getPathList(final Edge _edge)
  {
    return (YList) GraphBase.wrap(_delegee.getPathList((Edge2) GraphBase.unwrap(_edge, Edge2.class)), YList.class);
  }

  /**
   * setPath and setPoints each accept a YPointPath or a YList; the static type picks the core
   * overload, and the argument is unwrapped to CoreYPointPath or CoreYList to match.
   */
  public void setPath(final Edge _edge, final YPointPath _yPointPath)
  {
    _delegee.setPath((Edge2) GraphBase.unwrap(_edge, Edge2.class), (CoreYPointPath) GraphBase.unwrap(_yPointPath, CoreYPointPath.class));
  }

  public void setPath(final Edge _edge, final YList _yList)
  {
    _delegee.setPath((Edge2) GraphBase.unwrap(_edge, Edge2.class), (CoreYList) GraphBase.unwrap(_yList, CoreYList.class));
  }

  public void setPoints(final Edge _edge, final YPointPath _yPointPath)
  {
    _delegee.setPoints((Edge2) GraphBase.unwrap(_edge, Edge2.class), (CoreYPointPath) GraphBase.unwrap(_yPointPath, CoreYPointPath.class));
  }

  public void setPoints(final Edge _edge, final YList _yList)
  {
    _delegee.setPoints((Edge2) GraphBase.unwrap(_edge, Edge2.class), (CoreYList) GraphBase.unwrap(_yList, CoreYList.class));
  }

  /**
   * Both points are unwrapped and passed in argument order after the edge.
   */
  public void setEndPointsAbs(final Edge _edge, final YPoint _yPoint, final YPoint _yPoint1)
  {
    _delegee.setEndPointsAbs((Edge2) GraphBase.unwrap(_edge, Edge2.class), (CoreYPoint) GraphBase.unwrap(_yPoint, CoreYPoint.class), (CoreYPoint) GraphBase.unwrap(_yPoint1, CoreYPoint.class));
  }

  /**
   * Relative and absolute end-point accessors mirror each other: getters wrap the core point as
   * YPoint, setters unwrap the YPoint first; no conversion between the relative and absolute forms
   * happens in this class.
   */
  public YPoint getSourcePointRel(final Edge _edge)
  {
    return (YPoint) GraphBase.wrap(_delegee.getSourcePointRel((Edge2) GraphBase.unwrap(_edge, Edge2.class)), YPoint.class);
  }

  public YPoint getTargetPointRel(final Edge _edge)
  {
    return (YPoint) GraphBase.wrap(_delegee.getTargetPointRel((Edge2) GraphBase.unwrap(_edge, Edge2.class)), YPoint.class);
  }

  public void setSourcePointRel(final Edge _edge, final YPoint _yPoint)
  {
    _delegee.setSourcePointRel((Edge2) GraphBase.unwrap(_edge, Edge2.class), (CoreYPoint) GraphBase.unwrap(_yPoint, CoreYPoint.class));
  }

  public void setTargetPointRel(final Edge _edge, final YPoint _yPoint)
  {
    _delegee.setTargetPointRel((Edge2) GraphBase.unwrap(_edge, Edge2.class), (CoreYPoint) GraphBase.unwrap(_yPoint, CoreYPoint.class));
  }

  public YPoint getSourcePointAbs(final Edge _edge)
  {
    return (YPoint) GraphBase.wrap(_delegee.getSourcePointAbs((Edge2) GraphBase.unwrap(_edge, Edge2.class)), YPoint.class);
  }

  public YPoint getTargetPointAbs(final Edge _edge)
  {
    return (YPoint) GraphBase.wrap(_delegee.getTargetPointAbs((Edge2) GraphBase.unwrap(_edge, Edge2.class)), YPoint.class);
  }

  public void setSourcePointAbs(final Edge _edge, final YPoint _yPoint)
  {
    _delegee.setSourcePointAbs((Edge2) GraphBase.unwrap(_edge, Edge2.class), (CoreYPoint) GraphBase.unwrap(_yPoint, CoreYPoint.class));
  }

  public void setTargetPointAbs(final Edge _edge, final YPoint _yPoint)
  {
    _delegee.setTargetPointAbs((Edge2) GraphBase.unwrap(_edge, Edge2.class), (CoreYPoint) GraphBase.unwrap(_yPoint, CoreYPoint.class));
  }

  /**
   * The core edge list is converted to the API EdgeList type by wrap.
   */
  public EdgeList getEdgeList()
  {
    return (EdgeList) GraphBase.wrap(_delegee.getEdgeList(), EdgeList.class);
  }


  /**
   * The core already returns a java.awt.Rectangle, the type this API also uses, so the result is
   * returned without a wrap call.
   */
  @Override
  public Rectangle getBoundingBox()
  {
    return _delegee.getBoundingBox();
  }
}
