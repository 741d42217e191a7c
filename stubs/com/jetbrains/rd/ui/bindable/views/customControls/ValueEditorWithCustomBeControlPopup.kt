// Stand-in for the RPC UI layer's value editor whose button opens a popup of [popupWidth] x [popupHeight] with the
// backend's control in it.
package com.jetbrains.rd.ui.bindable.views.customControls

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BeValueEditorWithCustomBeControlPopup
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Point
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

open class ValueEditorWithCustomBeControlPopup(private val lifetime: Lifetime, private val popupWidth: Int, private val popupHeight: Int) :
  JPanel(BorderLayout()) {
  val valueLabel = JLabel()
  val popupButton = JButton("...")
  private var model: BeValueEditorWithCustomBeControlPopup? = null

  init {
    add(valueLabel, BorderLayout.CENTER)
    add(popupButton, BorderLayout.EAST)
    popupButton.addActionListener { showPopup() }
  }

  open fun init(model: BeValueEditorWithCustomBeControlPopup) {
    this.model = model
    model.text.advise(lifetime) { valueLabel.text = it }
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    popupButton.isEnabled = enabled
  }

  /** Opens the popup with the model's control; null when the model has none or the editor is disabled. */
  fun showPopup(): JBPopup? {
    val content = model?.popupContent?.valueOrNull ?: return null
    if (!isEnabled) return null
    val ld = LifetimeDefinition()
    lifetime.onTermination { ld.terminate() }
    val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(content.getView(ld), null)
      .setMinSize(Dimension(popupWidth, popupHeight)).createPopup()
    popup.addListener(object : JBPopupListener {
      override fun onClosed(event: LightweightWindowEvent) = ld.terminate()
    })
    popup.show(RelativePoint(this, Point(0, height)))
    return popup
  }
}
