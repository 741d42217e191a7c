// Stand-in for the host platform's HintUtil: the labels hints are made of; an error label is named ERROR_LABEL.
package com.intellij.codeInsight.hint

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.event.HyperlinkListener

object HintUtil {
  const val ERROR_LABEL = "errorLabel"

  @JvmStatic
  fun createInformationLabel(text: String, hyperlinkListener: HyperlinkListener?, mouseListener: java.awt.event.MouseListener?, updater: Any?): JComponent = JLabel(text)

  @JvmStatic
  fun createErrorLabel(text: String, hyperlinkListener: HyperlinkListener?, mouseListener: java.awt.event.MouseListener?): JComponent =
    JLabel(text).apply { name = ERROR_LABEL }
}
