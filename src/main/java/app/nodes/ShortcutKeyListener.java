package app.nodes;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class ShortcutKeyListener implements KeyListener
{
  /**
   * The shortcut keys instance that this delegate serves.
   */
  private final ShortcutKeys owner;

  /**
   * Creates a new listener for the specified shortcuts instance.
   * Note that this constructor will not install the listener!
   *
   * @param keys the shortcut keys that represents the <em>owner</em>
   * of the returned listener, must not be {@code null}.
   */
  ShortcutKeyListener(ShortcutKeys keys) {
    this.owner = keys;
  }

  /**
   * Implements the {@link KeyListener#keyTyped(java.awt.event.KeyEvent)}
   * method.
   */
  public void keyTyped(KeyEvent e) {
  }

  /**
   * Implements the {@link KeyListener#keyPressed(java.awt.event.KeyEvent)}
   * method.
   */
  public void keyPressed(KeyEvent e) {
  }

  /**
   * Implements the {@link KeyListener#keyReleased(java.awt.event.KeyEvent)}
   * method.
   */
  public void keyReleased(KeyEvent e) {
    // check if key is released
    if(owner.isEnabled()) {
      // Triggers only on release of the owner's shortcut key while the owner is enabled.
      if(e.getKeyCode() == ShortcutKeys.getShortcutKeyCode(owner)) {
        owner.trigger();
      }
    }
    // check if listener can be uninstalled
    if(!owner.isEnabled()) {
      // Checked after triggering, so a trigger that disables the owner also removes this listener
      // on the same event and clears its reference.
      owner.component.removeKeyListener(this);
      ShortcutKeys.setListener(owner, null);
    }
  }
}
