// Stand-in for the host platform's CustomShortcutSet: a fixed set of shortcuts.
package com.intellij.openapi.actionSystem;

import java.util.Arrays;

public final class CustomShortcutSet implements ShortcutSet {
  public static final CustomShortcutSet EMPTY = new CustomShortcutSet();

  private final Shortcut[] myShortcuts;

  /** The set of the one keystroke [keyStroke]. */
  public CustomShortcutSet(javax.swing.KeyStroke keyStroke) {
    this(new KeyboardShortcut(keyStroke, null));
  }

  public CustomShortcutSet(Shortcut... shortcuts) {
    myShortcuts = shortcuts.clone();
  }

  @Override
  public Shortcut[] getShortcuts() {
    return myShortcuts.clone();
  }

  @Override
  public String toString() {
    return Arrays.toString(myShortcuts);
  }
}
