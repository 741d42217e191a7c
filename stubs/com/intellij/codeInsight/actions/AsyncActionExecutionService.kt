// Stand-in for the host platform's AsyncActionExecutionService: runs an action and then a block once the action's
// work (which may go on after the call returns) is done; by default that is at once.
package com.intellij.codeInsight.actions

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

open class AsyncActionExecutionService {
  open fun withExecutionAfterAction(actionId: String, mainActionCallBlock: () -> Unit, onAfterAsyncActionExecute: () -> Unit) {
    mainActionCallBlock()
    onAfterAsyncActionExecute()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): AsyncActionExecutionService = project.service()
  }
}
