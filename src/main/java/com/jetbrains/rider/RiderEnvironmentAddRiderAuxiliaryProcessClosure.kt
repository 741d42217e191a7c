package com.jetbrains.rider

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener

/**
 * Drops a tracked process from RiderEnvironment's sets once it has ended.
 */
internal class RiderEnvironmentAddRiderAuxiliaryProcessClosure(private val pid: Long) : ProcessListener {
  override fun processTerminated(event: ProcessEvent) {
    RiderEnvironment.riderProcesses.remove(pid)
    RiderEnvironment.backendHostProcesses.remove(pid)
  }
}
