package app.geom;

import core.geom.Bounds;
import core.geom.RuleProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the pairs of boxes that meet.
 */
public final class PairWalker {
  private PairWalker() {
  }

  /**
   * Hands every pair of items whose bounds ({@link RuleProvider#getBounds}) meet (touching counts)
   * to the processor once, the item with the smaller left side first. The bounds are read before
   * the first pair is handed on.
   */
  public static void walk(Collection items, PairProcessor processor) {
    List sorted = new ArrayList(items);
    final List bounds = new ArrayList();
    for (int i = 0; i < sorted.size(); i++) {
      bounds.add(((RuleProvider) sorted.get(i)).getBounds());
    }
    List order = new ArrayList();
    for (int i = 0; i < sorted.size(); i++) {
      order.add(Integer.valueOf(i));
    }
    Collections.sort(order, new Comparator() {
      public int compare(Object a, Object b) {
        return Double.compare(((Bounds) bounds.get(((Integer) a).intValue())).x, ((Bounds) bounds.get(((Integer) b).intValue())).x);
      }
    });
    for (int i = 0; i < order.size(); i++) {
      int a = ((Integer) order.get(i)).intValue();
      Bounds ba = (Bounds) bounds.get(a);
      for (int j = i + 1; j < order.size(); j++) {
        int b = ((Integer) order.get(j)).intValue();
        Bounds bb = (Bounds) bounds.get(b);
        if (bb.x > ba.getMaxX()) {
          break;
        }
        if (ba.intersects(bb)) {
          processor.process(sorted.get(a), sorted.get(b));
        }
      }
    }
  }
}
