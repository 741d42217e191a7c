package com.jetbrains.rider.refactorings.Pages.controls

import com.jetbrains.rider.refactorings.Pages.components.RefactoringUsageView
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

// Waits for each queued job and clears the search flag once no further jobs are pending
internal class JobCollector<T>(private val channel: Channel<Job>, private val usageView: RefactoringUsageView) : FlowCollector<Job> {
    override suspend fun emit(value: Job) {
        value.join()
        // While more jobs are queued, the search is still running, so the flag is left set until
        // the last pending job finishes.
        if (!channel.isEmpty) return
        usageView.setSearchInProgress(false)
    }
}
