// Stand-in for the host's drawing of tool windows in this headless host: the launcher's `tab` command prints the trees of a
// tool window's selected tab (the hierarchy view's among them) row by row as shown, and follows a row as a double click does.
package com.intellij.idea

import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.io.PrintStream
import javax.swing.JLabel
import javax.swing.JTree

object ToolWindowTrees {
  private const val HIERARCHY = "Hierarchy"

  /**
   * `tab` lists the tool windows and their tabs (`*` the selected one); `tab <window>` prints the rows of the trees of its
   * selected tab, numbered, indented by depth; `tab <window> <row>` selects that row and double-clicks it (it opens, its
   * children are loaded, its source is navigated to), then prints the rows again. Call it on the UI thread.
   */
  fun command(project: Project, args: String, out: PrintStream) {
    val managers = ToolWindowManager.getInstance(project).toolWindowIds.associateWith { ToolWindowManager.getInstance(project).getToolWindow(it)!!.contentManager } +
                   (HIERARCHY to HierarchyBrowserManager.getInstance(project).contentManager)
    val words = args.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) {
      for ((id, manager) in managers) {
        val tabs = manager.getContents().joinToString(", ") { (if (it === manager.getSelectedContent()) "*" else "") + it.displayName }
        out.println("$id: ${tabs.ifEmpty { "(no tabs)" }}")
      }
      return
    }
    val row = words.last().toIntOrNull()
    val name = (if (row != null) words.dropLast(1) else words).joinToString(" ")
    val (window, manager) = managers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }
      ?: return out.println("No tool window $name (tool windows: ${managers.keys.joinToString()})")
    val content = manager.getSelectedContent() ?: return out.println("$window has no tabs")
    val trees = trees(content.component)
    if (row != null) {
      val (tree, index) = rowAt(trees, row - 1) ?: return out.println("No row $row")
      tree.setSelectionRow(index)
      tree.expandRow(index)
      val bounds = tree.getRowBounds(index)
      val click = MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, bounds?.x ?: 0, bounds?.y ?: 0, 2, false, MouseEvent.BUTTON1)
      tree.mouseListeners.forEach { it.mouseClicked(click) }
    }
    print(window, content.displayName, trees, out)
  }

  private fun print(window: String, tab: String?, trees: List<JTree>, out: PrintStream) {
    out.println("[$window: $tab]")
    if (trees.all { it.rowCount == 0 }) out.println("  (empty)")
    var number = 0
    for (tree in trees) for (index in 0 until tree.rowCount) {
      val path = tree.getPathForRow(index)
      val node = path.lastPathComponent
      val shown = tree.cellRenderer?.getTreeCellRendererComponent(tree, node, tree.isRowSelected(index), tree.isExpanded(index),
                                                                  tree.model.isLeaf(node), index, false)
      val text = when (shown) {
        is com.intellij.ui.SimpleColoredComponent -> shown.toString()
        is JLabel -> shown.text
        else -> null
      }?.takeIf { it.isNotEmpty() } ?: node.toString()
      val depth = path.pathCount - (if (tree.isRootVisible) 1 else 2)
      val mark = if (tree.model.isLeaf(node)) "  " else if (tree.isExpanded(index)) "- " else "+ "
      out.println("${++number}. ${"  ".repeat(depth)}$mark$text")
    }
  }

  /** The visible trees of a tab, in the order they are laid out. */
  private fun trees(component: Component): List<JTree> = when {
    !component.isVisible -> emptyList()
    component is JTree -> listOf(component)
    component is Container -> component.components.flatMap(::trees)
    else -> emptyList()
  }

  private fun rowAt(trees: List<JTree>, row: Int): Pair<JTree, Int>? {
    var rest = row
    for (tree in trees) {
      if (rest in 0 until tree.rowCount) return tree to rest
      rest -= tree.rowCount
    }
    return null
  }
}
