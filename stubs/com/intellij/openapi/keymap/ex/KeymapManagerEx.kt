// Stand-in for the host platform's keymap manager: the keymaps by name; the default one ("$default") holds the shortcuts the actions were registered with.
package com.intellij.openapi.keymap.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.keymap.Keymap

class KeymapManagerEx private constructor() {
  private val keymaps: Map<String, Keymap> = mapOf(DEFAULT_KEYMAP to RegisteredShortcutsKeymap(DEFAULT_KEYMAP))

  /** The keymap of this name, or null when there is none. */
  fun getKeymap(name: String): Keymap? = keymaps[name]

  private class RegisteredShortcutsKeymap(override val name: String) : Keymap {
    override fun getShortcuts(actionId: String?): Array<Shortcut> =
      actionId?.let { ActionManager.getInstance().getAction(it) }?.shortcutSet?.shortcuts ?: emptyArray()

    override fun getConflicts(actionId: String, keyboardShortcut: KeyboardShortcut): Map<String, List<KeyboardShortcut>> {
      val conflicts = LinkedHashMap<String, List<KeyboardShortcut>>()
      for (otherId in ActionManagerEx.getInstanceEx().getActionIdList("")) {
        if (otherId == actionId) continue
        val clashing = getShortcuts(otherId).filterIsInstance<KeyboardShortcut>()
          .filter { it.startsWith(keyboardShortcut) || keyboardShortcut.startsWith(it) }
        if (clashing.isNotEmpty()) conflicts[otherId] = clashing
      }
      return conflicts
    }
  }

  companion object {
    const val DEFAULT_KEYMAP = "\$default"
    private val ourInstance by lazy { KeymapManagerEx() }

    @JvmStatic
    fun getInstanceEx(): KeymapManagerEx = ourInstance
  }
}
