package com.jetbrains.rider.inspections.typeHierarchy.elements

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdTypeHierarchyTree
import com.jetbrains.rd.util.lifetime.Lifetime

/** The type a backend session's hierarchy is for: the session's id and tree, alive while the session is. */
class RiderTypeHierarchyRootElement(
  project: Project,
  val lifetime: Lifetime,
  val sessionId: Int,
  val tree: RdTypeHierarchyTree
) : RiderTypeHierarchyElementBase(project) {
  override fun getName(): String = tree.title
}
