// Stand-in for the host platform's BaseProjectDirectories: the project's base folders, worked out when asked.
package com.intellij.openapi.project

import com.intellij.openapi.components.Service

@Service(Service.Level.PROJECT)
class BaseProjectDirectories(private val project: Project) {
  /** Whether base folders are being worked out; here they are worked out on request, so never in the background. */
  fun isProcessing(): Boolean = false

  companion object {
    @JvmStatic
    fun getInstance(project: Project): BaseProjectDirectories = project.getService(BaseProjectDirectories::class.java)
  }
}
