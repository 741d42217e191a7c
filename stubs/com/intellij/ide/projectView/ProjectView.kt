// Stand-in for the host platform's ProjectView (a project service): the project tool window's tree, one pane here
// whose tree shows the project by name.
package com.intellij.ide.projectView

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

@Service(Service.Level.PROJECT)
class ProjectView(project: Project) {
  /** A view of the project as a tree. */
  class Pane(private val tree: JTree) {
    fun getTree(): JTree = tree
  }

  /** The pane shown now. */
  val currentProjectViewPane: Pane = Pane(JTree(DefaultMutableTreeNode(project.name)))

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectView = project.service()
  }
}
