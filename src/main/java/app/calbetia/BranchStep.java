package app.calbetia;

/**
 * The branch-simplification step.
 */
class BranchStep extends Step {
  BranchStep(Step inner) {
    super(inner);
  }
}
