package app.nodes;

/**
 * An input event as handlers see it: its id and canvas position.
 */
public class ActionContext {
  private final int id;
  private final double x;
  private final double y;

  public ActionContext(int id, double x, double y) {
    this.id = id;
    this.x = x;
    this.y = y;
  }

  public int getId() {
    return id;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }
}
