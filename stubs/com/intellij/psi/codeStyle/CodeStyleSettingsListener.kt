// Stand-in for the host platform's CodeStyleSettingsListener: told (as a project listener) when a project's code
// style settings change, for the whole project or for one file.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

class CodeStyleSettingsChangeEvent(val project: Project, val virtualFile: VirtualFile?)

fun interface CodeStyleSettingsListener {
  fun codeStyleSettingsChanged(event: CodeStyleSettingsChangeEvent)

  companion object {
    @JvmField
    val TOPIC = Topic(CodeStyleSettingsListener::class.java)
  }
}
