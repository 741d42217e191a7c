/*
 * The first createComponent builds one main panel, and later calls reuse it. isModified and reset
 * compare against modelSettings, while apply writes into settings. disposeUIResources drops the
 * panel, so the next createComponent builds a fresh one. Page ids are read from modelSettings on
 * every access.
 */
package com.jetbrains.rider.settings

import com.intellij.lang.Language
import com.intellij.psi.codeStyle.CodeStyleSettings
import javax.swing.JComponent
import javax.swing.JTabbedPane

/** A language's code style page: its tabs are the backend's code style pages the settings hold, shown by [RiderCodeStyleMainPanel]. */
class RiderCodeStyleConfigurable(private val language: Language, private val settings: CodeStyleSettings, private val modelSettings: CodeStyleSettings) :
  RiderCodeStyleConfigurableWrapper(), IRiderViewModelConfigurable {
  private var myPanel: RiderCodeStyleMainPanel? = null

  private val pages: Map<String, String>
    get() = modelSettings.getCustomSettings(RiderCustomCodeStyleSettings::class.java).pages

  /**
   * Gives each page id its position in the key order, for example ids A and B map to 0 and 1.
   */
  override val reSharperPagesMap: Map<String, Int>
    get() = pages.keys.withIndex().associate { it.value to it.index }

  override fun getReSharperPagesId(): Iterable<String> = pages.keys

  override fun selectTab(tabIndex: Int) {
    // Selects a tab in the first tabbed pane placed directly in the panel. Nothing happens before
    // createComponent or when there is no such pane.
    myPanel?.panel?.components?.filterIsInstance<JTabbedPane>()?.firstOrNull()?.selectedIndex = tabIndex
  }

  override fun getDisplayName(): String = language.displayName

  override fun createComponent(): JComponent = (myPanel ?: RiderCodeStyleMainPanel(language, settings, modelSettings).also { myPanel = it }).panel

  /**
   * False while no panel exists.
   */
  override fun isModified(): Boolean = myPanel?.isModified(modelSettings) == true

  override fun apply() {
    myPanel?.apply(settings)
  }

  override fun reset() {
    myPanel?.reset(modelSettings)
  }

  override fun disposeUIResources() {
    myPanel?.dispose()
    myPanel = null
  }
}
