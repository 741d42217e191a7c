/*
 * Keeps, for each document, a set of inspection targets keyed by id and ordered by offsets, and
 * restarts the code analysis daemon on that document's PSI file after the set changes.
 * startForDocument must run first: addOrUpdate and remove do nothing for a document that was not
 * started. Each change emits into a per-document flow that is debounced, so a burst of changes
 * leads to one restart. getTargets returns null until the first change has scheduled a restart,
 * and after that returns the stored targets near a range.
 */
package com.jetbrains.rider.spellChecker

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

abstract class RiderFrontendInspectionTargetsService<TTarget : RiderFrontendInspectionTarget>(
  val project: Project
) : LifetimedService() {

  /**
   * Filled by startForDocument and cleared when the lifetime passed there terminates.
   */
  private val myPerDocumentServices: ConcurrentMap<Document, DocumentTargets<TTarget>> = ConcurrentHashMap()
  /**
   * Wrapped in Lazy because getOrPut may run its lambda on several threads, but only the instance
   * stored in the map has .value read, so only one flow and one collector are made.
   */
  private val myPerDocumentAlarms: ConcurrentMap<Document, Lazy<MutableSharedFlow<Unit>>> = ConcurrentHashMap()

  /**
   * -------------------------------------
   * starting the service
   * -------------------------------------
   */

  fun startForDocument(lifetime: Lifetime, document: Document) {
    // Two racing callers can both pass this check, but putIfAbsent keeps only the first
    // DocumentTargets.
    if (myPerDocumentServices[document] == null) {
      lifetime.onTermination { removeDocumentTargets(document) }

      val targets = DocumentTargets<TTarget>(lifetime)
      myPerDocumentServices.putIfAbsent(document, targets)

    }
  }

  /**
   * -------------------------------------
   * registering and unregistering ranges
   * -------------------------------------
   */

  fun addOrUpdate(document: Document, range: TTarget) {
    val targets = myPerDocumentServices[document]
    if (targets == null) {
      return
    }
    // Replaces any target already stored under the same id.
    targets.add(range)
    scheduleRestart(document, targets.lifetime)
  }

  fun remove(document: Document, id: Long) {
    val targets = myPerDocumentServices[document]
    if (targets == null) {
      return
    }
    targets.remove(id)
    scheduleRestart(document, targets.lifetime)
  }

  /**
   * -------------------------------------
   * restart alarm
   * -------------------------------------
   */

  // used for daemon updates
  internal val myLogger: Logger = Logger.getInstance(RiderFrontendInspectionTargetsService::class.java)

  private fun scheduleRestart(document: Document, lifetime: Lifetime) {
    myLogger.trace("Scheduling restart")
    val alarm = myPerDocumentAlarms.getOrPut(document) {
      // Declared before the lazy so the completion handler can refer to this very Lazy instance.
      var res: Lazy<MutableSharedFlow<Unit>>? = null
      res = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // A buffer of one that drops the oldest value means tryEmit never fails, and pending
        // signals merge into one.
        MutableSharedFlow<Unit>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST).also {
          lifetime.coroutineScope.launch {
            // With debounce(500), emits at 0, 200 and 400 ms give a single restart at about 900
            // ms; collectLatest cancels a restart still running when a new signal arrives.
            it
              .debounce(500)
              .collectLatest {
                // Errors are logged rather than thrown, so the collector keeps running for later
                // signals.
                runCatching {
                  readAction {
                    PsiDocumentManager.getInstance(project).getPsiFile(document)?.let {
                      myLogger.trace("Restarting daemon")
                      DaemonCodeAnalyzer.getInstance(project).restart(it, this)
                      myLogger.trace("Daemon restarted")
                    }
                  }
                }.getOrLogException(myLogger)
              }
          }.invokeOnCompletion { myPerDocumentAlarms.remove(document, res!! /*must be same as value*/) }
        }
      }
      res
    }

    // Reading value creates the flow and launches its collector on first use.
    alarm.value.tryEmit(Unit)
  }

  /**
   * -------------------------------------
   * querying ranges
   * -------------------------------------
   */

  fun getTargets(document: Document, range: TextRange): List<TTarget>? {
    // The alarm entry exists only after addOrUpdate or remove has run for this document.
    if (myPerDocumentAlarms[document] == null)
      return null
    return myPerDocumentServices[document]?.getAtRange(range)
  }

  private fun removeDocumentTargets(document: Document) {
    myPerDocumentServices.remove(document)
  }

  private class DocumentTargets<TTarget : RiderFrontendInspectionTarget>(val lifetime: Lifetime) {
    private val idToTarget: ConcurrentMap<Long, TTarget> = ConcurrentHashMap()
    private val lock = Object()
    /**
     * Orders by start, then end, then id. A Point compares equal to a target only when both
     * offsets match, which makes Point usable as a subSet bound.
     */
    private val targetsSet = TreeSet<Segment> { a, b ->
      if (a.startOffset != b.startOffset) {
        a.startOffset.compareTo(b.startOffset)
      }
      else if (a.endOffset != b.endOffset) {
        a.endOffset.compareTo(b.endOffset)
      }
      else {
        if (a is RiderFrontendInspectionTarget && b is RiderFrontendInspectionTarget) {
          a.id.compareTo(b.id)
        }
        else {
          0
        }
      }
    }

    fun remove(id: Long) {
      val range = idToTarget.remove(id)
      synchronized(lock) {
        if (range != null) {
          targetsSet.remove(range)
        }
      }
    }

    fun add(range: TTarget) {
      // The old version must leave the set first, because the set locates entries by offsets and
      // the offsets may have changed.
      val old = idToTarget.put(range.id, range)
      synchronized(lock) {
        if (old != null) {
          targetsSet.remove(old)
        }
        targetsSet.add(range)
      }
    }

    /**
     * returns a list of ranges which touch or intersect with `range`
     */
    fun getAtRange(range: TextRange): List<TTarget> {
      val res = ArrayList<TTarget>()
      synchronized(lock) {
        // Walks targets that start before range.startOffset, nearest first. For range [10,20) with
        // targets [8,12) and [2,5): [8,12) intersects and is added, then [2,5) does not, so the
        // loop stops.
        val firstDown = targetsSet
          .subSet(Point(0), true, Point(range.startOffset), false)
          .descendingIterator()
        while (firstDown.hasNext()) {
          val next = firstDown.next()
          // Since we go backwards, stop at the first range that no longer intersects.
          if (range.intersects(next)) {
            @Suppress("UNCHECKED_CAST")
            res.add(next as TTarget)
          }
          else {
            break
          }
        }
        // Adds targets whose start lies in [startOffset, endOffset).
        res.addAll(targetsSet
                     .subSet(Point(range.startOffset), true, Point(range.endOffset), false)
                     .map {
                       @Suppress("UNCHECKED_CAST")
                       it as TTarget
                     })
      }
      return res
    }
  }

  /**
   * Zero-length segment used only as a bound in subSet calls.
   */
  private class Point(val from: Int) : Segment {
    override fun getStartOffset(): Int {
      return from
    }

    override fun getEndOffset(): Int {
      return from
    }
  }
}
