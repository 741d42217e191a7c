/*
 * Writes each registered action's id and name, followed by its shortcuts under eight keymaps
 * looked up by name, covering both Windows and macOS variants. Conflicts are listed for keyboard
 * shortcuts. actionPerformed resolves the action id list and all the keymaps before calling dump.
 * Inside dump, writeShortcuts filters the actions and calls writeKeymapShortcuts once per keymap
 * in a fixed order. A keymap not found by name stays null and produces no line.
 */
package com.jetbrains.rider.internal.dump

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.keymap.Keymap
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.io.OutputStreamWriter

class DumpShortcutsAction : DumpAction(RdClientDotnetBundle.message("action.keyboard.shortcuts.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val actionManager = ActionManagerEx.getInstanceEx()
    // An empty prefix matches every action id.
    val actions = actionManager.getActionIdList("")
    val defaultKeymap = KeymapManagerEx.getInstanceEx().getKeymap("\$default")
    val resharperKeymap = KeymapManagerEx.getInstanceEx().getKeymap("ReSharper")
    val vsKeymap = KeymapManagerEx.getInstanceEx().getKeymap("Visual Studio")
    val riderKeymap = KeymapManagerEx.getInstanceEx().getKeymap("Rider")
    val macDefaultKeymap = KeymapManagerEx.getInstanceEx().getKeymap("Mac OS X")
    val macResharperKeymap = KeymapManagerEx.getInstanceEx().getKeymap("ReSharper OSX")
    val macVsKeymap = KeymapManagerEx.getInstanceEx().getKeymap("Visual Studio OSX")
    val macRiderKeymap = KeymapManagerEx.getInstanceEx().getKeymap("Rider OSX")
    dump(
      project, { writer: OutputStreamWriter ->
        writeShortcuts(
          actions,
          actionManager,
          defaultKeymap,
          vsKeymap,
          this,
          resharperKeymap,
          riderKeymap,
          macDefaultKeymap,
          macVsKeymap,
          macResharperKeymap,
          macRiderKeymap,
          writer
        )
      })
  }

  /**
   * Writes one line per keymap: the keymap name padded to 38 columns, then the text of each
   * shortcut. Nothing is written when the keymap is null or getShortcuts returns null. An empty
   * array still writes the padded name line.
   */
  private fun writeKeymapShortcuts(keymap: Keymap?, actionId: String, writer: OutputStreamWriter
  ) {
    if (keymap == null) return
    val shortcuts: Array<Shortcut> = keymap.getShortcuts(actionId) ?: return
    // "%-38s" left-justifies, so "\tVisual Studio" is padded with trailing spaces to 38
    // characters, which lines up the shortcut columns.
    writer.append("%-38s".format("\t${keymap.name}"))
    for (shortcut in shortcuts) {
      writer.append("\t ").append(KeymapUtil.getShortcutText(shortcut))
      if (shortcut is KeyboardShortcut) {
        val map = keymap.getConflicts(actionId, shortcut)
        if (!map.isEmpty()) {
          writer.append(" (Conflicts with:")
          // Each conflicting action id is written once per entry in its list, so an id with two
          // conflicting shortcuts appears twice.
          for (s in map.keys) {
            for (ignored in map[s]!!) {
              writer.append(" " + s)
            }
          }
          writer.append(")")
        }
      }
    }
    writer.append("\n")
  }

  companion object {
    private fun writeShortcuts(actions: List<String>, actionManager: ActionManagerEx, defaultKeymap: Keymap?,
                               vsKeymap: Keymap?, action: DumpShortcutsAction, resharperKeymap: Keymap?, riderKeymap: Keymap?,
                               macDefaultKeymap: Keymap?, macVsKeymap: Keymap?, macResharperKeymap: Keymap?,
                               macRiderKeymap: Keymap?, writer: OutputStreamWriter) {
      writer.append("=== Keyboard Shortcuts ===\n")
        .append('\n')
      for (actionId in actions) {
        val a = actionManager.getAction(actionId)
        if (a != null) {
          // Skips an action only when both the default and the Visual Studio keymaps exist and
          // neither binds it, even if other keymaps do. If either of these keymaps is missing, no
          // action is filtered out.
          if (defaultKeymap != null && defaultKeymap.getShortcuts(actionId).isEmpty() && vsKeymap != null && vsKeymap.getShortcuts(
              actionId
            ).isEmpty()
          ) continue
          var actionName = a.templatePresentation.text
          if (actionName == null || actionName.isEmpty()) {
            actionName = actionId
          }
          // The id is padded to 40 columns and followed by the presentation text, which falls back
          // to the id when it is null or empty.
          writer.append("%-40s%s".format(actionId, actionName))
            .append('\n')
          action.writeKeymapShortcuts(defaultKeymap, actionId, writer)
          action.writeKeymapShortcuts(vsKeymap, actionId, writer)
          action.writeKeymapShortcuts(resharperKeymap, actionId, writer)
          action.writeKeymapShortcuts(riderKeymap, actionId, writer)
          action.writeKeymapShortcuts(macDefaultKeymap, actionId, writer)
          action.writeKeymapShortcuts(macVsKeymap, actionId, writer)
          action.writeKeymapShortcuts(macResharperKeymap, actionId, writer)
          action.writeKeymapShortcuts(macRiderKeymap, actionId, writer)
        }
        // Ids that getAction cannot resolve still emit these two blank lines, while filtered
        // actions emit none because continue skips past them.
        writer.append("\n")
          .append('\n')
      }
    }
  }
}
