// Stand-in for the host platform's module roots: a module's content entries, each with the excluded urls of the
// workspace model under it.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ExcludeUrlEntity

class ContentEntry(val url: String, val excludeFolderUrls: List<String>)

/** A copy of a module's roots; dispose it when done. */
class ModifiableRootModel(val contentEntries: Array<ContentEntry>) {
  var isDisposed = false
    private set

  fun dispose() {
    isDisposed = true
  }
}

class ModuleRootManager private constructor(private val module: Module) {
  val modifiableModel: ModifiableRootModel
    get() {
      val excludes = WorkspaceModel.getInstance(module.project).currentSnapshot.entities(ExcludeUrlEntity::class.java).map { it.url.url }.toList()
      return ModifiableRootModel(module.entity.contentRoots.map { root ->
        ContentEntry(root.url.url, excludes.filter { it.startsWith(root.url.url + "/") })
      }.toTypedArray())
    }

  companion object {
    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}
