// Stand-in for the host platform's HintUtil: the labels hints are made of; an error label is named ERROR_LABEL.
package com.intellij.codeInsight.hint

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.event.HyperlinkListener

object HintUtil {
  const val ERROR_LABEL = "errorLabel"

  /** The hint's text as HTML in the hint's font and text colour. */
  @JvmStatic
  fun prepareHintText(text: String, hintHint: com.intellij.ui.HintHint): String {
    val font = hintHint.textFont?.let { "font-family:'${it.family}';font-size:${it.size}pt;" } ?: ""
    val color = hintHint.textForeground?.let { String.format("color:#%06x;", it.rgb and 0xffffff) } ?: ""
    return "<html><body style=\"$font$color\">$text</body></html>"
  }

  @JvmStatic
  fun createInformationLabel(text: String, hyperlinkListener: HyperlinkListener?, mouseListener: java.awt.event.MouseListener?, updater: Any?): JComponent = JLabel(text)

  @JvmStatic
  fun createErrorLabel(text: String, hyperlinkListener: HyperlinkListener?, mouseListener: java.awt.event.MouseListener?): JComponent =
    JLabel(text).apply { name = ERROR_LABEL }
}
