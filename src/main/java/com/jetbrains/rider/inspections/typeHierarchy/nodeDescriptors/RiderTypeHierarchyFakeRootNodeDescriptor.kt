package com.jetbrains.rider.inspections.typeHierarchy.nodeDescriptors

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdTypeHierarchyTree
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeView
import javax.swing.Icon

/** The node above a view's top-level types when there are several: named after the session's type; its children are set on it. */
class RiderTypeHierarchyFakeRootNodeDescriptor(
  project: Project,
  private val tree: RdTypeHierarchyTree,
  val view: RdTypeHierarchyTreeView,
  private val rootIcon: Icon?
) : HierarchyNodeDescriptor(project, null, null, false) {
  override fun update(): Boolean {
    myName = tree.title
    icon = rootIcon
    return false
  }
}
