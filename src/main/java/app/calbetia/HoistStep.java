package app.calbetia;

/**
 * The loop-invariant hoisting step.
 */
class HoistStep extends Step {
  HoistStep(Step inner) {
    super(inner);
  }
}
