/*
 * Lists .NET processes that are not yet being profiled, asks through a dialog which one to profile
 * and how, then starts profiling in a coroutine on Dispatchers.IO tied to the eternal lifetime.
 * While a session runs, startProfiling registers a per-process stop action in the
 * "ProfileRiderInternalDotnetProcess" group whose only job is to cancel the session's waiting job.
 * The stop action is removed and unregistered once that job ends. A non-null snapshot file
 * triggers a saved notification, and any throwable triggers a failure notification and is
 * rethrown.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.applicationOrNull
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdclient.actions.addActionToGroup
import com.jetbrains.rdclient.actions.removeActionFromGroup
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilerRunner
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilingProcesses
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.ProfiledProcessInfo
import com.jetbrains.rider.protocol.protocolHost
import com.jetbrains.rider.protocol.protocolManager
import com.jetbrains.rider.settings.RdClientDotnetBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import java.io.File

class StartDotnetSelfProfilingAction : AnAction(RdClientDotnetBundle.message("action.StartDotnetSelfProfilingAction.text")), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs on a background thread, where reading the process list and profiling state is
    // allowed.
    return ActionUpdateThread.BGT
  }
  
  /**
   * Keeps known processes whose pid the runner does not report as already under profiling.
   */
  private fun findUnprofiledProcesses(): List<ProfiledProcessInfo> {
    return DotnetSelfProfilingProcesses.processes
      .filter { !DotnetSelfProfilerRunner.isUnderProfiling(it.pid) }
  }

  override fun update(e: AnActionEvent) {
    // Hidden when there are no known processes or every one is already being profiled.
    e.presentation.setEnabledAndVisible(findUnprofiledProcesses().any())
  }

  override fun actionPerformed(e: AnActionEvent) {
    val unprofiledProcesses = findUnprofiledProcesses()
    // Checked again because the process list can change between update and the click.
    if (unprofiledProcesses.isEmpty())
      return

    val dialog = StartDotnetSelfProfilingActionActionPerformedDialogClosure(unprofiledProcesses, e, e.project)
    dialog.show()
    if (!dialog.isOK)
      return

    // A null kind ends the action silently; once kind is set, info is asserted non-null.
    val kind = dialog.kind ?: return
    val info = dialog.info!!
    // Uses the project's host, otherwise the application's only host; zero or several hosts raise
    // an error.
    val host = e.project?.protocolHost ?: applicationOrNull
      ?.protocolManager
      ?.protocolHosts?.singleOrNull()
    ?: error("Failed to get protocol host")
  
    val args = ProfilerArgs(kind, dialog.additionalArgs, dialog.useGlobalTool)
    Lifetime.Eternal.launch(Dispatchers.IO, block = StartDotnetSelfProfilingActionActionPerformedClosure(info, args, host))
  }
  
  private class StopDotnetSelfProfilingAction(
    info: ProfiledProcessInfo,
    val job: Job
  ) : AnAction(RdClientDotnetBundle.message("action.StopDotnetSelfProfilingAction.text",  info)), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
      // Always enabled while registered, since it is unregistered as soon as its session's job
      // ends.
      e.presentation.setEnabledAndVisible(true)
    }
    
    override fun actionPerformed(e: AnActionEvent) {
      job.cancel()
    }
  }
  
  companion object {
    suspend fun startProfiling(
      info: ProfiledProcessInfo,
      args: ProfilerArgs,
      projectFlow: StateFlow<Project?>,
      waitForStop: suspend CoroutineScope.() -> Unit
    ): File? {
    
      val result = try {
        DotnetSelfProfilerRunner.startProfiling(info, args, projectFlow) {
          // This job finishes when waitForStop returns or when the stop action cancels it.
          val job = launch { waitForStop() }
          val actionManager = ActionManagerEx.getInstanceEx()
          // The pid suffix gives each concurrent session its own action id and menu entry.
          val actionId = "StopDotnetSelfProfilingAction" + info.pid

          actionManager.registerAction(actionId, StopDotnetSelfProfilingAction(info, job))
          addActionToGroup("ProfileRiderInternalDotnetProcess", actionId, actionManager.asActionRuntimeRegistrar())
          try {
            job.join()
          } finally {
            removeActionFromGroup("ProfileRiderInternalDotnetProcess", actionId, actionManager.asActionRuntimeRegistrar())
            actionManager.unregisterAction(actionId)
          }
        }
      }
      catch (e: Throwable) {
        // Catching Throwable also covers CancellationException, so a cancelled run reports a
        // failure too before rethrowing.
        DotnetSelfProfilingCommon.notifyFailedToCaptureSnapshot(projectFlow)
        throw e
      }
      // A null result means no snapshot, so no notification is shown and null is returned.
      if (result != null) DotnetSelfProfilingCommon.showSnapshotSavedNotification(result, projectFlow.value)
      return result
    }
  }
}
