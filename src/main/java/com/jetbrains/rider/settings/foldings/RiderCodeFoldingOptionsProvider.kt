package com.jetbrains.rider.settings.foldings

import com.intellij.application.options.editor.CodeFoldingOptionsProvider
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

/**
 * The group of checkboxes a [RiderCodeFoldingSettings] shows on the Code Folding settings page:
 * one for each option made with foldingCheckBox, then the rows [appendCustomRows] adds.
 */
abstract class RiderCodeFoldingOptionsProvider<T : RiderCodeFoldingSettings>(
  val settingsInstance: T,
  private val title: String
) : CodeFoldingOptionsProvider {
  private var panel: DialogPanel? = null

  open fun Panel.appendCustomRows() {}

  override fun createComponent(): JComponent = panel {
    group(title) {
      for (option in settingsInstance.options) {
        val text = option.title ?: continue
        row { checkBox(text).bindSelected({ option.isCollapsed }, { option.set(it) }) }
      }
      appendCustomRows()
    }
  }.also { panel = it }

  override fun isModified(): Boolean = panel?.isModified() ?: false

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  override fun disposeUIResources() {
    panel = null
  }

  companion object {
    /** The providers registered on the Code Folding page. */
    fun providers(): List<RiderCodeFoldingOptionsProvider<*>> =
      CodeFoldingOptionsProvider.EP_NAME.extensionList.filterIsInstance<RiderCodeFoldingOptionsProvider<*>>()
  }
}
