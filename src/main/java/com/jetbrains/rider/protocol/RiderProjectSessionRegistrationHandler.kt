/*
 * Project service with an overridable hook taking a project, its solution and a client project
 * session. The base hook does nothing, so any behavior comes from a subclass registered as the
 * service.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.jetbrains.rd.ide.model.Solution

open class RiderProjectSessionRegistrationHandler {

  open fun handleRegisteredSession(project: ProjectImpl, solution: Solution, projectSession: ClientProjectSession) { }

  companion object {
    /**
     * Returns whichever implementation is registered as this project's service.
     */
    fun getInstance(project: Project): RiderProjectSessionRegistrationHandler{
      return project.service<RiderProjectSessionRegistrationHandler>()
    }
  }
}
