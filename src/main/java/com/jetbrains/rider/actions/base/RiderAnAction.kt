/*
 * Base class for frontend actions tied to a backend action id. update runs on a background thread
 * and sets isEnabled from frontendUpdate, while actionPerformed logs, may record feature usage,
 * then forwards the call to the backend; both pass frontendActionId.
 */
package com.jetbrains.rider.actions.base

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.NlsActions
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import com.jetbrains.rdclient.actions.base.FrontendActionUpdateTrait
import com.jetbrains.rdclient.actions.base.backendActionPerformed
import com.jetbrains.rider.actions.RiderActionsOverrider

import javax.swing.Icon

abstract class RiderAnAction(val backendActionId: String,
                             @NlsActions.ActionText text: String? = null,
                             @NlsActions.ActionDescription description: String? = null,
                             icon: Icon? = null,
                             val featureId: String? = null
) : AnAction(text, description, icon), FrontendActionUpdateTrait, BackendActionTrait, DumbAware {

  companion object {
    private val logger = Logger.getInstance(RiderAnAction::class.java)
  }

  /**
   * Each constructed instance is stored in RiderActionsOverrider's riderActions under its
   * backendActionId.
   */
  init {
    RiderActionsOverrider.instance.riderActions[backendActionId] = this
  }

  // Registered action id, falling back to the backend id for unregistered actions
  protected val frontendActionId  by lazy { ActionManager.getInstance().getId(this) ?: backendActionId }

  /**
   * Returning BGT makes the platform call update on a background thread rather than the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    updatePresentation(frontendActionId, e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    logger.info("Executing ReSharper action '$backendActionId'")
    // Feature usage is recorded only when a featureId was given to the constructor.
    featureId?.let {
      FeatureUsageTracker.getInstance().triggerFeatureUsed(featureId)
    }
    backendActionPerformed(frontendActionId, e)
  }

  private fun updatePresentation(actionId: String, actionEvent: AnActionEvent) {
    val context = actionEvent.dataContext
    val presentation = actionEvent.presentation
    val place = actionEvent.place
    // frontendUpdate receives the presentation and may change it; its return value alone decides
    // isEnabled.
    presentation.isEnabled = frontendUpdate(actionId, context, actionEvent.presentation, place, actionEvent.inputEvent)
  }
}
