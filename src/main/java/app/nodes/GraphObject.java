package app.nodes;

import app.graph.Node2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The drawable side of a node: its box, colours, stroke, labels and ports.
 */
public abstract class GraphObject {
  /**
   * A global switch read by the painting loops; it starts off.
   */
  public static boolean unchecked;

  protected double x;
  protected double y;
  protected double width = 30.0;
  protected double height = 30.0;
  protected Color fillColor = new Color(255, 204, 0);
  protected Color lineColor = Color.black;
  protected PenStroke penStroke = PenStroke.DEFAULT;
  Node2 node;
  final List labels = new ArrayList();
  final List ports = new ArrayList();

  protected GraphObject() {
  }

  /**
   * Copies box, colours and stroke of the given object; labels and ports are not shared.
   */
  protected GraphObject(GraphObject o) {
    if (o != null) {
      x = o.x;
      y = o.y;
      width = o.width;
      height = o.height;
      fillColor = o.fillColor;
      lineColor = o.lineColor;
      penStroke = o.penStroke;
    }
  }

  public abstract GraphObject createCopy(GraphObject context);

  public Node2 getNode() {
    return node;
  }

  public void setNode(Node2 node) {
    this.node = node;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getCenterX() {
    return x + width / 2.0;
  }

  public double getCenterY() {
    return y + height / 2.0;
  }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public void setCenter(double cx, double cy) {
    setLocation(cx - width / 2.0, cy - height / 2.0);
  }

  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color c) {
    fillColor = c;
  }

  public Color getLineColor() {
    return lineColor;
  }

  public void setLineColor(Color c) {
    lineColor = c;
  }

  public PenStroke getPenStroke() {
    return penStroke;
  }

  public void setPenStroke(PenStroke s) {
    penStroke = s;
  }

  public void addLabel(NodeStyle label) {
    labels.add(label);
    label.setOwner(this);
  }

  public int getLabelCount() {
    return labels.size();
  }

  /**
   * The first label; one is made when there is none.
   */
  public NodeStyle getLabelStyle() {
    if (labels.isEmpty()) {
      addLabel(new NodeStyle());
    }
    return (NodeStyle) labels.get(0);
  }

  public String getLabelText() {
    return getLabelStyle().getText();
  }

  public void setLabelText(String text) {
    getLabelStyle().setText(text);
  }

  /**
   * Labels by index, as size() and get(int) walk them.
   */
  public int size() {
    return labels.size();
  }

  public NodeStyle get(int index) {
    return (NodeStyle) labels.get(index);
  }

  public void addPort(FlagHolder port) {
    ports.add(port);
  }

  /**
   * The ports, as count() and iterator() walk them.
   */
  public int count() {
    return ports.size();
  }

  public Iterator iterator() {
    return ports.iterator();
  }

  public boolean contains(double px, double py) {
    return px >= x && px <= x + width && py >= y && py <= y + height;
  }
}
