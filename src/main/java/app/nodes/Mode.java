package app.nodes;

/**
 * An editing mode: handles the input of the view it is bound to.
 */
public class Mode {
  private boolean entered;
  private View activeView;

  public void setEntered(boolean entered) {
    this.entered = entered;
  }

  public boolean isEntered() {
    return entered;
  }

  public void setActiveView(View view) {
    activeView = view;
  }

  public View getActiveView() {
    return activeView;
  }
}
