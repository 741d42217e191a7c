package app.nodes;

import java.awt.Color;

/**
 * A node drawn as a shape (a shape type of {@link app.nodes.NodeStyle}'s numbering), with an
 * optional drop shadow (offsets and colour; a zero offset means none) and a raised or flat border.
 * A node with the default style has no shadow, a flat border and the rectangle shape.
 */
public class fv extends GraphObject {
  private byte shapeType;
  private byte shadowOffsetX;
  private byte shadowOffsetY;
  private Color shadowColor = Color.gray;
  private boolean raisedBorder;

  public fv() {
  }

  public fv(GraphObject o) {
    super(o);
    if (o instanceof fv) {
      fv s = (fv) o;
      shapeType = s.shapeType;
      shadowOffsetX = s.shadowOffsetX;
      shadowOffsetY = s.shadowOffsetY;
      shadowColor = s.shadowColor;
      raisedBorder = s.raisedBorder;
    }
  }

  public GraphObject createCopy(GraphObject context) {
    return new fv(context);
  }

  public byte getShapeType() {
    return shapeType;
  }

  public void setShapeType(byte shapeType) {
    this.shapeType = shapeType;
  }

  public boolean hasDropShadow() {
    return shadowOffsetX != 0 || shadowOffsetY != 0;
  }

  public byte getShadowOffsetX() {
    return shadowOffsetX;
  }

  public void setShadowOffsetX(byte offset) {
    this.shadowOffsetX = offset;
  }

  public byte getShadowOffsetY() {
    return shadowOffsetY;
  }

  public void setShadowOffsetY(byte offset) {
    this.shadowOffsetY = offset;
  }

  public Color getShadowColor() {
    return shadowColor;
  }

  public void setShadowColor(Color color) {
    this.shadowColor = color;
  }

  public boolean isRaisedBorder() {
    return raisedBorder;
  }

  public void setRaisedBorder(boolean raised) {
    this.raisedBorder = raised;
  }

  public boolean isDefaultStyle() {
    return shapeType == 0 && !hasDropShadow() && !raisedBorder;
  }
}
