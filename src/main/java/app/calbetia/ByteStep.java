package app.calbetia;

/**
 * Wraps a step with a byte argument.
 */
class ByteStep extends Step {
  final byte value;

  ByteStep(Step inner, byte value) {
    super(inner);
    this.value = value;
  }
}
