// Stand-in for the host platform's Keymap: a named set of shortcuts by action id.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut

interface Keymap {
  val name: String

  /** The shortcuts of the action in this keymap; none for an action without any. */
  fun getShortcuts(actionId: String?): Array<Shortcut>

  /** The other actions of this keymap whose keyboard shortcuts clash with [keyboardShortcut], with the clashing shortcuts. */
  fun getConflicts(actionId: String, keyboardShortcut: KeyboardShortcut): Map<String, List<KeyboardShortcut>>
}
