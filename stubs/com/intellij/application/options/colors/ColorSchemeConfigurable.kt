// Stand-in for the host platform's Color Scheme settings page: the global colour scheme chosen among the schemes, and
// semantic (rainbow) highlighting switched per language; applying it sets the global scheme (told on EditorColorsManager.TOPIC)
// and tells RainbowStateChangeListener.TOPIC the languages rainbow highlighting is on for.
package com.intellij.application.options.colors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.options.SearchableConfigurable
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel

class ColorSchemeConfigurable : SearchableConfigurable {
  private val schemes = JComboBox(EditorColorsManager.getInstance().schemeNames.toTypedArray())
  private val rainbow = JCheckBox("Semantic highlighting for C#")

  override fun getId() = ID
  override fun getDisplayName() = "Color Scheme"

  override fun createComponent(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    add(schemes)
    add(rainbow)
    reset()
  }

  override fun isModified() = schemes.selectedItem != EditorColorsManager.getInstance().globalScheme.name || rainbow.isSelected != isRainbowOn()

  override fun apply() {
    val manager = EditorColorsManager.getInstance()
    if (schemes.selectedItem != manager.globalScheme.name) manager.globalScheme = manager.getScheme(schemes.selectedItem as String)
    languages = if (rainbow.isSelected) mutableSetOf(RAINBOW_LANGUAGE) else mutableSetOf()
    ApplicationManager.getApplication().messageBus.syncPublisher(RainbowStateChangeListener.TOPIC).onRainbowStateChanged(manager.globalScheme, languages)
  }

  override fun reset() {
    schemes.selectedItem = EditorColorsManager.getInstance().globalScheme.name
    rainbow.isSelected = isRainbowOn()
  }

  companion object {
    const val ID = "reference.settingsdialog.IDE.editor.colors"
    private const val RAINBOW_LANGUAGE = "C#"

    /** The languages rainbow highlighting is on for (none until switched on). */
    private var languages = mutableSetOf<String>()

    private fun isRainbowOn() = RAINBOW_LANGUAGE in languages
  }
}
