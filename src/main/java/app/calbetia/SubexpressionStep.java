package app.calbetia;

/**
 * The common-subexpression step.
 */
class SubexpressionStep extends Step {
  SubexpressionStep(Step inner) {
    super(inner);
  }
}
