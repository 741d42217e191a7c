/*
 * TaskOrderComparator orders TaskItems in a way chosen by their first constructor argument, and
 * BoundComparator orders Bounds by value.
 */
package app.layout.order.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class TaskOrderTest {
  @Test
  void itemsGoByPriorityOrRankWithMarkedFirstAndBoundsByValue() {
    TaskItem low = new TaskItem(0, new TaskItem.Handle(1.0, 9), false);
    TaskItem tieMarked = new TaskItem(0, new TaskItem.Handle(2.0, 0), true);
    TaskItem tie = new TaskItem(0, new TaskItem.Handle(2.0, 0), false);
    List items = new ArrayList(Arrays.asList(tie, low, tieMarked));
    TaskOrderComparator order = new TaskOrderComparator(new TaskOrderAccess());
    // Items of kind 0 go by the Handle's double, 1.0 before 2.0; on the tie at 2.0 the item marked
    // true comes first.
    items.sort(order);
    assertEquals(Arrays.asList(low, tieMarked, tie), items);

    TaskItem byRank1 = new TaskItem(1, new TaskItem.Handle(9.0, 1), false);
    TaskItem byRank2 = new TaskItem(1, new TaskItem.Handle(0.0, 2), false);
    // Items of kind 1 go by the Handle's int, so rank 1 comes first even though its double of 9.0
    // is larger; comparing a kind 0 item with a kind 1 item throws IllegalStateException.
    assertEquals(-1, order.compare(byRank1, byRank2));
    assertThrows(IllegalStateException.class, () -> order.compare(low, byRank1));

    Bound a = new Bound(3, "a");
    Bound b = new Bound(1, "b");
    List bounds = new ArrayList(Arrays.asList(a, b));
    // Bound 1 sorts before Bound 3 whatever the list order.
    bounds.sort(new BoundComparator(new BoundOrderAccess()));
    assertEquals(Arrays.asList(b, a), bounds);
  }
}
