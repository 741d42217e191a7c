// Stand-in for the RPC UI layer's list and tree-grid controls: renderers of cells of backend-described values, and
// views that also give a cell renderer or a toolbar action.
package com.jetbrains.rd.ui.bindable.views.listControl

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/** How a cell is shown: as its editor or its renderer, and its state. */
data class RdCellSettings(val isEditor: Boolean, val isSelected: Boolean, val hasFocus: Boolean, val isExpanded: Boolean, val isEnabled: Boolean,
                          val isHovered: Boolean)

/** Shows cells of values of type [T]. */
interface ITreeGridRenderer<T> {
  /** The component that shows [value] in a cell of [component]. */
  fun reset(component: JComponent?, value: T, settings: RdCellSettings): JComponent
  fun isEditable(): Boolean = false
  fun containsEditor(model: T): Boolean = false
  /** Forgets what the renderer counted for the cell being edited. */
  fun resetCounter() {}
}

interface IRendererOwner<T> {
  fun getRenderer(viewModel: T): ITreeGridRenderer<T>
}

interface IActionOwner<T> {
  fun getAction(lifetime: Lifetime, viewModel: T): AnAction
}
