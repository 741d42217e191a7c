/*
 * Tests the force a ForceGroup gives, once a ConstraintAdapter is built on it, for a 4 by 4 node
 * at (12, 27).
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GridForceTest {
  @Test
  void aNodeIsPulledToItsRowColumnAndCellOfTheSchedulesGrid() {
    ContextState ctx = new ContextState(new Schedule(10, 0.5), new Budget(10, 1000), 42);
    ForceGroup group = new ForceGroup();
    // The adapter is not kept; building it with the group is enough for the group's compute below
    // to apply the grid.
    new ConstraintAdapter(group, new LayoutMarker());
    // Row line 30 (+3 in y), column line 10 (-2 in x), cell centre (15, 25): (+3, -2).
    Force f = group.compute(new ForceNode(null, 12, 27, 4, 4), ctx, new Accumulator());
    assertEquals(1, f.x(), 1e-9);
    assertEquals(1, f.y(), 1e-9);
  }
}
