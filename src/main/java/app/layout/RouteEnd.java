package app.layout;

/**
 * A place along an edge: the distance from the edge's start and the side (0 on the edge, 3 right
 * of it, 4 left of it, looking along the edge).
 */
public class RouteEnd {
  public static final byte ON_EDGE = 0;
  public static final byte RIGHT = 3;
  public static final byte LEFT = 4;

  private final double position;
  private final byte side;

  public RouteEnd(double position, byte side) {
    this.position = position;
    this.side = side;
  }

  public double getPosition() {
    return position;
  }

  public byte getSide() {
    return side;
  }
}
