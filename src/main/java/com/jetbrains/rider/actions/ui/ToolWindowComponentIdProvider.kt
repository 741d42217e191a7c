/*
 * Converts between a tool window and an id made of the project's id and the tool window's id, in
 * both directions. createComponentId takes the tool window from a data context. tryGetComponent
 * resolves an id back through the client session's project session, its project and that project's
 * tool window manager, and returns null as soon as any step finds nothing.
 */
package com.jetbrains.rider.actions.ui

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.ToolWindowComponentId
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.ComponentIdOwner
import com.jetbrains.rd.ui.ComponentIdProvider
import java.awt.Component

class ToolWindowComponentIdProvider :
  ComponentIdProvider<ToolWindowComponentId>,
  ComponentIdOwner {

  override fun createComponentId(dataContext: DataContext): ComponentId? {
    val toolWindow = PlatformDataKeys.TOOL_WINDOW.getData(dataContext) ?: return null
    return ToolWindowComponentId(getRdProjectId(toolWindow.project), toolWindow.id)
  }

  override fun tryGetComponent(componentId: ComponentId, session: ClientAppSession, parentComponent: Component?): Component? {
    if (componentId !is ToolWindowComponentId) return null

    val projectSession = session.getProjectSession(componentId.projectId) ?: return null
    val project = projectSession.project ?: return null
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(componentId.id) ?: return null

    // Uses the selected content's component if there is one, else the whole tool window component;
    // a component flagged visible but not actually on screen is rejected, while one flagged
    // invisible is still returned.
    val component = toolWindow.getContentManager().getSelectedContent()?.component ?: toolWindow.component
    if (component.isVisible && !UIUtil.isShowing(component))
      return null
    return component
  }
}
