package app.nodes;

/**
 * The model a mode controller serves: it knows its controller and its view source.
 */
public class Model {
  private ModeController controller;
  private ViewSource viewSource;

  public void setController(ModeController controller) {
    this.controller = controller;
  }

  public ModeController getController() {
    return controller;
  }

  public ViewSource getViewSource() {
    return viewSource;
  }

  /**
   * Makes the given source current and tells the controller.
   */
  public void setViewSource(ViewSource vs) {
    viewSource = vs;
    if (controller != null) {
      controller.currentViewChanged(vs);
    }
  }
}
