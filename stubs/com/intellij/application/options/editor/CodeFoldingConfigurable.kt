// Stand-in for the host platform's Code Folding settings page: the sections the codeFoldingOptionsProvider
// extensions give, one under another; applying it tells EditorOptionsListener.FOLDING_CONFIGURABLE_TOPIC.
package com.intellij.application.options.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.SearchableConfigurable
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Shows only the providers' sections, unlike the platform's page, which also has its own general
 * options such as showing the folding outline.
 */
class CodeFoldingConfigurable : SearchableConfigurable {
  private val sections by lazy { CodeFoldingOptionsProvider.EP_NAME.extensionList }

  override fun getId() = ID
  override fun getDisplayName() = "Code Folding"

  override fun createComponent(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    for (section in sections) section.createComponent()?.let(::add)
  }

  override fun isModified() = sections.any { it.isModified }

  override fun apply() {
    for (section in sections) section.apply()
    ApplicationManager.getApplication().messageBus.syncPublisher(EditorOptionsListener.FOLDING_CONFIGURABLE_TOPIC).changesApplied()
  }

  override fun reset() = sections.forEach { it.reset() }
  override fun disposeUIResources() = sections.forEach { it.disposeUIResources() }

  companion object {
    const val ID = "editor.preferences.folding"
  }
}
