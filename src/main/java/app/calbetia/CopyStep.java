package app.calbetia;

/**
 * The copy-propagation step.
 */
class CopyStep extends Step {
  CopyStep(Step inner) {
    super(inner);
  }
}
