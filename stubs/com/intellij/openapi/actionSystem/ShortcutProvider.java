// Stand-in for the host platform's ShortcutProvider: something with its own shortcut.
package com.intellij.openapi.actionSystem;

public interface ShortcutProvider {
  ShortcutSet getShortcut();
}
