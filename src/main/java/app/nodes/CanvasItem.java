package app.nodes;

/**
 * Something drawn on a canvas.
 */
public interface CanvasItem {
  Canvas getCanvas();
}
