/*
 * Starts a host in a temp sandbox and asks ViewRegistry for Swing views of three backend view
 * models, all under one lifetime. Each view follows later changes to its model. A rich text label
 * is wrapped in html. A progress panel hides its label and bar once the text is null and the
 * fraction is 1.0. A value editor with a popup takes its enabled state and tooltip from the model,
 * and opens a popup with the model's content only while enabled.
 */
package com.jetbrains.rider.ui.bindableUi

import com.intellij.ui.EngravedLabel
import com.jetbrains.ide.model.popups.RdRichTextMultiLineViewModel
import com.jetbrains.ide.model.popups.RdRichTextWithProgressViewModel
import com.jetbrains.ide.model.uiautomation.BeValueEditorWithCustomBeControlPopup
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bindable.ViewRegistry
import com.jetbrains.rd.ui.bindable.wrap
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.settings.startHost
import com.jetbrains.rider.ui.RiderProgressBar
import com.jetbrains.rider.ui.bindableUi.views.custom.ValueEditorWithCustomBeControlPopupControl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.JPanel

/** Views of backend-described UI, made by the binders the descriptor registers, follow their models. */
class BindableViewsTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `a rich text, a progress text and a value editor with a popup follow the backend's models`() {
    startHost(sandbox)
    val lifetime = LifetimeDefinition()
    val text = RdRichTextMultiLineViewModel("one")
    // The registry picks the binder by the model's type. The label's text is expected to be the
    // model's html, wrapped in an html tag.
    val textView = ViewRegistry.getInstance().getView(text, lifetime) as JLabel
    text.htmlTextBlock.set("one<br>two")
    assertTrue(textView.text.startsWith("<html>") && textView.text.contains("one<br>two"), textView.text)

    val progress = RdRichTextWithProgressViewModel()
    val progressView = ViewRegistry.getInstance().getView(progress, lifetime) as JPanel
    val label = progressView.components.filterIsInstance<EngravedLabel>().single()
    val bar = progressView.components.filterIsInstance<RiderProgressBar>().single()
    progress.htmlTextBlock.set("Indexing <b>App</b>")
    // With text set and a fraction of 0.25, both the engraved label and the progress bar show. A
    // null text with fraction 1.0 is expected to hide both.
    progress.fraction.set(0.25)
    assertTrue(label.isVisible && label.text.startsWith("<html>") && label.text.contains("Indexing <b>App</b>"), label.text)
    assertTrue(bar.isVisible)
    assertEquals(0.25, bar.fraction)
    progress.htmlTextBlock.set(null)
    progress.fraction.set(1.0)
    assertFalse(label.isVisible)
    assertFalse(bar.isVisible)

    val configuration = BeValueEditorWithCustomBeControlPopup("Release")
    configuration.popupContent.set(verticalGrid { label("Debug"); label("Release") })
    // The BeControl model is wrapped before lookup, and the view it gets is the custom popup
    // control showing the current value "Release".
    val editor = ViewRegistry.getInstance().getView(configuration.wrap(), lifetime) as ValueEditorWithCustomBeControlPopupControl
    assertEquals("Release", editor.valueLabel.text)
    configuration.enabled.set(false)
    configuration.tooltip.set("Pick a configuration")
    assertFalse(editor.isEnabled)
    assertEquals("Pick a configuration", editor.toolTipText)
    // While the model is disabled, no popup opens and showPopup returns null.
    assertNull(editor.showPopup())
    configuration.enabled.set(true)
    val popup = editor.showPopup()!!
    assertTrue(popup.isVisible)
    // The popup's components are the grid's two labels, in the order the model lists them.
    assertEquals(listOf("Debug", "Release"), popup.content.components.map { (it as JLabel).text })
    popup.cancel()
    // The popup is cancelled first, and ending the lifetime then releases all three views'
    // bindings.
    lifetime.terminate()
  }
}
