package app.calbetia;

/**
 * The innermost step of a pass.
 */
class BaseStep extends Step {
  BaseStep(Step inner) {
    super(inner);
  }
}
