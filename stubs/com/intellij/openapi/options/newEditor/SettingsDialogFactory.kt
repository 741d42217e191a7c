// Stand-in for the host platform's SettingsDialogFactory: makes the settings dialog (an application service,
// which a plug-in may replace).
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.Component

open class SettingsDialogFactory {
  open fun create(project: Project?, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean): DialogWrapper =
    SettingsDialog(project, key, configurable, showApplyButton, showResetButton)

  open fun create(parent: Component, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean): DialogWrapper =
    SettingsDialog(parent, key, configurable, showApplyButton, showResetButton)

  /**
   * isModal is ignored here, so this dialog is built the same either way; the platform's factory
   * passes it on to the dialog it builds.
   */
  open fun create(project: Project, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?, isModal: Boolean): DialogWrapper =
    SettingsDialog(project, groups, configurable, filter)

  fun create(project: Project, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?): DialogWrapper =
    create(project, groups, configurable, filter, true)

  fun create(project: Project, groups: Array<ConfigurableGroup>, configurable: Configurable?, filter: String?): DialogWrapper =
    create(project, groups.toList(), configurable, filter, true)

  companion object {
    @JvmStatic
    fun getInstance(): SettingsDialogFactory = ApplicationManager.getApplication().getService(SettingsDialogFactory::class.java)
  }
}
