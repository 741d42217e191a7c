/*
 * Builds a label that shows the view model's HTML text block. Each new value is wrapped in html
 * and body tags and the label is redrawn, for as long as the lifetime passed to bind lasts.
 */
package com.jetbrains.rider.ui.bindableUi.protocolViews

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.popups.RdRichTextMultiLineViewModel
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.utils.html
import javax.swing.JComponent

public class RichTextMultiLineView : ViewBinder<RdRichTextMultiLineViewModel> {
  public override fun bind(viewModel: RdRichTextMultiLineViewModel, lifetime: Lifetime): JComponent {
    val label: JBLabel = JBLabel()
    // Five pixels of empty padding on the left and right, and none above or below.
    label.setBorder(JBUI.Borders.empty(0, 5, 0, 5))
    viewModel.htmlTextBlock.advise(lifetime) { htmlBlock -> updateLabel(label, htmlBlock) }
    return label
  }

  private fun updateLabel(label: JBLabel, htmlBlock: String): Unit {
    label.setText(html { body { +htmlBlock } }.toString())
    label.repaint()
  }
}
