/*
 * Writes every path through the IDE's main menu tree to a dump, one line per leaf. actionPerformed
 * hands writeMenuPaths to the inherited dump together with the ActionManagerEx instance.
 * writeMenuPaths gets its rows from collectMenuPaths, which builds the keymap action tree and
 * walks each top-level menu group depth-first through collectPaths, adding a separator row after
 * each group. Each row is then rendered by replacing action ids with their presentation text and
 * joining the items with " | ".
 */
package com.jetbrains.rider.internal.dump

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.ex.QuickListsManager
import com.intellij.openapi.keymap.impl.ui.ActionsTreeUtil
import com.intellij.openapi.keymap.impl.ui.Group
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.io.OutputStreamWriter

class DumpMenuPaths : DumpAction(RdClientDotnetBundle.message("action.menu.paths.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val actionManager = ActionManagerEx.getInstanceEx()
    dump(project, { writer: OutputStreamWriter ->
      writeMenuPaths(
        this,
        actionManager,
        writer
      )
    })
  }

  private fun collectMenuPaths(): List<Array<Any>> {
    val mainGroup = ActionsTreeUtil.createMainGroup(
      null, null,
      QuickListsManager.getInstance().allQuickLists
    )
    val allPaths: MutableList<Array<Any>> = ArrayList()
    for (child in mainGroup.children) {
      // Only the child whose string form equals the main menu title is descended into; every other
      // root of the tree is skipped.
      if (child.toString() == ActionsTreeUtil.getMainMenuTitle()) {
        for (g in (child as Group).children) {
          collectPaths(g, ArrayList(), allPaths)
          allPaths.add(arrayOf<Any>("============================="))
        }
      }
    }
    return allPaths
  }

  /**
   * One mutable path list is shared across the whole recursion: a String node is a leaf, so the
   * current path is copied, with nulls dropped, into allPaths; a Group recurses into its children.
   * For example, a group G holding the id "X" yields the row [G, "X"]. A Group with no children
   * produces no row.
   */
  private fun collectPaths(node: Any?, path: MutableList<Any?>, allPaths: MutableList<Array<Any>>) {
    if (node == null) {
      allPaths.add(
        path.filterNotNull().toTypedArray()
      )
      return
    }
    path.add(node)
    if (node is String) {
      collectPaths(null, path, allPaths)
    }
    if (node is Group) {
      for (child in node.children) {
        collectPaths(child, path, allPaths)
      }
    }
    // remove deletes the first element equal to node, restoring the path before the caller moves
    // on to the next sibling.
    path.remove(node)
  }

  companion object {
    private fun writeMenuPaths(menuPaths: DumpMenuPaths, actionManager: ActionManagerEx, writer: OutputStreamWriter
    ) {
      writer.append("=== Menu paths ===\n")
        .append('\n')
      for (path in menuPaths.collectMenuPaths()) {
        var res = ""
        var lastStr = ""
        for (item in path) {
          var str = item.toString()
          if (item is String) {
            val action = actionManager.getAction(item)
            if (action != null) {
              val text = action.templatePresentation.text
              if (text != null) {
                str = text
                lastStr = item
              }
            }
          }
          res += str + " | "
        }
        // Strips the trailing " | " separator; each emitted row, including separator rows, holds
        // at least one item, so the string is at least 3 characters long.
        res = res.substring(0, res.length - 3)
        // lastStr holds the id of the last item that resolved to an action with text, so a row
        // renders as "Group | Action text (actionId)".
        if (!lastStr.isEmpty()) {
          res += " ($lastStr)"
        }
        writer.append(res).append('\n')
      }
    }
  }
}
