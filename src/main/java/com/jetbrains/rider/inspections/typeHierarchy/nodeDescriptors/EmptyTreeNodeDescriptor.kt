package com.jetbrains.rider.inspections.typeHierarchy.nodeDescriptors

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.rider.inspections.RdClientDotNetInspectionsBundle

/** The node shown when a built view has no types. */
class EmptyTreeNodeDescriptor(project: Project) : HierarchyNodeDescriptor(project, null, null, false) {
  override fun update(): Boolean {
    myName = RdClientDotNetInspectionsBundle.message("type.hierarchy.empty")
    return false
  }
}
