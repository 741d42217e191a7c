/*
 * Tests that ForceChain.compute adds up the force of each source its collectForces returns,
 * counting a source listed twice twice.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ForceChainTest {
  @Test
  void sumsEachSourceComputedOnAFreshScratch() {
    ForceSource push = (node, ctx, acc) -> {
      acc.add(new Force(1, 2, 0));
      return acc;
    };
    ForceSource pull = (node, ctx, acc) -> {
      acc.add(new Force(-3, 0, 1));
      return acc;
    };
    ForceChain chain = new ForceChain() {
      protected List<ForceSource> collectForces(LayoutNode node, ForceContext context) {
        return Arrays.asList(push, pull, push);
      }
    };
    // Starting at (10, 10, 10), push twice and pull once give x 10+1-3+1 = 9, y 10+2+0+2 = 14 and
    // z 10+0+1+0 = 11, and the given accumulator is returned.
    Accumulator acc = new Accumulator();
    acc.set(10, 10, 10);
    assertSame(acc, chain.compute(null, null, acc));
    assertEquals(9, acc.x(), 1e-9);
    assertEquals(14, acc.y(), 1e-9);
    assertEquals(11, acc.z(), 1e-9);
  }
}
