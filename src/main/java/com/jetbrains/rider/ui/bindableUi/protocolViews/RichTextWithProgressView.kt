/*
 * Builds a popup-title panel with an engraved HTML label in the center and a progress bar along
 * the bottom. Each part follows one view-model property for the whole binding lifetime. A null
 * text clears and hides the label, and a fraction of 1.0 or more hides the bar, so either part can
 * vanish independently as its property changes.
 */
package com.jetbrains.rider.ui.bindableUi.protocolViews

import com.intellij.ui.EngravedLabel
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.ide.model.popups.RdRichTextWithProgressViewModel
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.ui.RiderProgressBar
import com.jetbrains.rider.ui.customizeAsPopupTitle
import com.jetbrains.rider.utils.html
import javax.swing.JComponent

public class RichTextWithProgressView : ViewBinder<RdRichTextWithProgressViewModel> {
  public override fun bind(viewModel: RdRichTextWithProgressViewModel, lifetime: Lifetime): JComponent {
    // Both arguments set two-pixel gaps between the layout's regions.
    val panel: BorderLayoutPanel = BorderLayoutPanel(2, 2)
    val label: EngravedLabel = EngravedLabel()
    // These subscriptions are bound to the lifetime passed to bind, so they end with it.
    viewModel.htmlTextBlock.advise(lifetime) { htmlBlock -> updateLabel(label, htmlBlock) }
    label.customizeAsPopupTitle()
    panel.addToCenter(label)
    val progressBar: RiderProgressBar = RiderProgressBar()
    viewModel.fraction.advise(lifetime) { fraction -> updateProgress(progressBar, fraction) }
    panel.addToBottom(progressBar)
    // Making the panel non-opaque lets the popup background behind it show through.
    panel.setOpaque(false)
    return panel
  }

  private fun updateLabel(label: EngravedLabel, htmlBlock: String?): Unit {
    if (htmlBlock != null) {
      label.setText(html { body { +htmlBlock } }.toString())
    } else {
      label.setText("")
    }
    // Visibility follows nullness, so a null text also collapses the title.
    label.setVisible(htmlBlock != null)
    label.repaint()
  }

  private fun updateProgress(progressBar: RiderProgressBar, fraction: Double): Unit {
    // the bar is hidden once progress is complete
    progressBar.setVisible(fraction < 1.0)
    // The value is stored even when hidden, so 0.4 shows a bar at that fraction, while 1.0 keeps
    // the value but the bar stays invisible.
    progressBar.fraction = fraction
  }
}
