package app.nodes;

/**
 * Keeps the modes of a model and binds the current one to the current view.
 */
public interface ModeHost {
  void currentViewChanged(ViewSource vs);
}
