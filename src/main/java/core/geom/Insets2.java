package core.geom;

import app.geom.Insets2D;

import java.awt.Insets;

/**
 * Double insets that can also be made from AWT insets.
 */
public class Insets2 extends Insets2D {
  public Insets2(double left, double top, double right, double bottom) {
    super(left, top, right, bottom);
  }

  public Insets2(Insets insets) {
    super(insets.left, insets.top, insets.right, insets.bottom);
  }
}
