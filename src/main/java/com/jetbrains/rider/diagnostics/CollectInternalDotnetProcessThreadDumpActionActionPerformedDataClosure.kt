package com.jetbrains.rider.diagnostics

import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.ProfiledProcessInfo

/**
 * The process chosen in the thread-dump dialog; the first listed one until the user picks another.
 */
internal class CollectInternalDotnetProcessThreadDumpActionActionPerformedDataClosure(processes: Collection<ProfiledProcessInfo>) {
  var selectedInfo: ProfiledProcessInfo? = processes.firstOrNull()
}
