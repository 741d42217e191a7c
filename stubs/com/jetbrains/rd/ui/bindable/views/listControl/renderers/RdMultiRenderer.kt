// Stand-in for the RPC UI layer's renderer that keeps one component for rendering cells and one for editing them.
package com.jetbrains.rd.ui.bindable.views.listControl.renderers

import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import javax.swing.JComponent

abstract class RdMultiRenderer<C : JComponent, M> : ITreeGridRenderer<M> {
  private var renderer: C? = null
  private var editor: C? = null

  abstract fun getNewInstance(isEditor: Boolean, model: M): C

  abstract override fun reset(component: JComponent?, value: M, settings: RdCellSettings): C

  /** The editor's or the renderer's component, made on first use. */
  protected fun getElement(isEditor: Boolean, value: M): C =
    if (isEditor) editor ?: getNewInstance(true, value).also { editor = it }
    else renderer ?: getNewInstance(false, value).also { renderer = it }

  override fun resetCounter() {
    editor = null
  }
}
