package com.jetbrains.rider.problemsView.views

import com.intellij.analysis.problemsView.toolWindow.ProblemsView
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.treeStructure.Tree
import com.jetbrains.rd.ide.model.RdProblemsViewActionBase
import com.jetbrains.rider.problemsView.RiderProblem
import com.jetbrains.rider.problemsView.actions.handlers.RiderProblemsViewActionsHandler
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * The problems view's tab of toolset and environment problems: each problem the front end reports, under it the actions
 * it offers as their handlers present them; a double click on an action runs it with its handler.
 */
@Service(Service.Level.PROJECT)
class RiderToolsetProblemsView(private val project: Project) {
  companion object {
    fun getInstance(project: Project): RiderToolsetProblemsView = project.service()
  }

  /** An action of a problem, shown by the text and category its handler gives (its title when no handler takes it). */
  private class ActionNode(val action: RdProblemsViewActionBase) {
    override fun toString(): String {
      val handler = RiderProblemsViewActionsHandler.findHandler(action) ?: return action.title
      val category = if (handler.getPresentCategory(action) == ProblemsViewActionCategory.POSSIBLE_SOLUTION) "Possible solution" else "More info"
      return "$category: ${handler.present(action)}"
    }
  }

  private val root = DefaultMutableTreeNode()
  private val tree = Tree(DefaultTreeModel(root)).apply {
    isRootVisible = false
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount != 2) return
        val action = (selectionPath?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? ActionNode ?: return
        RiderProblemsViewActionsHandler.findHandler(action.action)?.execute(action.action, project)
      }
    })
  }

  /** Shows [problems] on the tab (made on first use), in place of those shown before. Call it on the UI thread. */
  fun show(problems: List<RiderProblem>) {
    root.removeAllChildren()
    for (problem in problems) {
      val node = DefaultMutableTreeNode("${problem.attentionKind}: ${problem.title} (${problem.subsystem}): ${problem.description}")
      problem.actions.forEach { node.add(DefaultMutableTreeNode(ActionNode(it))) }
      root.add(node)
    }
    (tree.model as DefaultTreeModel).reload()
    for (row in tree.rowCount - 1 downTo 0) tree.expandRow(row)
    val manager = ProblemsView.getToolWindow(project)?.contentManager ?: return
    if (manager.getContents().none { it.displayName == RiderProblemsViewToolwindowUtils.TOOLSET_TAB }) {
      val content = manager.factory.createContent(tree, RiderProblemsViewToolwindowUtils.TOOLSET_TAB, false)
      manager.addContent(content, manager.contentCount)
      manager.setSelectedContent(content)
    }
  }
}
