// Stand-in for the host platform's ProjectFrameHelper: the project frame a window belongs to. This headless
// host opens no frames, so only frames registered here are found.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import java.awt.Window
import java.util.WeakHashMap

open class ProjectFrameHelper(val frame: Window, val project: Project?) {
  companion object {
    private val helpers = WeakHashMap<Window, ProjectFrameHelper>()

    @JvmStatic
    fun register(helper: ProjectFrameHelper) = synchronized(helpers) { helpers[helper.frame] = helper }

    @JvmStatic
    fun getFrameHelper(window: Window?): ProjectFrameHelper? = synchronized(helpers) { window?.let { helpers[it] } }
  }
}
