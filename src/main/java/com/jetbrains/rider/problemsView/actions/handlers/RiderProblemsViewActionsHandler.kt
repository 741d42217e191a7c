package com.jetbrains.rider.problemsView.actions.handlers

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProblemsViewActionBase
import com.jetbrains.rider.problemsView.views.ProblemsViewActionCategory

/**
 * Presents and runs one kind of action that a problem of the problems view offers.
 */
interface RiderProblemsViewActionsHandler {
  fun isApplicable(action: RdProblemsViewActionBase): Boolean

  /** The text of the action's link. */
  fun present(action: RdProblemsViewActionBase): String

  fun getPresentCategory(action: RdProblemsViewActionBase): ProblemsViewActionCategory

  fun execute(action: RdProblemsViewActionBase, project: Project)

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<RiderProblemsViewActionsHandler>("com.intellij.rider.problemsView.actionsHandler")

    /** The first handler for the action, or null when none takes it. */
    @JvmStatic
    fun findHandler(action: RdProblemsViewActionBase): RiderProblemsViewActionsHandler? =
      EP_NAME.extensionList.firstOrNull { it.isApplicable(action) }
  }
}
