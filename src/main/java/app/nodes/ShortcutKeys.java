package app.nodes;

import java.awt.Component;

/**
 * Runs an action when a shortcut key is released on a component, while enabled; the key
 * listener goes away once disabled.
 */
public abstract class ShortcutKeys {
  final Component component;
  private final int keyCode;
  private boolean enabled;
  private ShortcutKeyListener listener;

  protected ShortcutKeys(Component component, int keyCode) {
    this.component = component;
    this.keyCode = keyCode;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Enabling installs the key listener on the component.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    if (enabled && listener == null) {
      listener = new ShortcutKeyListener(this);
      component.addKeyListener(listener);
    }
  }

  public abstract void trigger();

  static int getShortcutKeyCode(ShortcutKeys keys) {
    return keys.keyCode;
  }

  static void setListener(ShortcutKeys keys, ShortcutKeyListener listener) {
    keys.listener = listener;
  }
}
