// Stand-in for the host platform's tool windows: a project's ToolWindowManager keeps them by id; each shows its content manager's selected content in its own component.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * An enum in this stub, while the platform's ToolWindowAnchor is a class that holds these four
 * anchors as constants.
 */
enum class ToolWindowAnchor { TOP, LEFT, BOTTOM, RIGHT }


@Service(Service.Level.PROJECT)
open class ToolWindowManager(private val project: Project) {
  private val toolWindows = LinkedHashMap<String, ToolWindow>()

  @Synchronized
  fun getToolWindow(id: String?): ToolWindow? = toolWindows[id]

  val toolWindowIds: Array<String> @Synchronized get() = toolWindows.keys.toTypedArray()

  /** Registers a hidden tool window under [id]; it goes away with [parentDisposable]. */
  @Synchronized
  fun registerToolWindow(id: String, canCloseContent: Boolean, anchor: ToolWindowAnchor, parentDisposable: Disposable,
                         canWorkInDumbMode: Boolean, secondary: Boolean): ToolWindow {
    require(id !in toolWindows) { "Tool window $id is already registered" }
    // canCloseContent, canWorkInDumbMode and secondary are ignored here, while the platform
    // applies them to the window it registers.
    val toolWindow = ToolWindowImpl(project, id, anchor)
    toolWindows[id] = toolWindow
    Disposer.register(parentDisposable) { unregisterToolWindow(id) }
    return toolWindow
  }

  @Synchronized
  fun unregisterToolWindow(id: String) {
    toolWindows.remove(id)
  }

  private class ToolWindowImpl(private val project: Project, private val id: String, private val anchor: ToolWindowAnchor) : ToolWindow {
    private val component: JComponent = JPanel(BorderLayout()).apply { isVisible = false }
    override fun getProject() = project
    override fun getId() = id
    override fun getAnchor() = anchor
    override fun getComponent() = component
    private val contentManager = ContentManager { selected ->
      component.removeAll()
      selected?.let { component.add(it.component, BorderLayout.CENTER) }
    }

    override fun getContentManager() = contentManager
    override fun isVisible() = component.isVisible
    override fun show() { component.isVisible = true }
    override fun hide() { component.isVisible = false }
    override fun activate(runnable: Runnable?) {
      show()
      // where the console is the UI, the user sees which tab the tool window shows
      if (!com.intellij.openapi.application.ApplicationManager.getApplication().isHeadlessEnvironment)
        com.intellij.idea.HostConsole.output.println("Tool window $id shows: ${contentManager.getSelectedContent()?.displayName}")
      runnable?.run()
    }
    override fun toString() = "ToolWindow($id)"
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
