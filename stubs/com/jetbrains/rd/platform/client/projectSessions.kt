// Stand-in for the RPC platform layer's lookup of an application session's project session by the project's protocol id.
package com.jetbrains.rd.platform.client

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.toProjectOrNull

/** The session's project session of the open project that goes under [projectId], if any. */
fun ClientAppSession.getProjectSession(projectId: RdProjectId): ClientProjectSession? {
  val project = projectId.toProjectOrNull() ?: return null
  return projectSessions.firstOrNull { it.project === project }
}
