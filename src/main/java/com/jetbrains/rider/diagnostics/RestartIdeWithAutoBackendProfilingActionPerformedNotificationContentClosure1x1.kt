package com.jetbrains.rider.diagnostics

import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotTraceGlobalTool
import kotlinx.coroutines.CoroutineScope

/**
 * The work of the global-tool install progress started before the restart notification is shown:
 * installs the profiler's global tool and answers whether it succeeded.
 */
internal class RestartIdeWithAutoBackendProfilingActionPerformedNotificationContentClosure1x1 : suspend (CoroutineScope) -> Boolean {
  override suspend fun invoke(scope: CoroutineScope): Boolean = DotTraceGlobalTool.install()
}
