// Stand-in for the RPC platform layer's project helpers: the project's protocol id and its early directory.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID

/** The folder the project was opened from, known before the solution is. */
val rdEarlyProjectDir = Key<String>("rdEarlyProjectDir")

private val rdProjectIdKey = Key<RdProjectId>("rdProjectId")

/** The id this project goes under on the protocol: made once, then the same for the project's life. */
fun Project.getOrCreateRdProjectId(): RdProjectId = synchronized(this) {
  getUserData(rdProjectIdKey) ?: RdProjectId(UUID.randomUUID().toString()).also { putUserData(rdProjectIdKey, it) }
}

/** The open project that goes under this id on the protocol, if any. */
fun RdProjectId.toProjectOrNull(): Project? =
  com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstOrNull { it.getUserData(rdProjectIdKey) == this }

/** The project's id on the protocol (made on first use). */
fun getRdProjectId(project: Project): RdProjectId = project.getOrCreateRdProjectId()

/** The open project that goes under this id; an error when none does. */
fun RdProjectId.toProject(): Project = toProjectOrNull() ?: error("No open project goes under $this")
