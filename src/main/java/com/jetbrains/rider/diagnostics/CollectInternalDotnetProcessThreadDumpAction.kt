/*
 * Offers an action, enabled only while DotnetSelfProfilingProcesses lists processes, that shows a
 * dialog with a combo box of those processes. The combo box is bound to a holder object. After OK,
 * the action collects a CLR thread dump of the chosen process under a background progress and
 * reveals the resulting file.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rider.clrmd.CollectThreadDumpRequest
import com.jetbrains.rider.clrmd.requestThreadDumpForClrProcesses
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilingProcesses
import com.jetbrains.rider.settings.RdClientDotnetBundle
import com.jetbrains.rider.util.LaunchUnderProgressUtil

/**
 * Open a dialog to ask for a dotnet process to collect information about its threads and dump their callstacks.
 */
class CollectInternalDotnetProcessThreadDumpAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs on a background thread; it only reads the process list and sets the presentation
    // flags.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = true
    e.presentation.isEnabled = DotnetSelfProfilingProcesses.processes.isNotEmpty()
  }

  override fun actionPerformed(e: AnActionEvent) {

    val profiledProcesses = DotnetSelfProfilingProcesses.processes

    // Receives the combo-box selection through the binding below; selectedInfo is read after the
    // dialog closes.
    val panelData = CollectInternalDotnetProcessThreadDumpActionActionPerformedDataClosure(profiledProcesses)

    val filePanel = panel {
      row(RdClientDotnetBundle.message("dialog.self.profiling.process")) {
        comboBox(profiledProcesses).bindItem(CollectInternalDotnetProcessThreadDumpActionActionPerformedPanelClosure1x1x1(panelData))
      }
    }

    val dialog = DialogBuilder(e.project)
    dialog.setCenterPanel(filePanel)
    dialog.setTitle(RdClientDotnetBundle.message("CollectInternalDotnetProcessThreadDump.title"))
    val ok = dialog.showAndGet()

    // With no selection the action stops whether or not OK was pressed, so a dump needs both a
    // selection and confirmation.
    val selectedInfo = panelData.selectedInfo ?: return
    if (ok) {
      LaunchUnderProgressUtil.launchUnderProgress(e.project, RdClientDotnetBundle.getMessage("action.collect.thread.dumps", selectedInfo.name)) {
        // A null result ends the task without opening anything.
        val clrThreadDump = requestThreadDumpForClrProcesses(CollectThreadDumpRequest.user(), selectedInfo.pid.toLong())
                                     ?: return@launchUnderProgress
        RevealFileAction.openFile(clrThreadDump.file.toPath())
      }
    }
  }
}
