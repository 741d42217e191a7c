// Stand-in for the host client's ActionCallPolicy: where an action runs, front end or backend, in a data context; an
// application service (the host's own policy when none is registered).
package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager

open class ActionCallPolicy {
  /** Without a project there is no backend: the front end alone; with one, the backend that has the solution. */
  open fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy =
    if (CommonDataKeys.PROJECT.getData(dataContext) == null) ActionCallStrategy.FrontendOnly else ActionCallStrategy.BackendOnly

  companion object {
    private val hostPolicy = ActionCallPolicy()

    @JvmStatic
    fun getInstance(): ActionCallPolicy =
      ApplicationManager.getApplication().getService(ActionCallPolicy::class.java) ?: hostPolicy
  }
}
