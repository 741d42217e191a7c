package com.jetbrains.rider.protocol

import com.intellij.ide.BrowserUtil
import com.intellij.internal.statistic.DeviceIdManager
import com.intellij.openapi.application.ex.ApplicationEx
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

/**
 * The backend's process handler: its output goes to the -out and -err log files as well as to the
 * listeners.
 */
internal fun ReSharperProcessBaseStartClosure5(process: Process, commandLine: String, outFile: Path, errFile: Path, owner: ReSharperProcessBase) =
  OutputSavingProcessHandler(process, commandLine, outFile, errFile, owner)

/** Shows the critical-failure dialog for a backend that ended unasked, once the application has started. */
internal class ReSharperProcessBaseStartProcessListenerProcessTerminatedClosure1x1(
  private val stdErrPath: Path,
  private val owner: ReSharperProcessBase
) : suspend (ApplicationEx) -> Unit {
  override suspend fun invoke(application: ApplicationEx) = showCriticalFailureDialog(application, stdErrPath, owner)
}

/** Opens the technical-support page. */
internal class ReSharperProcessBaseContactSupportClosure1x1(private val technicalSupportUrl: (String) -> String) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = BrowserUtil.browse(technicalSupportUrl(""))
}

/** Installs the profiler's global tool before the backend is started under it. */
internal class ReSharperProcessBaseWithBackendProfilingClosure : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = installDotTraceGlobalTool()
}

/** The token the backend start presents to read the device id. */
internal class ReSharperProcessBaseGetOrGenerateDeviceIdClosure : DeviceIdManager.DeviceIdToken
