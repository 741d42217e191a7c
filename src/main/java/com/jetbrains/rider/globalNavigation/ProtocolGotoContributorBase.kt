/*
 * Supplies names and navigation items to goto-by-name lists by querying a backend goto session,
 * which RdDotnetGotoService returns for the contributor's key and the caller's disposable. The
 * names pass sends a blocking request for the complete pattern and has the session cache the
 * results. The elements pass reuses that cached request when the session reports the pattern as
 * already requested, and otherwise makes the request itself. It then hands the processor the items
 * the session holds for the chosen name.
 */
package com.jetbrains.rider.globalNavigation

import com.intellij.ide.util.gotoByName.ChooseByNameContributorWithDisposableCleanup
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.Disposable
import com.intellij.util.Processor
import com.intellij.util.indexing.FindSymbolParameters
import com.jetbrains.rd.ide.model.GotoKey

/**
 * Abstract base class for backend protocol-driven goto contributors.
 */
abstract class ProtocolGotoContributorBase(val key: GotoKey) : ChooseByNameContributorWithDisposableCleanup {

    /**
     * The query uses the complete pattern. The library flag sets includeNonProjectItems. Every
     * returned name goes to the processor, and its return value is ignored, so a false result does
     * not stop the loop.
     */
    override fun processNamesWithDisposable(disposable: Disposable, processor: Processor<in String>, parameters: FindSymbolParameters) {
        val project = parameters.project
        val completePattern = parameters.completePattern
        val searchInLibraries = parameters.isSearchInLibraries
        val session = RdDotnetGotoService.getInstance(project).getOrBindGotoSession(disposable, key)

        // Both branches make the same blocking request. The debug branch only adds start and
        // elapsed-time messages, so the returned names do not depend on the log level.
        val strings = if (!LOG.isDebugEnabled) {
            session.requestNamesBlockingAndCacheGotoResults(pattern = completePattern, includeNonProjectItems = searchInLibraries)
        }
        else {
            logTimed(
                { "['$completePattern'] >> Beginning request, key = $key" },
                { "['$completePattern'] << Completed request, elapsed = $it ms" },
            ) {
                session.requestNamesBlockingAndCacheGotoResults(pattern = completePattern, includeNonProjectItems = searchInLibraries)
            }
        }

        for (prefilledItem in strings) {
            processor.process(prefilledItem)
        }
    }

    override fun processElementsWithNameWithDisposable(
        disposable: Disposable,
        name: String,
        processor: Processor<in NavigationItem>,
        parameters: FindSymbolParameters,
    ) {
        val project = parameters.project
        val pattern = parameters.completePattern
        val searchInLibraries = parameters.isSearchInLibraries
        val session = RdDotnetGotoService.getInstance(project).getOrBindGotoSession(disposable, key)

        // Items for a name are read from what the session cached for the pattern. If the pattern
        // was not requested through this session yet, the request is made here first, before any
        // items are processed.
        if (!session.wasPatternRequested(pattern)) {
            if (!LOG.isDebugEnabled) {
                // The names for this pattern were not requested before, so request and cache them now
                session.requestNamesBlockingAndCacheGotoResults(pattern = pattern, includeNonProjectItems = searchInLibraries)

            }
            else {
                logTimed(
                    { "['$pattern'] [name: $name] >> Requesting for processElements because wasn't requested earlier, key = $key" },
                    { "['$pattern'] [name: $name] << Completed request for processElements, elapsed = $it ms" },
                ) {
                    session.requestNamesBlockingAndCacheGotoResults(pattern = pattern, includeNonProjectItems = searchInLibraries)
                }

            }
        }
        else {
            LOG.debug("['$pattern'] [name: $name] !! Reusing cached request for processElement")
        }


        // The name comes from the caller and is not checked against the cached names here.
        session.processBoundItemsWithNavItemsCacheLock(project, name, processor)
    }
}
