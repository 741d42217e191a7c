package com.jetbrains.rider.inspections.typeHierarchy.nodeDescriptors

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.pom.Navigatable
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeItem
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeView
import com.jetbrains.rider.inspections.typeHierarchy.elements.RiderTypeHierarchyElement

/** A type's node: its name, then its container in grey; going to it is asked of the backend. */
class RiderTypeHierarchyNodeDescriptor(
  project: Project,
  parentDescriptor: HierarchyNodeDescriptor?,
  private val element: RiderTypeHierarchyElement,
  isBase: Boolean
) : HierarchyNodeDescriptor(project, parentDescriptor, element, isBase), Navigatable {
  val itemId: Int get() = element.itemId
  val view: RdTypeHierarchyTreeView get() = element.view

  /** The item as the node last showed it. */
  private var shownItem: RdTypeHierarchyTreeItem? = null

  /** Whether the view's item differs from what the node shows. */
  fun hasChanges(): Boolean = element.item != shownItem

  override fun update(): Boolean {
    val changed = hasChanges()
    val item = element.item
    shownItem = item
    installIcon(changed)
    myHighlightedText = CompositeAppearance()
    myHighlightedText.ending.addText(item?.typeName ?: "", SimpleTextAttributes.REGULAR_ATTRIBUTES)
    item?.containerInfo?.let { myHighlightedText.ending.addText(" ($it)", getPackageNameAttributes()) }
    myName = myHighlightedText.text
    return changed
  }

  override fun navigate(requestFocus: Boolean) = element.navigate(requestFocus)

  override fun canNavigate(): Boolean = true

  override fun canNavigateToSource(): Boolean = true
}
