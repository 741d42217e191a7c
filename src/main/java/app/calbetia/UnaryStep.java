package app.calbetia;

/**
 * Applies its inner step once.
 */
class UnaryStep extends Step {
  UnaryStep(Step inner) {
    super(inner);
  }
}
