package app.nodes;

import java.awt.Component;

/**
 * Cancels a running task when the cancel key is released on a component, while active and not
 * busy; the key listener goes away once inactive.
 */
public abstract class KeyCancelController {
  final Component component;
  private final int cancelKeyCode;
  private boolean active;
  private boolean busy;
  private CancelKeyListener keyListener;

  protected KeyCancelController(Component component, int cancelKeyCode) {
    this.component = component;
    this.cancelKeyCode = cancelKeyCode;
  }

  /**
   * Activating installs the key listener on the component.
   */
  public void setActive(boolean active) {
    this.active = active;
    if (active && keyListener == null) {
      keyListener = new CancelKeyListener(this);
      component.addKeyListener(keyListener);
    }
  }

  public void setBusy(boolean busy) {
    this.busy = busy;
  }

  public abstract void cancel();

  static boolean isBusy(KeyCancelController c) {
    return c.busy;
  }

  static boolean isActive(KeyCancelController c) {
    return c.active;
  }

  static int getCancelKeyCode(KeyCancelController c) {
    return c.cancelKeyCode;
  }

  static void setKeyListener(KeyCancelController c, CancelKeyListener l) {
    c.keyListener = l;
  }
}
