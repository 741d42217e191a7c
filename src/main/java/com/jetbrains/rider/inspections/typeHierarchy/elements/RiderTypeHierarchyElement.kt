package com.jetbrains.rider.inspections.typeHierarchy.elements

import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeItem
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeView
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rider.inspections.typeHierarchy.RiderTypeHierarchyHost
import javax.swing.Icon

/** A type in a view of a backend type hierarchy, by its item id; going to it is asked of the backend. */
class RiderTypeHierarchyElement(project: Project, val view: RdTypeHierarchyTreeView, val itemId: Int) : RiderTypeHierarchyElementBase(project) {
  /** The view's item now; null once the view no longer holds it. */
  val item: RdTypeHierarchyTreeItem? get() = view.items[itemId]

  override fun getName(): String? = item?.typeName

  override fun getPresentation(): ItemPresentation = object : ItemPresentation {
    override fun getPresentableText(): String? = name
    override fun getLocationString(): String? = item?.containerInfo
  }

  override fun getIcon(flags: Int): Icon? = item?.icon?.fromModel()

  override fun navigate(requestFocus: Boolean) = RiderTypeHierarchyHost.getInstance(project).fireNavigateTo(view, itemId, requestFocus)

  override fun canNavigate(): Boolean = true

  override fun canNavigateToSource(): Boolean = true
}
