/*
 * Tests DelegatingContext over a shared ContextState: its seed draw, write-through of iteration
 * and temperature, derived progress and fallback time, and reset.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.util.Rng;
import org.junit.jupiter.api.Test;

class ForceContextTest {
  @Test
  void aDelegatingContextSharesTheStateButDrawsFromItsOwnRandomSource() {
    ContextState state = new ContextState(new Schedule(100, 0.5), new Budget(10, 1000), 42);
    int parentFirst = new Rng(42).nextInt();
    DelegatingContext child = new DelegatingContext(state);
    assertSame(state, child.getDelegateContext());

    // The child's seed draw advanced the parent once; the child's own draws do not.
    int parentSecond = new Rng(42) {{ nextInt(); }}.nextInt();
    child.getRandom().nextInt();
    assertEquals(parentSecond, state.getRandom().nextInt());
    assertNotEquals(parentFirst, parentSecond);

    child.setIteration(4);
    // Schedule(100, 0.5) at iteration 4 gives 100 times 0.5 to the 4th, which is 6.25, and
    // progress is 4 of the budget's 10 iterations.
    child.setTemperature(state.getSchedule().temperatureAt(4));
    assertEquals(4, state.getIteration());
    assertEquals(6.25, state.getTemperature(), 1e-9);
    assertEquals(0.4, child.getProgress(), 1e-9);
    // The fallback lies the budget's 1000 after the deadline.
    assertEquals(state.getDeadline().getTime() + 1000, child.getFallback().getTime());

    // Reset clears the iteration and restores the schedule's starting temperature of 100.
    child.reset();
    assertEquals(0, state.getIteration());
    assertEquals(100, child.getTemperature(), 1e-9);
  }
}
