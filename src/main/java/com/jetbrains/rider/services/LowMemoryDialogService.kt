/*
 * This per-project service shows a low-memory dialog, at most once per service instance. The
 * dialog offers to double the heap and restart, to take a heap snapshot, or to ignore the warning.
 * showDialog guards the dialog with an atomic flag and defers it to the UI thread. When the VM
 * options cannot be written, the first button exits the IDE instead.
 */
package com.jetbrains.rider.services

import com.intellij.diagnostic.DiagnosticBundle
import com.intellij.diagnostic.EditMemorySettingsService
import com.intellij.diagnostic.VMOptions
import com.intellij.diagnostic.hprof.action.InternalNonuserInvokedHeapDumpSnapshotAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ex.MessagesEx
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.util.applicationEx
import com.jetbrains.rider.projectView.solutionName
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.util.concurrent.atomic.AtomicBoolean

@Service(Service.Level.PROJECT)
class LowMemoryDialogService(private val project: Project) {

  fun showDialog() {
    // compareAndSet lets only the first caller, from any thread, schedule the dialog; the flag is
    // never reset, so every later call does nothing.
    if (alreadyShown.compareAndSet(false, true)) {
      application.invokeLater { showLowMemoryDialog() }
    }
  }

  private fun showLowMemoryDialog() {
    val heapSize = VMOptions.readOption(VMOptions.MemoryKind.HEAP, true)
    // -1 means the size is unknown, which is shown as a message instead of a number.
    val heapSizeS = if (heapSize == -1) DiagnosticBundle.message("change.memory.unknown") else heapSize.toString()
    // For example, a heap of 2048 becomes 4096; -1 or 0 falls back to the registry's
    // max.suggested.heap.size.
    val newHeapSize = if (heapSize > 0) 2 * heapSize else Registry.intValue("max.suggested.heap.size")

    // Both this label and the action for button 0 depend on canWriteOptions.
    val increaseMemoryButtonText = if (VMOptions.canWriteOptions()) RdClientDotnetBundle.message("low.memory.dialog.increase",
                                                                    newHeapSize) else ApplicationBundle.message("command.exit")

    val buttons: MutableList<String> = mutableListOf(
      increaseMemoryButtonText,
      RdClientDotnetBundle.message("low.memory.dialog.analyze"),
      RdClientDotnetBundle.message("low.memory.dialog.ignore"))

    val message = RdClientDotnetBundle.message("low.memory.dialog.message",
      ApplicationNamesInfo.getInstance().productName,
      project.solutionName,
      heapSizeS)

    // Button 0 is the default; the result is the index of the clicked button, and Ignore (2) or
    // any other value goes to the else branch.
    val result: Int = MessagesEx.showDialog(
      message, RdClientDotnetBundle.message("low.memory.dialog.title"),
      buttons.toTypedArray(), 0,
      UIUtil.getErrorIcon())

    when (result) {
      0 -> {
        if (VMOptions.canWriteOptions()) {
          // The new heap size is saved first so the restarted process uses it.
          EditMemorySettingsService.getInstance().save(VMOptions.MemoryKind.HEAP, newHeapSize)
          applicationEx.restart(true)
        }
        else {
          // When the options cannot be written, the IDE exits instead of restarting.
          applicationEx.exit(true, true)
        }
      }
      1 -> {
        // The snapshot action is given an empty data context with no project.
        val event = AnActionEvent.createFromDataContext("", null, DataContext.EMPTY_CONTEXT)
        InternalNonuserInvokedHeapDumpSnapshotAction().actionPerformed(event)
      }

      else -> {
        //do nothing
      }
    }
  }

  /**
   * One flag per service instance, which means one per project.
   */
  private val alreadyShown = AtomicBoolean(false)

  companion object {
    fun getInstance(project: Project): LowMemoryDialogService = project.service()
  }
}
