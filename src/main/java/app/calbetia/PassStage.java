package app.calbetia;

/**
 * A stage of a pass: its step chain (or a step wrapping it) and a flag (false unless given).
 */
class PassStage {
  final Step chain;
  final boolean flag;

  PassStage(Step chain) {
    this(chain, false);
  }

  PassStage(Step chain, boolean flag) {
    this.chain = chain;
    this.flag = flag;
  }
}
