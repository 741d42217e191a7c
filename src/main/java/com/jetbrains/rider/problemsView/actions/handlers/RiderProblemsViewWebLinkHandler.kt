/*
 * Handles web-link actions of problems-view items: it takes only actions of the link type, shows
 * them under more info with the link's own title, and opens the link's URL for the project.
 */
package com.jetbrains.rider.problemsView.actions.handlers

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProblemsViewActionBase
import com.jetbrains.rd.ide.model.RdProblemsViewWebLink
import com.jetbrains.rider.problemsView.views.ProblemsViewActionCategory

/**
 * Opens the page a problems-view link names in the browser: a link to read more about the problem.
 */
class RiderProblemsViewWebLinkHandler : RiderProblemsViewActionsHandler {
  override fun isApplicable(action: RdProblemsViewActionBase): Boolean = action is RdProblemsViewWebLink

  override fun present(action: RdProblemsViewActionBase): String = action.title

  override fun getPresentCategory(action: RdProblemsViewActionBase): ProblemsViewActionCategory = ProblemsViewActionCategory.MORE_INFO

  override fun execute(action: RdProblemsViewActionBase, project: Project) {
    // Execution does not depend on isApplicable having been checked first; an action of any other
    // type throws IllegalStateException here before anything is opened.
    check(action is RdProblemsViewWebLink) { "action is not a ${RdProblemsViewWebLink::class.simpleName}" }
    BrowserUtil.browse(action.url, project)
  }
}
