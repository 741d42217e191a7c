// Stand-in for the host's protocol models of shortcuts that the backend describes.
package com.jetbrains.rd.ide.model

abstract class ShortcutModel

/** A keyboard shortcut given as its text, e.g. "Ctrl+Shift+K". */
class RiderBackendKeyboardShortcutModel(val shortcut: String) : ShortcutModel() {
  override fun toString() = "RiderBackendKeyboardShortcutModel($shortcut)"
}
