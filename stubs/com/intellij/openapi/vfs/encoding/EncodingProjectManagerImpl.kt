// Stand-in for the host platform's EncodingProjectManagerImpl: a project's encoding options (whether new UTF-8 files get a BOM).
package com.intellij.openapi.vfs.encoding

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class EncodingProjectManagerImpl(val project: Project) {
  var addBOMForNewUtf8Files: Boolean = false

  fun shouldAddBOMForNewUtf8File(): Boolean = addBOMForNewUtf8Files

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EncodingProjectManagerImpl? = project.getService(EncodingProjectManagerImpl::class.java)
  }
}
