/*
 * Keeps one current mode bound to the view shown by the attached model. pushMode saves the current
 * mode on a stack, popMode restores it, and replaceMode discards saved modes. Every switch goes
 * through setMode, which unbinds the old mode from the active view, fires a "Mode" property change
 * and binds the new mode. setModel and currentViewChanged swap the active view and rebind the
 * current mode to it.
 */
package app.nodes;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Stack;

public class ModeController implements ModeHost
{
  /**
   * Saved previous modes; the first push may store null, and popping an empty Stack throws
   * EmptyStackException.
   */
  private Stack modeStack = new Stack();
  private Mode mode;
  private View activeView;
  private app.graph.CoreYList modeSet = new  app.graph.CoreYList();
  protected Model viewModel;
  private PropertyChangeSupport changeSupport;

  /**
   * Default constructor.
   * Some default values will be initialized.
   */
  public ModeController() {
    this.mode = null;
    this.changeSupport = new PropertyChangeSupport(this);
  }

  public ModeController(Model model) {
    this();
    setModel(model);
  }

  public Model getModel() {
    return viewModel;
  }

  public void setModel(Model model) {
    if (this.viewModel != null) {
      detachModel();
    }
    if (model != null) {
      model.setController(this);
      this.viewModel = model;

      // Cleared first so a view source that is not a View leaves no earlier view in use.
      this.activeView = null;
      ViewSource vs = model.getViewSource();
      if (vs != null) {
        if (vs instanceof View) {
          activeView = (View)vs;
        }
      }
      if ((activeView != null) && (this.mode != null)) {
        setMode(this.mode);
      }
    }
  }

  public void detachModel() {
    viewModel = null;
    if ((this.activeView != null) && (this.mode != null)) {
      this.activeView.unbindMode(this.mode);
    }
  }

  public void popMode() {
    setMode((Mode)modeStack.pop());
  }

  public void pushMode(Mode mode) {
    mode.setEntered(true);
    this.modeStack.push(this.mode);
    setMode(mode);
  }

  public void replaceMode(Mode mode) {
    this.modeStack.clear();
    setMode(mode);
  }

  protected void setMode(Mode mode) {
    if (this.mode != null) {
      detachMode(this.activeView, this.mode);
    }
    // Fired before the field changes so listeners get old and new values; PropertyChangeSupport
    // sends nothing when both are equal and non-null.
    changeSupport.firePropertyChange("Mode", this.mode, mode);
    this.mode = mode;
    attachMode(this.activeView, this.mode);
  }

  public Mode getMode() {
    return this.mode;
  }

  public void addMode(Mode mode) {
    modeSet.append(mode);
  }

  public void removeMode(Mode mode) {
    modeSet.remove(mode);
  }

  public app.graph.PointIterator getModeSet() {
    return this.modeSet.cursor();
  }

  public void currentViewChanged(ViewSource vs) {
    // The old view drops the mode first; if the new source is no View, the mode stays unbound.
    detachMode(this.activeView, this.mode);
    if (vs instanceof View) {
      this.activeView = (View)vs;
      attachMode(this.activeView, this.mode);
    } else {
      this.activeView = null;
    }
  }

  protected static void attachMode(View view, Mode mode) {
    if ((view != null) && (mode != null)) {
      // The mode learns its view before the view binds it.
      mode.setActiveView(view);
      view.bindMode(mode);
    }
  }

  protected static void detachMode(View view, Mode mode) {
    if (view == null) {
      return;
    }
    view.unbindMode(mode);
  }

  public void addModeListener(PropertyChangeListener l) {
    this.changeSupport.addPropertyChangeListener(l);
  }

  public void removeModeListener(PropertyChangeListener l) {
    this.changeSupport.removePropertyChangeListener(l);
  }
}
