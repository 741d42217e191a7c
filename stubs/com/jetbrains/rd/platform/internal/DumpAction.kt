// Stand-in for the host platform's internal dump action: writes a dump into a file under the log folder and tells where.
package com.jetbrains.rd.platform.internal

import com.intellij.idea.HostConsole
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.File
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date

abstract class DumpAction(val dumpName: String) : AnAction(dumpName) {
  /** Writes through [write] into a new file `dumps/<name>-<time>.txt` under the log folder; returns the file. */
  fun dump(project: Project, write: (OutputStreamWriter) -> Unit): File {
    val dir = File(PathManager.getLogPath(), "dumps").apply { mkdirs() }
    val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(Date())
    val file = File(dir, dumpName.replace(Regex("[^A-Za-z0-9._-]+"), "_") + "-" + stamp + ".txt")
    file.outputStream().writer(Charsets.UTF_8).use(write)
    Logger.getInstance(DumpAction::class.java).info("Dump '$dumpName' of ${project.name} written to $file")
    HostConsole.output.println("Dump written to $file")
    return file
  }

  companion object {
    /** Writes through [write] into a new file `dumps/<name>-<time>.txt` under the log folder; returns the file. */
    fun dumpToFile(project: Project, name: String, write: (OutputStreamWriter) -> Unit): File = object : DumpAction(name) {
      override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) {}
    }.dump(project, write)
  }
}
