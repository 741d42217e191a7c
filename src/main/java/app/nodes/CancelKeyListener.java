package app.nodes;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class CancelKeyListener implements KeyListener
{
  /**
   * An owner of this listener.
   */
  private final KeyCancelController owner;


  /**
   * Creates a new cancel key listener for the specified cancel delegate.
   * Note that this constructor will not install this listener.
   *
   * @param owner an owner of this listener, must not be
   * {@code null}.
   */
  CancelKeyListener(KeyCancelController owner) {
    this.owner = owner;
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
    // check if cancel key is released
    if((!KeyCancelController.isBusy(owner))
      && KeyCancelController.isActive(owner)) {
      // Cancels only on release of the owner's cancel key, and only while the owner is active and
      // not busy.
      if(e.getKeyCode() == KeyCancelController.getCancelKeyCode(owner)) {
        owner.cancel();
      }
    }
    // check if listener can be uninstalled
    if(!KeyCancelController.isActive(owner)) {
      // Checked after cancelling, so a cancel that deactivates the owner also removes this
      // listener on the same event and clears the owner's reference to it.
      owner.component.removeKeyListener(this);
      KeyCancelController.setKeyListener(owner, null);
    }
  }
}
