// Stand-in for the host client's RdActionsSupport: maps IDE action ids to the backend's and back; the product
// registers one as an application service.
package com.jetbrains.rdclient.services

import com.intellij.openapi.application.ApplicationManager

abstract class RdActionsSupport {
  /** The backend's id of the IDE action [frontendActionId], null when the backend has none. */
  abstract fun getBackendActionIdOrNull(frontendActionId: String): String?

  /** The backend's id of the IDE action [frontendActionId]; the same id when the backend has no other. */
  fun getBackendActionId(frontendActionId: String): String = getBackendActionIdOrNull(frontendActionId) ?: frontendActionId

  /** The IDE action id of the backend's [backendActionId]. */
  abstract fun getFrontendActionId(backendActionId: String): String

  companion object {
    @JvmStatic
    fun getInstance(): RdActionsSupport = ApplicationManager.getApplication().getService(RdActionsSupport::class.java) ?: Same

    /** Used where the product registers none: every id is the same on both sides. */
    private object Same : RdActionsSupport() {
      override fun getBackendActionIdOrNull(frontendActionId: String): String = frontendActionId
      override fun getFrontendActionId(backendActionId: String): String = backendActionId
    }
  }
}
