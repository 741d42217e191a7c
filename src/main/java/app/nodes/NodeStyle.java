/*
 * Holds the label state of a node, which measures itself lazily and places its box on the owning
 * GraphObject. Changes to text, icon or font set the dirty flag, and the next size or bounds read
 * runs the shared label layout once and clears it. getGeometry, containsPoint and paint all derive
 * the box from getBounds. setText reports each change to the owner's canvas as a graph event. Most
 * other fields are plain style values read through getters.
 */
package app.nodes;

import app.graph.Node2;
import core.geom.Bounds;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * A label of a node: text and/or icon with font and colours, placed on its owner by a placement
 * code (102 top, 117 top left, 118 top right, 101 bottom, 119 bottom left, 120 bottom right,
 * 115 left, 116 right, anything else centred).
 */
public class NodeStyle implements NodeLabel {
  /**
   * Starts true so the first size read measures the label; setPlacement and setLabelPosition leave
   * it untouched.
   */
  boolean dirty = true;
  double width;
  double height;
  /**
   * How the label fits its owner: 1 width, 2 height, 3 both.
   */
  byte position;
  private GraphObject owner;
  private String text = "";
  private Font font = new Font("Dialog", Font.PLAIN, 12);
  private Color textColor = Color.black;
  private Paint textPaint;
  private Color fillColor;
  private Paint fillPaint;
  private Color outlineColor;
  private Color borderColor;
  private double lineWidth = 1.0;
  private double opacity = 1.0;
  private byte transparency;
  private byte shapeType;
  private byte borderStyle;
  private int roundness;
  private Icon icon;
  private Paint iconPaint;
  private double iconGap = 4.0;
  private Image image;
  private byte alignment;
  private byte placement;
  private byte anchor;
  private Object decoration;
  private Object effect;
  private Color effectColor;
  private Object label;
  private double rotation;
  private boolean flagged;

  public NodeStyle() {
  }

  public NodeStyle(String text) {
    this.text = text;
  }

  public GraphObject getOwner() {
    return owner;
  }

  public void setOwner(GraphObject owner) {
    this.owner = owner;
  }

  /**
   * The object the label fits itself to: its owner.
   */
  public GraphObject getLabelObject() {
    return owner;
  }

  /**
   * Null when the label has no owner, which also keeps setText from firing an event.
   */
  public Node2 getNode() {
    return owner == null ? null : owner.getNode();
  }

  public String getText() {
    return text;
  }

  /**
   * Sets the text and tells the owner's canvas ("text").
   */
  public void setText(String text) {
    String old = this.text;
    this.text = text;
    dirty = true;
    Node2 n = getNode();
    // The event goes out only when the node lives in a Canvas and carries the old and new text
    // under the name "text". The dirty flag is set in every case.
    if (n != null && n.getGraph() instanceof Canvas) {
      ((Canvas) n.getGraph()).fireGraph2Event(new Graph2Event(n.getGraph(), this, "text", old, text));
    }
  }

