// Stand-in for the host's drawing of tool windows: in this headless host the content a tool window shows is printed as
// text like a dialog's (its controls numbered, a table's rows as drawn), with its toolbar's actions, and worked from typed lines.
package com.intellij.idea

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ConsoleForm
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Container
import java.io.PrintStream

object ToolWindowConsole {
  private var shown: String? = null
  private var form: ConsoleForm? = null
  private var actions: List<Pair<AnAction, ActionToolbarImpl>> = emptyList()

  /**
   * `toolwindow` lists the visible tool windows and prints the one shown last (or the first visible); `toolwindow <id>`
   * prints that one; `toolwindow <n> [value]` edits its control n as in a dialog; `toolwindow action <n>` runs its toolbar's action n.
   */
  fun command(project: Project, args: String, out: PrintStream) {
    val manager = ToolWindowManager.getInstance(project)
    val words = args.trim().split(Regex("\\s+"), limit = 2)
    when {
      words[0].toIntOrNull() != null -> out.println(form?.edit(args.trim()) ?: "No tool window is printed")
      words[0] == "action" -> {
        val (action, toolbar) = words.getOrNull(1)?.toIntOrNull()?.let { actions.getOrNull(it - 1) } ?: return out.println("No toolbar action ${words.getOrElse(1) { "" }}")
        val context = DataManager.getInstance().getDataContext(toolbar.targetComponent ?: toolbar)
        val event = AnActionEvent.createFromDataContext(toolbar.place, action.templatePresentation.clone(), context)
        action.update(event)
        if (!event.presentation.isEnabled) return out.println("${event.presentation.text} is disabled")
        action.actionPerformed(event)
        out.println("Performed ${event.presentation.text}")
        shown?.let { print(manager, it, out) }
      }
      else -> {
        val visible = manager.toolWindowIds.filter { manager.getToolWindow(it)?.isVisible == true }
        if (args.isBlank()) out.println("Visible tool windows: ${visible.joinToString()}")
        val id = args.trim().ifEmpty { shown?.takeIf { it in visible } ?: visible.firstOrNull() ?: return out.println("No tool window is visible") }
        print(manager, id, out)
      }
    }
  }

  private fun print(manager: ToolWindowManager, id: String, out: PrintStream) {
    val toolWindow = manager.getToolWindow(id) ?: return out.println("No tool window $id")
    shown = id
    val content = toolWindow.contentManager.getSelectedContent()
    out.println("Tool window $id: ${content?.displayName ?: "(empty)"}")
    val component = content?.component ?: return
    form = ConsoleForm(component).also { it.print(out) }
    actions = toolbars(component).flatMap { toolbar -> (toolbar.actionGroup as ActionGroup).getChildren(null).map { it to toolbar } }
    actions.forEachIndexed { i, (action, toolbar) ->
      val event = AnActionEvent.createFromDataContext(toolbar.place, action.templatePresentation.clone(), DataManager.getInstance().getDataContext(toolbar.targetComponent ?: toolbar))
      action.update(event)
      val state = if (action is ToggleAction) (if (action.isSelected(event)) " [x]" else " [ ]") else ""
      out.println("  action ${i + 1}) ${event.presentation.text}$state${if (event.presentation.isEnabled) "" else " (disabled)"}")
    }
  }

  private fun toolbars(component: Component): List<ActionToolbarImpl> = when (component) {
    is ActionToolbarImpl -> listOf(component)
    is Container -> component.components.flatMap(::toolbars)
    else -> emptyList()
  }
}
