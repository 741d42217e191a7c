package com.jetbrains.rider.actions

import com.jetbrains.rdclient.services.uiContext.UiContextManager

/** Puts back the manager's usual source of not-ignored changes (every change) once the action's call is over. */
internal class RiderAsyncActionExecutionServiceWithExecutionAfterActionInlinedIgnoringContextChangeClosure(
  private val uiContextManager: UiContextManager
) : () -> Unit {
  override fun invoke() {
    uiContextManager.anyChangeExceptIgnoring = uiContextManager.anyChange
  }
}