  public boolean hasLabel() {
    // True for non-empty text or any icon, so an icon-only label counts.
    return (text != null && text.length() > 0) || icon != null;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Measures the label when it changed since the last time.
   */
  private void measure() {
    if (dirty) {
      // Measures with a render context that has no transform and has antialiasing and fractional
      // metrics turned on.
      LabelBase.defaults.layout(this, new FontRenderContext(null, true, true));
      // Cleared after layout, so a layout that throws leaves the label dirty for the next read.
      dirty = false;
    }
  }

  public double getLabelWidth() {
    measure();
    return width;
  }

  public double getLabelHeight() {
    measure();
    return height;
  }

  public byte getLabelPosition() {
    return position;
  }

  public void setLabelPosition(byte position) {
    this.position = position;
  }

  /**
   * The label box placed on the owner; without an owner it sits at the origin.
   */
  public Bounds getBounds() {
    // Returns a new Bounds on each call, measured first so width and height are current.
    measure();
    if (owner == null) {
      return new Bounds(0, 0, width, height);
    }
    double ox = owner.getX();
    double oy = owner.getY();
    double ow = owner.getWidth();
    double oh = owner.getHeight();
    // Starts centred on the owner, and the switch then moves x, y or both to an edge. Example:
    // with the owner at 10,20 sized 100 by 40 and a label of 30 by 10, the centred box is at 45,35
    // and placement 118 puts it at 80,20.
    double lx = ox + (ow - width) / 2.0;
    // A label wider or taller than its owner overhangs it evenly on both sides when centred.
    double ly = oy + (oh - height) / 2.0;
    switch (placement) {
      case 102:
        ly = oy;
        break;
      case 117:
        lx = ox;
        ly = oy;
        break;
      case 118:
        lx = ox + ow - width;
        ly = oy;
        break;
      case 101:
        ly = oy + oh - height;
        break;
      case 119:
        lx = ox;
        ly = oy + oh - height;
        break;
      case 120:
        lx = ox + ow - width;
        ly = oy + oh - height;
        break;
      case 115:
        lx = ox;
        break;
      case 116:
        lx = ox + ow - width;
        break;
      default:
        break;
    }
    return new Bounds(lx, ly, width, height);
  }

  public Geometry getGeometry() {
    Bounds b = getBounds();
    return new Geometry(b.x, b.y, b.width, b.height);
  }

  public boolean containsPoint(double px, double py) {
    // Inclusive test, so a point on the label border counts as a hit.
    return getGeometry().contains(px, py, true);
  }

  /**
   * Fills and outlines the box when colours are set, then draws the icon and the text.
   */
  public void paint(Graphics2D g) {
    Bounds b = getBounds();
    Rectangle2D r = new Rectangle2D.Double(b.x, b.y, b.width, b.height);
    // Fill comes before the outline so the outline stays visible on top.
    if (fillColor != null) {
      g.setColor(fillColor);
      g.fill(r);
    }
    if (outlineColor != null) {
      g.setColor(outlineColor);
      g.draw(r);
    }
    double tx = b.x;
    if (icon != null) {
      icon.paintIcon(null, g, (int) b.x, (int) b.y);
      // The icon sits at the top left of the box and the text starts after it: a 16 pixel icon
      // with the default gap of 4 moves the text 20 to the right.
      tx += icon.getIconWidth() + iconGap;
    }
    if (text != null && text.length() > 0) {
      g.setColor(textColor);
      g.setFont(font);
      // The baseline sits the font descent above the box bottom, using metrics of the font just
      // set on g.
      g.drawString(text, (float) tx, (float) (b.y + b.height - g.getFontMetrics().getDescent()));
    }
  }

  public byte getShapeType() {
    return shapeType;
  }

  public void setShapeType(byte shapeType) {
    this.shapeType = shapeType;
  }

  public byte getTransparency() {
    return transparency;
  }

  public Paint getFillPaint() {
    return fillPaint;
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color c) {
    fillColor = c;
  }

  public double getOpacity() {
    return opacity;
  }

  public void setOpacity(double opacity) {
    this.opacity = opacity;
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public double getLineWidth() {
    return lineWidth;
  }

  public Color getOutlineColor() {
    return outlineColor;
  }

  public void setOutlineColor(Color c) {
    outlineColor = c;
  }

  public double getIconGap() {
    return iconGap;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
    dirty = true;
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font font) {
    this.font = font;
    dirty = true;
  }

  public byte getAlignment() {
    return alignment;
  }

  public Color getTextColor() {
    return textColor;
  }

  public void setTextColor(Color c) {
    textColor = c;
  }

  public Image getImage() {
    return image;
  }

  public Paint getTextPaint() {
    return textPaint;
  }

  public Paint getIconPaint() {
    return iconPaint;
  }

  public Object getDecoration() {
    return decoration;
  }

  public byte getPlacement() {
    return placement;
  }

  public void setPlacement(byte placement) {
    this.placement = placement;
  }

  public byte getAnchor() {
    return anchor;
  }

  public Object getEffect() {
    return effect;
  }

  public Color getEffectColor() {
    return effectColor;
  }

  public Object getLabel() {
    return label;
  }

  public double getRotation() {
    return rotation;
  }

  public int getRoundness() {
    return roundness;
  }

  public void setRoundness(int roundness) {
    this.roundness = roundness;
  }

  public byte getBorderStyle() {
    return borderStyle;
  }

  public void setBorderStyle(byte borderStyle) {
    this.borderStyle = borderStyle;
  }
}
