package app.calbetia;

/**
 * The chain of steps of a pass, given by its outermost step; a chain is a step itself.
 */
class StepChain extends Step {
  StepChain(Step first) {
    super(first);
  }
}
