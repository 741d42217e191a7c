/*
 * Helpers of the inline-doc model adapter: a coroutine body that turns each alarm-flow signal into
 * a limited update, and two comparators that order render items by start offset.
 */
package com.jetbrains.rider.editors.inlineDoc

import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.DocRenderPassFactory
import kotlinx.coroutines.CoroutineScope

/** Runs a limited update for each signal of the adapter's alarm flow until the scope ends. */
internal class RiderInlineDocModelAdapterCompanionMakeFlowingClosure1x1(private val adapter: RiderInlineDocModelAdapter) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // collect suspends for as long as the scope lives, and signals are handled one at a time in
    // order.
    adapter.myInlineDocAlarmFlow.collect { adapter.updateInlineDocTaskLimited() }
  }
}

internal class RiderInlineDocModelAdapterUpdateInlineDocTaskRunLambdaInlinedSortedByClosure1x0x0x1 :
  Comparator<DocRenderItem> by docRenderItemByStartOffset

internal class RiderInlineDocModelAdapterUpdateInlineDocTaskRunLambdaInlinedSortedByClosure1x0x0x2 :
  Comparator<DocRenderPassFactory.Item> by docRenderPassItemByStartOffset
