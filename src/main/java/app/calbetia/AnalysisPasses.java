/*
 * Builds seven shared analysis passes by nesting step objects inside a StepChain, PassStage and
 * PassAdapter, and returns them in a fixed order. It also offers two checks through package-level
 * wrappers: whether a weight map is zero on every edge of a graph, and whether the first span of a
 * list carries a target entry.
 */
package app.calbetia;

import java.util.ArrayList;
import java.util.List;

class AnalysisPasses {
  static final Pass strengthReduction = new PassAdapter(new PassStage(new StepChain(
      new ByteStep(new BaseStep(null), (byte) 0)), true));
  static final Pass deadCodeElimination = new PassAdapter(new PassStage(new FilterStep(new StepChain(
      new ByteStep(new ChainedStep(new BaseStep(null)), (byte) 1))), true));
  static final Pass copyPropagation = new PassAdapter(new PassStage(new StepChain(
      new UnaryStep(new ChainedStep(new CopyStep(null))))));
  static final Pass commonSubexpression = new PassAdapter(new PassStage(new StepChain(
      new UnaryStep(new ChainedStep(new SubexpressionStep(null))))));
  static final Pass constantFolding = new PassAdapter(new PassStage(new StepChain(
      new UnaryStep(new ChainedStep(new FoldingStep(null))))));
  static final Pass branchSimplification = new PassAdapter(new PassStage(new StepChain(
      new UnaryStep(new BranchStep(null)))));
  static final Pass loopInvariantHoist = new PassAdapter(new PassStage(new StepChain(
      new UnaryStep(new FilterStep(new HoistStep(null))))));

  private AnalysisPasses() {
  }

  /**
   * Builds a new list on each call, so callers may change it freely. Dead-code elimination comes
   * first and strength reduction third, which is not the order the fields are declared in.
   */
  static List allPasses() {
    ArrayList lst = new ArrayList();
    lst.add(deadCodeElimination);
    lst.add(copyPropagation);
    lst.add(strengthReduction);
    lst.add(commonSubexpression);
    lst.add(constantFolding);
    lst.add(branchSimplification);
    lst.add(loopInvariantHoist);
    return lst;
  }

  private static boolean allZeroWeights(app.graph.Graph2 g, app.graph.DataMap w) {
    boolean flag$ = Flags.enabled;
    // A missing weight map counts as all zero.
    if (w == null)
      return true;
    app.graph.EdgeCursor cursor = g.edges();
    do {
      if (!cursor.ok())
        break;
      if (w.getDouble(cursor.edge()) != 0.0) {
        // One nonzero edge weight is enough to return false; a graph with no edges returns true.
        return false;
      }
      cursor.next();
      if (flag$)
        break;
    } while (!flag$);
    return true;
  }

  private static boolean hasTargetEdge(SpanList spans) {
    // An empty list has no first span, so it answers false before first() is reached.
    if (spans.size() == 0)
      return false;

    return spans.first().lookup(Keys.TARGET) != null;
  }

  static boolean checkHasTarget(SpanList h) {
    return hasTargetEdge(h);
  }

  static boolean isAllZero(app.graph.Graph2 g, app.graph.DataMap w) {
    return allZeroWeights(g, w);
  }
}
