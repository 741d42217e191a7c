/*
 * Extension properties that resolve the protocol host, and its protocol, for the application or a
 * project from user data, and throw with a stored or generic message when none is set.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import java.lang.invoke.MethodHandles

val Application.protocolManager: ProtocolManager
  get() = getUserData(ProtocolKeys.protocolManagerKey)
          ?: protocolError("application")


@DelicateRiderApi
val Project?.protocolHostOrFirstExistentForDefault: IProtocolHost
  get() {
    return when {
      // A default project has no host of its own, so it borrows the first host of the
      // application's protocol manager.
      this?.isDefault == true -> application.protocolManager.protocolHosts.first()
      else -> this.protocolHost
    }
  }

@DelicateRiderApi
val Project?.protocolOrFirstExistentForDefault: IProtocol
  get() = protocolHostOrFirstExistentForDefault.protocol

val Project?.protocol: IProtocol
  get() = protocolHost.protocol

val Project?.protocolHost: IProtocolHost
  get() = this.protocolHostIfExists ?: (this?.protocolError("project") ?: error("Project is NULL"))

val Project?.protocolHostIfExists: IProtocolHost?
  get() {
    val project = this
    // A null or default project falls back to the application's hosts; when initialized open
    // projects exist, this only logs an error and still returns that host.
    return if (project == null || project.isDefault) {
      val projectManager = ProjectManager.getInstance()
      if (projectManager.openProjects.any { !it.isDisposed && it.isInitialized }) {
        Logger.getInstance(MethodHandles.lookup().lookupClass())
          .error("There are opened projects, use their protocols instead")
      }
      application.protocolManager.protocolHostsFlow.first()
    } else {
      project.getUserData(ProtocolKeys.protocolHostKey)
    }
  }


fun UserDataHolder.protocolError(requestedObject: String): Nothing {
  // The return type is Nothing, so callers can use it on the right of an elvis.
  val errorMessage = getUserData(ProtocolKeys.protocolManagerErrorKey) ?: "No protocolHost for the $requestedObject"
  error(errorMessage)
}
