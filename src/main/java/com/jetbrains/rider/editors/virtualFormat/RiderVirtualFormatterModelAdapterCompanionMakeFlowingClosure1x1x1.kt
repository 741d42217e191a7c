/*
 * Collects the adapter's Unit signals and runs one full virtual-formatting update for each value
 * it receives.
 */
package com.jetbrains.rider.editors.virtualFormat

import kotlinx.coroutines.flow.FlowCollector

internal class RiderVirtualFormatterModelAdapterCompanionMakeFlowingClosure1x1x1(private val adapter: RiderVirtualFormatterModelAdapter) :
  FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    adapter.virtualFormatterUpdate()
  }
}
