/*
 * Runs on the EDT with each id list the backend sends, setting REMOTE_UPDATE_KEY on every action
 * found through ActionManager; unknown ids are only logged.
 */
package com.jetbrains.rider.actions

import com.intellij.openapi.actionSystem.ActionManager

// Marks every listed action as requiring its update from the backend
internal class RiderBackendOverridesRegistrarExtensionCreatedClosure : suspend (List<String>) -> Unit {
  override suspend fun invoke(ids: List<String>) {
    val actionManager = ActionManager.getInstance()
    ids.forEach {
      val action = actionManager.getAction(it)
      if (action == null) {
        logger.warn("Failed to find action with id $it")
        // This skips only the current id; the remaining ids are still processed.
        return@forEach
      }
      logger.trace("Registered action $it as requiring backend update")
      action.templatePresentation.putClientProperty(REMOTE_UPDATE_KEY, true)
    }
  }
}
