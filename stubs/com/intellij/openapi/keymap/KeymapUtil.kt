// Stand-in for the host platform's KeymapUtil: the shortcuts an action has in the active keymap, and their text.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object KeymapUtil {
  /** The shortcuts of the action [actionId] (the ones it was registered with); none for an unknown action. */
  @JvmStatic
  fun getActiveKeymapShortcuts(actionId: String): ShortcutSet =
    ActionManager.getInstance().getAction(actionId)?.shortcutSet ?: CustomShortcutSet()

  /** The shortcuts as text, e.g. "Ctrl+P, Alt+Up"; empty for none. */
  @JvmStatic
  fun getShortcutsText(shortcuts: Array<out Shortcut>): String = shortcuts.joinToString(", ") { shortcut ->
    if (shortcut is KeyboardShortcut) listOfNotNull(shortcut.firstKeyStroke, shortcut.secondKeyStroke).joinToString(" ") { strokeText(it) }
    else shortcut.toString()
  }

  private fun strokeText(stroke: KeyStroke): String {
    val modifiers = KeyEvent.getModifiersExText(stroke.modifiers)
    val key = KeyEvent.getKeyText(stroke.keyCode)
    return if (modifiers.isEmpty()) key else "$modifiers+$key"
  }

  /** One shortcut as text, e.g. "Alt+Enter". */
  @JvmStatic
  fun getShortcutText(shortcut: Shortcut): String = getShortcutsText(arrayOf(shortcut))
}
