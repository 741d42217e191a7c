/*
 * Asks the backend search popup for the names matching a pattern, groups the returned items by
 * short name into this session's maps, and records which patterns were fetched. Later, callers
 * walk the items stored under one short name, and the navigation items for them are built on first
 * use and then cached. The blocking entry point only wraps the suspending one. The three
 * collections are shared state guarded by one reentrant lock, which lets the item walk call
 * helpers while holding it.
 */
package com.jetbrains.rider.globalNavigation

import com.intellij.navigation.NavigationItem
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.util.Processor
import com.jetbrains.rd.ide.model.GotoInput
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup
import com.jetbrains.rd.util.reactive.RdFault
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItem
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItemRendererData
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeSource
import kotlinx.coroutines.ensureActive

/**
 * Holds the goto results requested for one [GotoKey], grouped by short name,
 * and caches the navigation items built from them.
 */
class RdDotnetGotoSession(
  val disposable: TicketDisposable,
  val gotoKey: GotoKey,
  val modelPopup: SearchPopup
) {
  /**
   * Reentrant, so processBoundItemsWithNavItemsCacheLock can hold it while its helpers run.
   */
  private val thisStateLock: Lock = ReentrantLock()
  /**
   * Outer map keeps short names in first-seen order. Inner map is keyed by SearchItemData, so an
   * item returned again for a later pattern replaces its earlier result instead of adding a
   * duplicate.
   */
  private val shortNameToGotoResultsMap: MutableMap<String, MutableMap<SearchItemData, RdDotnetGotoResult>> = LinkedHashMap()
  /**
   * Holds a pattern only once its getNames call succeeded and every result was stored.
   */
  private val alreadyRequestedPatterns: MutableSet<String> = LinkedHashSet()
  /**
   * Filled only by getNavItem, so each result gets one ProtocolNavigationItem per session.
   */
  private val navItemCache: HashMap<RdDotnetGotoResult, ProtocolNavigationItem> = HashMap()

  /**
   * runBlockingCancellable blocks the calling thread and lets the surrounding progress cancel the
   * suspending request.
   */
  fun requestNamesBlockingAndCacheGotoResults(pattern: String, includeNonProjectItems: Boolean): List<String> {
    return runBlockingCancellable {
      requestNamesAndCacheGotoResultsSuspending(pattern, includeNonProjectItems)
    }
  }

  suspend fun requestNamesAndCacheGotoResultsSuspending(pattern: String, isInLibs: Boolean): List<String> {
    // Both branches send the same request; the debug branch only adds timing logs. On RdFault the
    // method returns an empty list before the pattern is recorded, so wasPatternRequested stays
    // false for it.
    val gotoResults = if (!SESSION_LOG.isDebugEnabled) {
      try {
        modelPopup.getNames.startSuspending(GotoInput(pattern, isInLibs))
      }
      catch (re: RdFault) {
        SESSION_LOG.debugIfEnabled { "!! RdFault : Returning empty list" }
        return emptyList()
      }
    }
    else {
      SESSION_LOG.debug { "['$pattern'] [$gotoKey] >> Beginning getNames.startSuspending..." }
      val mark = TimeSource.Monotonic.markNow()

      val result = try {
        try {
          modelPopup.getNames.startSuspending(GotoInput(pattern, isInLibs))
        }
        catch (re: RdFault) {
          SESSION_LOG.debugIfEnabled { "!! RdFault : Returning empty list" }
          return emptyList()
        }
      }
      catch (ce: CancellationException) {
        SESSION_LOG.debugIfEnabled {
          val elapsedMs = mark.elapsedNow().inWholeMilliseconds
          "['$pattern'] [$gotoKey] << Cancelled getNames.startSuspending via external indicator, elapsed = $elapsedMs ms"
        }
        throw ce
      }

      SESSION_LOG.debugIfEnabled {
        val elapsedMs = mark.elapsedNow().inWholeMilliseconds
        "['$pattern'] [$gotoKey] !! Completed getNames.startSuspending, elapsed = $elapsedMs ms"
      }

      result
    }

    SESSION_LOG.debugIfEnabled {
      val realSize: String = gotoResults.items.joinToString(", ") { it -> it.shortName }
      "['$pattern'] [$gotoKey] !! Items: [$realSize]"
    }

    val shortNames: MutableList<String> = ArrayList<String>()

    if (!SESSION_LOG.isDebugEnabled()) {
      // groupBy keeps first-appearance order. For example, items A(Foo), B(Bar), C(Foo) give
      // shortNames [Foo, Bar], and the Foo map receives A and C.
      val shortNameToItems = gotoResults.items.groupBy { it.shortName }

      for ((shortName, value) in shortNameToItems) {
        // Cancellation between short names leaves the earlier ones stored, but the pattern is not
        // marked as requested.
        coroutineContext.ensureActive()
        shortNames.add(shortName)

        // The lock is taken per short name rather than for the whole loop, so readers can
        // interleave between groups.
        thisStateLock.withLock {
          val map = shortNameToGotoResultsMap.getOrPut(shortName) { mutableMapOf() }
          for (result in value) {
            map[result] = RdDotnetGotoResult(result, modelPopup, this)
          }
        }
      }
    }
    else {
      SESSION_LOG.debug { "['$pattern'] [$gotoKey] >> >> Beginning protocol item unwrapping" }

      val mark = TimeSource.Monotonic.markNow()
      try {
        val shortNameToItems = gotoResults.items.groupBy { it.shortName }
        for ((shortName, value) in shortNameToItems) {
          coroutineContext.ensureActive()
          shortNames.add(shortName)
          thisStateLock.withLock {
            val map = shortNameToGotoResultsMap.getOrPut(shortName) { mutableMapOf() }

            for (result in value) {
              map[result] = RdDotnetGotoResult(result, modelPopup, this)
            }
          }
        }
      }
      catch (ce: CancellationException) {
        SESSION_LOG.debugIfEnabled {
          val elapsedMs = mark.elapsedNow().inWholeMilliseconds
          "['$pattern'] [$gotoKey] << << Cancelled protocol item unwrapping via external indicator, elapsed = $elapsedMs ms"
        }

        throw ce
      }

      SESSION_LOG.debugIfEnabled {
        val elapsedMs = mark.elapsedNow().inWholeMilliseconds
        "['$pattern'] [$gotoKey] !! !! Completed protocol item unwrapping, elapsed = $elapsedMs ms"
      }
    }

    // Recorded only after every group is stored, so a requested pattern implies its names are
    // present.
    thisStateLock.withLock {
      alreadyRequestedPatterns.add(pattern)
    }

    // Holds only the names from this response, even when the map also holds names from earlier
    // patterns.
    return shortNames
  }

  /**
   * Copies the values into a new list; an unknown short name gives an empty list.
   */
  fun getItemsByShortName(shortName: String): List<RdDotnetGotoResult> =
    shortNameToGotoResultsMap[shortName]?.values?.toList() ?: emptyList()

  fun wasPatternRequested(pattern: String): Boolean =
    thisStateLock.withLock { pattern in alreadyRequestedPatterns }

  /**
   * On a cache miss it resolves the virtual file (preferring a writable one), computes render data
   * from it, and looks up the PSI file only when a file was found. Later calls return the cached
   * item unchanged.
   */
  private fun getNavItem(project: Project, rdDotnetGotoResult: RdDotnetGotoResult): ProtocolNavigationItem {
    val (data, popup) = rdDotnetGotoResult
    return navItemCache.getOrPut(rdDotnetGotoResult) {
      val virtualFile = ProtocolNavigationItem.calculateVirtualFile(
        itemData = data,
        preferWritableFile = true,
        project = project
      )

      val rendererData = ProtocolNavigationItemRendererData.calculateRenderData(
        virtualFile = virtualFile,
        fileOrderRootTypeIsTest = true,
        project = project
      )

      val psiFile = if (virtualFile != null) PsiManager.getInstance(project).findFile(virtualFile) else null

      ProtocolNavigationItem(
        data = data,
        searchPopup = popup,
        project = project,
        descriptor = null,
        virtualFile = virtualFile,
        renderData = rendererData,
        psiFile = psiFile,
        gotoKey = gotoKey
      )
    }
  }

  /**
   * The whole walk runs under the state lock, so building navigation items and running the
   * processor cannot overlap with result updates. The processor's return value is ignored, so
   * every item is processed.
   */
  fun processBoundItemsWithNavItemsCacheLock(project: Project, shortName: String, processor: Processor<in NavigationItem>) {
    thisStateLock.withLock {
      val items = getItemsByShortName(shortName)
      items.forEach { it ->
        processor.process(getNavItem(project, it))
      }
    }
  }
}
