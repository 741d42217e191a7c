package app.calbetia;

/**
 * Chains its inner step after the steps before it.
 */
class ChainedStep extends Step {
  ChainedStep(Step inner) {
    super(inner);
  }
}
