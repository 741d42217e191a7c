// Stand-in for the host platform's Settings action: opens the settings dialog with every page.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

class ShowSettingsAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) = perform(e.getData(CommonDataKeys.PROJECT) ?: ProjectManager.getInstance().defaultProject)

  companion object {
    @JvmStatic
    fun perform(project: Project) {
      ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
    }
  }
}
