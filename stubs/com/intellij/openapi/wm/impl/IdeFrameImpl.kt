// Stand-in for the host platform's IdeFrameImpl: the window of a project frame (this headless host makes none).
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame
import javax.swing.JFrame

open class IdeFrameImpl : JFrame(), IdeFrame {
  override fun getProject(): Project? = ProjectFrameHelper.getFrameHelper(this)?.project
}
