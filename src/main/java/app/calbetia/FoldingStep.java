package app.calbetia;

/**
 * The constant-folding step.
 */
class FoldingStep extends Step {
  FoldingStep(Step inner) {
    super(inner);
  }
}
