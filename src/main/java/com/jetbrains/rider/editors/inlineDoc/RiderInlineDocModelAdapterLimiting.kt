package com.jetbrains.rider.editors.inlineDoc

import kotlinx.coroutines.sync.withPermit

// Intercept a task launch to force it be executed with a limited number of tasks in flight at a time
internal suspend fun RiderInlineDocModelAdapter.updateInlineDocTaskLimited() {
    // The permit is released even when the run throws or is cancelled, so the in-flight limit
    // cannot leak.
    RiderInlineDocModelAdapter._limitingSemaphore.withPermit {
        updateInlineDocTaskRun()
    }
}
