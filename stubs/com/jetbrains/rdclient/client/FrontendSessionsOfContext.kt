// Stand-in for the front-end client layer's lookup of the backend session serving a data context.
package com.jetbrains.rdclient.client

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientSessionsManager

/** The front-end session of the context's project; without a project, the application's only front-end session (null when there are none or several). */
fun getFrontendAppSession(dataContext: DataContext): ClientAppSession? {
  val project = CommonDataKeys.PROJECT.getData(dataContext)
  if (project != null && !project.isDefault) {
    ClientProjectSessionsManager.getInstance(project).getSessions(ClientKind.FRONTEND).firstOrNull()?.let { return it.appSession }
  }
  return ClientSessionsManager.getAppSessions(ClientKind.FRONTEND).singleOrNull()
}
