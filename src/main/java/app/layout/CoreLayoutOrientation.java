/*
 * Holds one of four direction codes from 0 to 3, starting as top to bottom; setOrientation stores
 * whatever byte it is given.
 */
package app.layout;

/**
 * The main direction of a layout.
 */
public class CoreLayoutOrientation {
  public static final byte TOP_TO_BOTTOM = 0;
  public static final byte LEFT_TO_RIGHT = 1;
  public static final byte BOTTOM_TO_TOP = 2;
  public static final byte RIGHT_TO_LEFT = 3;

  private byte orientation = TOP_TO_BOTTOM;

  public byte getOrientation() {
    return orientation;
  }

  public void setOrientation(byte orientation) {
    this.orientation = orientation;
  }
}
