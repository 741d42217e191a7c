package com.jetbrains.rider.settings.codeStyle

import com.intellij.lang.Language
import com.intellij.ui.components.JBScrollPane
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.CodeStylePreview
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JTextArea

/** Builds the read-only view of a code-style page's sample code, showing the text the backend formats as options change. */
object PreviewFactory {
  fun build(lifetime: Lifetime, language: Language?, preview: CodeStylePreview): JComponent {
    val text = JTextArea().apply {
      isEditable = false
      font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
      name = language?.displayName?.let { "$it preview" } ?: "preview"
    }
    preview.text.advise(lifetime) {
      text.text = it
      text.caretPosition = 0
    }
    return JBScrollPane(text)
  }
}
