/*
 * A Swing menu item over an IDE action: labelled with the action's template text, or its id when
 * none is registered, and looked up again on each click.
 */
package com.jetbrains.rider.breadcrumbs

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.awt.event.ActionEvent
import javax.swing.AbstractAction

/** An item of a crumb's menu: runs the action [actionId] the backend named, in [project]. */
class BreadCrumbAction(private val actionId: String, private val project: Project) :
  AbstractAction(ActionManager.getInstance().getAction(actionId)?.templatePresentation?.text ?: actionId) {
  override fun actionPerformed(e: ActionEvent?) {
    val action = ActionManager.getInstance().getAction(actionId) ?: return
    // Only the project key gets an answer; every other data key is null.
    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    action.actionPerformed(AnActionEvent.createFromDataContext("Breadcrumbs", action.templatePresentation.clone(), context))
  }
}
