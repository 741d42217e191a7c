package com.jetbrains.rider.refactorings.Pages

import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** The page shown when no provider can show the backend's page: the user can only go on with what the backend chose. */
class FeelLuckyControl : JPanel(BorderLayout()), IRefactoringPage {
  private val label = JLabel(RdClientDotnetBundle.message("FeelLuckyControl.text"))

  init {
    add(label, BorderLayout.CENTER)
  }

  override fun getFocusableComponent(): JComponent = this

  override fun isVerticallyStretchable() = false

  override fun isHorizontallyStretchable() = true
}
