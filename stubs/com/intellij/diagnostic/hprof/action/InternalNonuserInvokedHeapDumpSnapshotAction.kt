// Stand-in for the host platform's heap dump action: writes a heap dump of the running JVM to the log folder.
package com.intellij.diagnostic.hprof.action

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.sun.management.HotSpotDiagnosticMXBean
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

class InternalNonuserInvokedHeapDumpSnapshotAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val dir = Path.of(PathManager.getLogPath())
    Files.createDirectories(dir)
    val file = dir.resolve("heapDump-${System.currentTimeMillis()}.hprof")
    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java).dumpHeap(file.toString(), true)
    Logger.getInstance(InternalNonuserInvokedHeapDumpSnapshotAction::class.java).info("Heap dump written to $file")
  }
}
