// Stand-in for the host platform's content root entity of a module (a folder whose files belong to the project).
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface ContentRootEntity : WorkspaceEntity {
  val url: VirtualFileUrl
}

/** An url excluded from the project's files. */
interface ExcludeUrlEntity : WorkspaceEntity {
  val url: VirtualFileUrl
}

/** A module of the project: its name and its content roots. */
interface ModuleEntity : WorkspaceEntity {
  val name: String
  val contentRoots: List<ContentRootEntity>
}
