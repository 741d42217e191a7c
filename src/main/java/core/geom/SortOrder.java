package core.geom;

import java.util.Comparator;

/**
 * Orders intervals by start ascending, or by end descending.
 */
public class SortOrder implements Comparator {
  private final boolean byStart;

  public SortOrder(boolean byStart) {
    this.byStart = byStart;
  }

  public int compare(Object a, Object b) {
    Edge2 x = (Edge2) a;
    Edge2 y = (Edge2) b;
    return byStart ? Double.compare(x.start, y.start) : Double.compare(y.end, x.end);
  }
}
