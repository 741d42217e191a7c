package a.x.util;

/**
 * Reads values written as text.
 */
public final class ConversionUtil {
  private ConversionUtil() {
  }

  /**
   * The shape type of a name (any case); 0, the rectangle, for an unknown one.
   */
  public static byte parseShapeType(String name) {
    for (byte i = 0; i < ShapeTypeNames.NAMES.length; i++) {
      if (ShapeTypeNames.NAMES[i].equalsIgnoreCase(name)) {
        return i;
      }
    }
    return 0;
  }
}
