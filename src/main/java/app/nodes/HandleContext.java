package app.nodes;

/**
 * Where a handle is created: the view it is shown in.
 */
public class HandleContext {
  private final GraphView view;

  public HandleContext(GraphView view) {
    this.view = view;
  }

  public GraphView getView() {
    return view;
  }
}
