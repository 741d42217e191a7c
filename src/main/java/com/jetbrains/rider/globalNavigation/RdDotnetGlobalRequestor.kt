/*
 * Fetches goto results for a weighted list from a backend goto session, and forwards a selected
 * item's execution to the backend. A fetch runs under the caller's progress indicator, which is
 * cancelled if a write action is about to start. The fetch requests names for the pattern and then
 * reports every item bound to each name, weighted by a case-insensitive matcher built from that
 * pattern. Selecting an item with a key prolongs its session under a temporary disposable until
 * the backend execution call ends.
 */
package com.jetbrains.rider.globalNavigation

import com.intellij.ide.actions.searcheverywhere.FoundItemDescriptor
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.util.Processor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.platform.util.applicationEx
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The session is obtained on each fetch, bound to disposable and gotoKey. isEverywhere is read
 * anew on each fetch, so a scope change applies to the next pattern.
 */
class RdDotnetGlobalRequestor(
    val project: Project,
    val disposable: Disposable,
    val gotoKey: GotoKey,
    val isEverywhere: () -> Boolean,
) {
    /**
     * Requests the names matching [pattern] and passes the bound items with their matching degree to [consumer].
     * The request is cancelled before a write action starts.
     */
    @RequiresReadLock
    fun fetchWeightedElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in FoundItemDescriptor<NavigationItem>>) {
        // runProcess makes progressIndicator the current indicator for the fetch, so cancellation
        // checks inside the fetch observe it.
        ProgressManager.getInstance().runProcess(
            { fetchUnderProgress(progressIndicator, this, pattern, consumer) },
            progressIndicator
        )
    }

    /**
     * Returns true in every case. When the item has no key, nothing is prolonged or sent.
     */
    fun processSelectedItem(selected: ProtocolNavigationItem): Boolean {
        selected.key?.let {
            val disposable = Disposer.newDisposable()
            // A fresh disposable lets this prolongation end on its own, independent of the
            // requestor's disposable.
            RdDotnetGotoService.getInstance(project).tryProlongSessionByKeyIfCurrentlyBound(disposable, it)

            // The session stays prolonged until the backend has handled the executed item
            RiderGlobalNavigationRequestorScopeHolder.getInstance(project).cs.launch(Dispatchers.EDT) {
                try {
                    // The call runs in a coroutine on the EDT, so processSelectedItem returns
                    // before the execution finishes.
                    selected.searchPopup.itemExecuted.startSuspending(selected.searchItemData)
                }
                finally {
                    // Disposing in finally ends the prolongation even if the call throws or the
                    // coroutine is cancelled.
                    Disposer.dispose(disposable)
                }
            }

        }

        return true
    }

    companion object {
        private fun fetchUnderProgress(
            progressIndicator: ProgressIndicator,
            rdDotnetGlobalRequestor: RdDotnetGlobalRequestor,
            pattern: String,
            consumer: Processor<in FoundItemDescriptor<NavigationItem>>,
        ) {
            // If a write action is pending, the first lambda cancels the indicator so the read
            // action can yield. The Boolean result is ignored, so a cancelled fetch is not retried
            // here.
            ProgressIndicatorUtils.runActionAndCancelBeforeWrite(applicationEx,
                                                                 { cancelIndicator(progressIndicator) },
                                                                 { fetchAndProcessItems(rdDotnetGlobalRequestor, pattern, consumer) })
        }

        private fun cancelIndicator(progressIndicator: ProgressIndicator) {
            progressIndicator.cancel()
        }

        private fun fetchAndProcessItems(
            rdDotnetGlobalRequestor: RdDotnetGlobalRequestor,
            pattern: String,
            consumer: Processor<in FoundItemDescriptor<NavigationItem>>,
        ) {
            val session = RdDotnetGotoService.getInstance(rdDotnetGlobalRequestor.project).getOrBindGotoSession(
                rdDotnetGlobalRequestor.disposable, rdDotnetGlobalRequestor.gotoKey)

            val additionalItems = session.requestNamesBlockingAndCacheGotoResults(pattern, rdDotnetGlobalRequestor.isEverywhere())
            requestorLog.debug { "['${pattern}'] Fetched additional items: [${additionalItems.joinToString(", ")}]" }
            // Case is ignored, so pattern "fb" matches "FooBar" and "fooBar" alike.
            val matcher = NameUtil.buildMatcher(pattern).withCaseSensitivity(NameUtil.MatchingCaseSensitivity.NONE).build()

            // Every item bound to a name gets that name's matching degree, computed from the name
            // string and not from the item.
            for (item in additionalItems) {
                session.processBoundItemsWithNavItemsCacheLock(rdDotnetGlobalRequestor.project, item) { givenItem ->
                    consumer.process(FoundItemDescriptor<NavigationItem>(givenItem, matcher.matchingDegree(item)))
                }
            }
        }
    }
}
