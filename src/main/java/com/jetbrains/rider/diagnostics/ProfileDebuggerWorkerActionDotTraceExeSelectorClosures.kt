package com.jetbrains.rider.diagnostics

import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotTraceGlobalTool
import kotlin.reflect.KMutableProperty0

/** Installs the profiler global tool; once installed it is offered and chosen, and the panel shows it. */
internal class ProfileDebuggerWorkerActionDotTraceExeSelectorClosure1x3x1x2(
  private val globalToolInstalled: AtomicBooleanProperty,
  private val useGlobalTool: KMutableProperty0<Boolean>,
  private val resetPanel: () -> Unit
) : suspend () -> Unit {
  override suspend fun invoke() {
    if (DotTraceGlobalTool.install()) {
      globalToolInstalled.set(true)
      useGlobalTool.set(true)
      resetPanel()
    }
  }
}

/** Uninstalls the profiler global tool; the bundled profiler is chosen again, and the panel shows it. */
internal class ProfileDebuggerWorkerActionDotTraceExeSelectorClosure1x3x2x2(
  private val globalToolInstalled: AtomicBooleanProperty,
  private val useGlobalTool: KMutableProperty0<Boolean>,
  private val resetPanel: () -> Unit
) : suspend () -> Unit {
  override suspend fun invoke() {
    if (DotTraceGlobalTool.uninstall()) {
      globalToolInstalled.set(false)
      useGlobalTool.set(false)
      resetPanel()
    }
  }
}
