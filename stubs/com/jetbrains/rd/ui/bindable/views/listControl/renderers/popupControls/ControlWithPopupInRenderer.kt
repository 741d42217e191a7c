// Stand-in for the RPC UI layer's cell component that shows a value and, when edited, opens a popup on a click.
package com.jetbrains.rd.ui.bindable.views.listControl.renderers.popupControls

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.LayoutManager
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel

abstract class ControlWithPopupInRenderer(layout: LayoutManager, private val model: BeControl) : JPanel(layout) {
  private var valueLifetime: LifetimeDefinition? = null
  private var valueView: JComponent? = null
  private var isEditor = false

  /** The popup to show, its content bound to [ld], which ends when the popup closes. */
  abstract fun getPopup(ld: LifetimeDefinition, controlWithPopupInRenderer: ControlWithPopupInRenderer): JBPopup?

  init {
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (isEditor && isEnabled) showPopup()
      }
    })
  }

  /** Shows [value]'s view in place of the one before. */
  open fun setValue(value: BeControl, settings: RdCellSettings) {
    valueLifetime?.terminate()
    valueView?.let { remove(it) }
    val lifetime = LifetimeDefinition().also { valueLifetime = it }
    valueView = value.getView(lifetime).also { add(it) }
  }

  /** Prepares the cell for [model]; an editor opened by a click ([clickCount] > 0) opens its popup at once. */
  fun init(model: BeControl, isEditor: Boolean, clickCount: Int) {
    this.isEditor = isEditor
    if (isEditor && clickCount > 0 && isEnabled) showPopup()
  }

  /** Opens the popup under this cell; returns it, null when there is none to show. */
  fun showPopup(): JBPopup? {
    val ld = LifetimeDefinition()
    val popup = getPopup(ld, this) ?: return null.also { ld.terminate() }
    popup.addListener(object : JBPopupListener {
      override fun onClosed(event: LightweightWindowEvent) = ld.terminate()
    })
    popup.show(RelativePoint(this, Point(0, height)))
    return popup
  }
}
