package core.geom;

import java.util.ArrayList;

/**
 * A list of intervals kept sorted by its sort order; an added interval goes after those equal to
 * it.
 */
public class EdgeList2 extends ArrayList {
  private final SortOrder order;

  public EdgeList2(SortOrder order) {
    this.order = order;
  }

  public boolean add(Object edge) {
    int i = size();
    while (i > 0 && order.compare(get(i - 1), edge) > 0) {
      i--;
    }
    super.add(i, edge);
    return true;
  }
}
