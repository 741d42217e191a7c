package app.calbetia;

/**
 * A pass made of one stage.
 */
class PassAdapter implements Pass {
  final PassStage stage;

  PassAdapter(PassStage stage) {
    this.stage = stage;
  }
}
