/*
 * Dumps the project's VfsListener state. actionPerformed passes writeVfsIndex to the inherited
 * dump, which writes the string returned by VfsListener.dump() followed by a newline. When the
 * event carries no project, nothing is written.
 */
package com.jetbrains.rider.internal.dump

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rider.ideaInterop.vfs.VfsListener
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.io.OutputStreamWriter

class DumpVfsIndexAction : DumpAction(RdClientDotnetBundle.message("action.vfs.index.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    dump(project, { writer: OutputStreamWriter -> writeVfsIndex(project, writer) })
  }

  companion object {
    private fun writeVfsIndex(project: Project, writer: OutputStreamWriter) {
      writer.append(VfsListener.getInstance(project).dump())
        .append('\n')
    }
  }
}
