// Stand-in for the host platform's CodeStyle: the code style settings of a project (one set per project here), and a file's indent options.
package com.intellij.application.options

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.CodeStyleSettings

object CodeStyle {
  @Service(Service.Level.PROJECT)
  class ProjectSettingsHolder {
    val settings = CodeStyleSettings()
  }

  @JvmStatic
  fun getSettings(project: Project): CodeStyleSettings = project.getService(ProjectSettingsHolder::class.java)!!.settings

  /** The indent options of [file]: those the registered file indent options providers give it, else its file type's (read under a read action). */
  @JvmStatic
  fun getIndentOptions(file: com.intellij.psi.PsiFile): com.intellij.psi.codeStyle.CommonCodeStyleSettings.IndentOptions =
    com.intellij.openapi.application.ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable {
      com.intellij.psi.codeStyle.FileIndentOptionsProvider.getIndentOptions(getSettings(file.project), file, false)
    })
}
