/*
 * Settings for one self-profiling run; only kind is required, and the defaults mean no extra
 * arguments, the bundled executable and no input file.
 */
package com.jetbrains.rider.diagnostics

import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler
import java.io.File

data class ProfilerArgs(
  val kind: DotnetSelfProfiler.SnapshotKind,
  val additionalArgs: String = "",
  val useGlobalTool: Boolean = false,
  val inputFile: File? = null
)
