package app.nodes;

/**
 * The value of the canvas rendering hint: the canvas being drawn and the options.
 */
final class CanvasHintValue {
  final Canvas canvas;
  final HintOptions options;

  CanvasHintValue(Canvas canvas, HintOptions options) {
    this.canvas = canvas;
    this.options = options;
  }
}
