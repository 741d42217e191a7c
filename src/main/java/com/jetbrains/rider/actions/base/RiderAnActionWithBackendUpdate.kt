/*
 * RiderAnAction variant whose update can only disable the action; it never sets isEnabled to true
 * itself.
 */
package com.jetbrains.rider.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.NlsActions

import javax.swing.Icon

open class RiderAnActionWithBackendUpdate(backendId: String,
                                          @NlsActions.ActionText text: String? = null,
                                          @NlsActions.ActionDescription description: String? = null,
                                          icon: Icon? = null,
                                          featureId: String? = null) :
    RiderAnAction(backendId, text, description, icon, featureId) {
  override fun update(e: AnActionEvent) {
    // With no project, the || stops before frontendUpdate is called and the action is disabled.
    if (e.project == null || !frontendUpdate(frontendActionId, e.dataContext, e.presentation, e.place, e.inputEvent)) {
      e.presentation.isEnabled = false
    }
  }
}
