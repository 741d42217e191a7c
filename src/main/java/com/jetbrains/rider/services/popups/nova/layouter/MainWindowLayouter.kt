/*
 * Each popup's lifetime is passed to a new DockingLayouter that centres the popup on both axes
 * over the project's suggested parent window. The suggested window is looked up again for every
 * popup, so the anchor follows the window in use at that moment.
 */
package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import java.awt.Point

/** Places popups in the middle of the project's main window (of the screen, when it has none). */
@Service(Service.Level.PROJECT)
class MainWindowLayouter(private val project: Project) {
  companion object {
    fun getInstance(project: Project): MainWindowLayouter = project.service()
  }

  val centeredSource: PopupLayouterSource = SimplePopupLayouterSource({ lifetime ->
    val window = WindowManager.getInstance().suggestParentWindow(project)
    // With no suggested window, the anchor is the screen rectangle found for point (0, 0), and the
    // layouter gets a null window.
    val anchor = if (window != null) StaticAnchoringRect.fromWindow(window) else StaticAnchoringRect(getScreenRectangle(Point(0, 0)))
    DockingLayouter(lifetime, anchor, listOf(Anchoring2D(Anchoring.Center, Anchoring.Center)), project, window)
  }, "MainWindowCenteredLayouter")
}
