package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.openapi.extensions.ExtensionPointName
import java.io.File

/**
 * Lets a plug-in give the profiler's location and extra folders the profiled backend probes for
 * assemblies.
 */
interface DotnetSelfProfilerPathsCustomizer {
  val customProfilerLocation: File? get() = null
  val additionalProbingPaths: List<String> get() = emptyList()

  companion object {
    val EP_NAME = ExtensionPointName<DotnetSelfProfilerPathsCustomizer>("com.intellij.rider.dotnetSelfProfilerPathsCustomizer")

    /** The first location a registered customizer gives, or null. */
    fun getCustomProfilerLocation(): File? = EP_NAME.extensionList.firstNotNullOfOrNull { it.customProfilerLocation }

    fun getAdditionalProbingPaths(): List<String> = EP_NAME.extensionList.flatMap { it.additionalProbingPaths }
  }
}
