package com.jetbrains.rider.editors.virtualFormat

import kotlinx.coroutines.CoroutineScope

/** Runs an update pass for each signal of the adapter's alarm flow until the scope ends. */
internal class RiderVirtualFormatterModelAdapterCompanionMakeFlowingClosure1x1(private val adapter: RiderVirtualFormatterModelAdapter) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    adapter.myVirtualFormatterAlarmFlow.collect(RiderVirtualFormatterModelAdapterCompanionMakeFlowingClosure1x1x1(adapter))
  }
}
