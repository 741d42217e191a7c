package com.jetbrains.rider.settings

import com.intellij.application.options.CodeStyleAbstractPanel
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.util.EmptyEditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.psi.codeStyle.CodeStyleSettings
import javax.swing.JComponent
import javax.swing.JPanel

/** The one tab of the code style page when no settings dialog of the backend is open (a headless run): it shows and changes nothing. */
class RiderCodeStyleMainPanelInitTabsClosure4(settings: CodeStyleSettings?) : CodeStyleAbstractPanel(settings) {
  private val panel = JPanel()

  override fun getTabTitle(): String = "Code Style"
  override fun apply(settings: CodeStyleSettings) {}
  override fun isModified(settings: CodeStyleSettings?): Boolean = false
  override fun getPanel(): JComponent = panel
  override fun resetImpl(settings: CodeStyleSettings) {}
  override fun createHighlighter(scheme: EditorColorsScheme): EditorHighlighter = EmptyEditorHighlighter(scheme.getAttributes(HighlighterColors.TEXT))
  override fun getFileType(): FileType = UnknownFileType.INSTANCE
  override fun getPreviewText(): String = ""
}
