/*
 * An application service that mirrors window focus into each project's shell model over the
 * protocol. A global AWT listener, added at construction and removed in dispose, sets
 * isApplicationActive to true or false as project frames are activated or deactivated.
 * resolveShellModel walks from the event window to its project and that project's protocol, giving
 * up with null at any step that does not apply. tryActiveFrameForProject lets callers push the
 * active state for a project whose frame already has focus, and defers that update with
 * invokeLater.
 */
package com.jetbrains.rider.ideaInterop

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.ProjectFrameHelper
import com.intellij.ui.ComponentUtil
import com.intellij.util.getApplication
import com.jetbrains.rider.model.RdShellModel
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.protocolHostIfExists
import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.WindowEvent

@Service
class RiderFrameStateTracker : Disposable {

  /**
   * The listener holds this tracker and hands each event to the companion handler, so removal in
   * dispose needs this same instance.
   */
  private val windowEventHandler = AWTEventListener { ev -> handleWindowEvent(this, ev) }

  init {
    // Only window events are requested; the listener stays registered with the toolkit until
    // dispose runs.
    Toolkit.getDefaultToolkit().addAWTEventListener(windowEventHandler, AWTEvent.WINDOW_EVENT_MASK)
  }

  override fun dispose() {
    Toolkit.getDefaultToolkit().removeAWTEventListener(windowEventHandler)
  }


  /**
   * Returns null when the application is disposed, the window is not an IdeFrameImpl, its root is
   * not an IdeFrame, there is no frame helper or project, the project is the default one, or the
   * project has no protocol host.
   */
  private fun resolveShellModel(window: Window?): RdShellModel? {
    if (getApplication().isDisposed) {
      return null
    }
    if (window == null) {
      return null
    }

    if (window !is IdeFrameImpl) {
      return null
    }

    val ultimateParent = ComponentUtil.findUltimateParent(window)
    if (ultimateParent !is IdeFrame) {
      return null
    }

    val frameHelper = ProjectFrameHelper.getFrameHelper(window) ?: return null
    val project = frameHelper.project ?: return null

    if (project.isDefault) {
      return null
    }

    val protocol = project.protocolHostIfExists?.protocol ?: return null
    return protocol.rdShellModel
  }

  @Suppress("UsagesOfObsoleteApi")
  fun tryActiveFrameForProject(project: Project) {
    val wme = WindowManagerEx.getInstanceEx()

    val frameHelper = wme.findFrameFor(project)
    if (frameHelper !is ProjectFrameHelper) {
      return
    }

    if (frameHelper.frame.isActive) {
      // The model update is queued with invokeLater instead of running inside this call.
      getApplication().invokeLater {
        activateShellForProject(project)
      }
    }
  }

  companion object {
    fun getInstance(): RiderFrameStateTracker {
      val clazz = RiderFrameStateTracker::class.java
      // A missing service is reported with a RuntimeException naming the class, its class loader
      // and the current client id.
      return ApplicationManager.getApplication().getService(clazz)
        ?: throw RuntimeException("Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, client=${ClientId.currentOrNull})")
    }

    private fun handleWindowEvent(tracker: RiderFrameStateTracker, event: AWTEvent) {
      // Listener callbacks take a general AWTEvent, so the type is checked before the window id is
      // read.
      if (event !is WindowEvent) return

      // Window event ids other than activation and deactivation, such as opening or closing,
      // change nothing.
      if (event.id == WindowEvent.WINDOW_ACTIVATED) {
        tracker.resolveShellModel(event.window)?.isApplicationActive?.set(true)
      }
      else if (event.id == WindowEvent.WINDOW_DEACTIVATED) {
        tracker.resolveShellModel(event.window)?.isApplicationActive?.set(false)
      }
    }

    /**
     * The frame is not checked again here; a project without a protocol host is skipped, and
     * otherwise the active flag is set to true.
     */
    private fun activateShellForProject(project: Project) {
      val model = project.protocolHostIfExists
                    ?.protocol
                    ?.rdShellModel ?: return
      model.isApplicationActive.set(true)
    }
  }
}
