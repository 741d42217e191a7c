package app.calbetia;

/**
 * A step of an analysis pass; a step may wrap an inner step (null for none).
 */
abstract class Step {
  final Step inner;

  Step(Step inner) {
    this.inner = inner;
  }
}
