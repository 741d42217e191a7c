/*
 * Base action that profiles the Rider backend process. It is shown and enabled only when a backend
 * host reports a process id that is not already under profiling. When performed, it wraps that pid
 * in a ProfiledProcessInfo and launches a closure on the backend's lifetime, so the work is
 * cancelled when that lifetime ends. Subclasses supply the snapshot kind and the action text.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.jetbrains.rd.platform.util.applicationOrNull
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler.SnapshotKind
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilerRunner
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.ProfiledProcessInfo
import com.jetbrains.rider.protocol.IProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolHost
import com.jetbrains.rider.protocol.protocolManager
import java.util.function.Supplier

abstract class StartProfilingAction(val kind: SnapshotKind, val text: Supplier<String>) : AnAction(text), DumbAware {

    companion object {
        val logger: Logger = Logger.getInstance(StartProfilingAction::class.java)
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // BGT runs update off the UI thread, which is where the host lookup and the profiling
        // check take place.
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val backend = getBackendHost(e) ?: return
        // If no backend process or pid is known, the action returns without doing anything or
        // showing a message.
        val backendPid = backend.resharperProcess?.backendPid ?: return
        val info = ProfiledProcessInfo("Rider.Backend", backendPid.toInt())
        backend.lifetime.launch(block = StartProfilingActionActionPerformedClosure(info, this, backend))
    }

    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        // The action starts hidden, so every early return below leaves it hidden and disabled.
        presentation.isEnabledAndVisible = false
        val backend = getBackendHost(e) ?: return
        val pid = backend.resharperProcess?.backendPid ?: return

        if (DotnetSelfProfilerRunner.isUnderProfiling(pid.toInt())) //Disable action if profiling our backend already
            return

        presentation.isEnabledAndVisible = true
    }

    /**
     * Prefers the project's protocol host. Without a project, it uses the application's host only
     * when exactly one exists, because singleOrNull gives null for zero or several. The as? cast
     * turns any host without a backend into null.
     */
    private fun getBackendHost(e: AnActionEvent) =
        (e.project?.protocolHost ?: applicationOrNull?.protocolManager?.protocolHosts?.singleOrNull()) as? IProtocolHostWithBackend
}
