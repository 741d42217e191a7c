package app.calbetia;

/**
 * Filters what its inner step works on.
 */
class FilterStep extends Step {
  FilterStep(Step inner) {
    super(inner);
  }
}
