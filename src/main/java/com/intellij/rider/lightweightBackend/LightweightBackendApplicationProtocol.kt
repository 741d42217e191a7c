package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.application
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.protocolError

/**
 * Gives access to the instance of [ProtocolManager] for the multi-backend implementation.
 */
val Application.lightweightProtocolManager: ProtocolManager
  get() = getUserData(LightweightBackendProtocolKeys.lightweightProtocolManagerKey) ?: protocolError("application")

/**
 * Throws rather than returning null: the project's own error if it has one, otherwise "Project is
 * NULL" for a null receiver.
 */
val Project?.lightweightProtocolHost: IProtocolHost
  get() =
    lightweightProtocolHostIfExists
    ?: this?.protocolError("project")
    ?: error("Project is NULL")

/**
 * Returns null only for a real project without a stored host; a null or default project always
 * resolves to the application's first lightweight host.
 */
val Project?.lightweightProtocolHostIfExists: IProtocolHost?
  get() =
    when {
      // Without a real project, fall back to the first application-level lightweight protocol host
      this == null || isDefault ->
        ProjectManager.getInstance().openProjects.any { !it.isDisposed && it.isInitialized }.also {
          // Open, initialized projects are logged as an error but the application host is still
          // returned.
          if (it) fileLogger()
            .error("There are opened projects, use their protocols instead")
        }.let { application.lightweightProtocolManager.protocolHostsFlow.first() }
      else -> getUserData(LightweightBackendProtocolKeys.lightweightProtocolHostKey)
    }

/**
 * A message stored under the error key takes precedence over the generic "No protocolHost" text.
 */
private fun UserDataHolder.raiseMissingProtocolHost(requestedObject: String): Nothing =
  error(this.getUserData(LightweightBackendProtocolKeys.lightweightProtocolManagerErrorKey) ?: "No protocolHost for the $requestedObject")
