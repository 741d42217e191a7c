package com.jetbrains.rider.refactorings.Pages.controls

import com.jetbrains.rider.refactorings.Pages.components.RefactoringUsageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/** The usages panel's search: in progress from the start until the batches of usages queued in [channel] are all shown. */
internal class UsagesPanelViewControlBindClosure(
  private val channel: Channel<Job>,
  private val view: RefactoringUsageView
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    view.setSearchInProgress(true)
    channel.receiveAsFlow().collect(JobCollector<Job>(channel, view))
  }
}
