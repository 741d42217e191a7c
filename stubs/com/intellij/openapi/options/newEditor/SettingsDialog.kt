// Stand-in for the host platform's settings dialog: shows one page (the one selected, else the list of pages),
// resets it from its settings when shown and applies it on OK when it was modified.
package com.intellij.openapi.options.newEditor

import com.intellij.ide.ui.search.SearchUtil
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.Component
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

open class SettingsDialog : DialogWrapper {
  val configurable: Configurable?
  val groups: List<ConfigurableGroup>

  constructor(project: Project?, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?) : super(project, true) {
    this.groups = groups
    this.configurable = configurable
    title = configurable?.displayName ?: "Settings"
    init()
  }

  constructor(project: Project?, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean) : super(project, true) {
    this.groups = emptyList()
    this.configurable = configurable
    title = configurable.displayName
    init()
  }

  constructor(parent: Component, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean) :
    this(null as Project?, key, configurable, showApplyButton, showResetButton)

  override fun createCenterPanel(): JComponent? {
    val page = configurable
    if (page != null) {
      val component = page.createComponent()
      page.reset()
      return component
    }
    return JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      for (c in SearchUtil.expand(groups.toTypedArray())) add(JLabel(c.displayName))
    }
  }

  override fun doOKAction() {
    val page = configurable
    try {
      if (page != null && page.isModified) page.apply()
    }
    catch (e: ConfigurationException) {
      com.intellij.idea.HostConsole.output.println("${e.title}: ${e.message}")
      return
    }
    super.doOKAction()
  }

  override fun dispose() {
    configurable?.disposeUIResources()
    super.dispose()
  }
}
