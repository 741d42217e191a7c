/*
 * Abstract RiderAnAction whose frontend check always passes and whose update disables the action
 * only when no project is present.
 */
package com.jetbrains.rider.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.NlsActions

import java.awt.event.InputEvent

import javax.swing.Icon

abstract class RiderContextAwareAnAction(backendId: String,
                                          @NlsActions.ActionText text: String? = null,
                                          @NlsActions.ActionDescription description: String? = null,
                                          icon: Icon? = null,
                                          featureId: String? = null) :
    RiderAnAction(backendId, text, description, icon, featureId) {

  /**
   * Always true, so any caller of frontendUpdate treats this action as available.
   */
  override fun frontendUpdate(frontendActionId: String, dataContext: DataContext, presentation: Presentation?, place: String, inputEvent: InputEvent?): Boolean {
    return true
  }

  /**
   * Replaces RiderAnAction.update without calling super, so updatePresentation and frontendUpdate
   * are not run here; with a project the presentation is left unchanged.
   */
  override fun update(e: AnActionEvent) {
    if (e.project == null) {
      e.presentation.isEnabled = false
      return
    }
  }

}
