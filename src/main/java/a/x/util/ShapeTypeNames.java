package a.x.util;

/**
 * The names of node shape types, by their number.
 */
public final class ShapeTypeNames {
  static final String[] NAMES = {"rectangle", "roundrectangle", "ellipse", "parallelogram", "hexagon",
      "triangle", "rectangle3d", "octagon", "diamond", "trapezoid", "trapezoid2"};

  private ShapeTypeNames() {
  }

  /**
   * The name of the type; "rectangle" for an unknown one.
   */
  public static String nameOf(byte type) {
    return type >= 0 && type < NAMES.length ? NAMES[type] : NAMES[0];
  }
}
