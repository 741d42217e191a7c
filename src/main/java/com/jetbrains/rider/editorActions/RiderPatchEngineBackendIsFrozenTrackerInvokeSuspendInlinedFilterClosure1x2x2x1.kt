package com.jetbrains.rider.editorActions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the `true` values of the source flow.
class RiderPatchEngineBackendIsFrozenTrackerInvokeSuspendInlinedFilterClosure1x2x2x1(private val source: Flow<Boolean>) : Flow<Boolean> {
  /**
   * Collecting this flow collects the source, skipping every false value.
   */
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(TrueOnlyCollector(collector))
  }
}
