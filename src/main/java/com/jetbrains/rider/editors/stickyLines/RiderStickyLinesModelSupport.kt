/*
 * Keeps the editor's sticky-lines model in step with highlighters that arrive through the protocol
 * markup model. For a document, createHandler attaches an aggregator to the markup listener
 * manager for the given lifetime. The aggregator creates an adapter when asked for a listener for
 * an editor, and it accepts only editors that can handle complex markup. Each adapter reacts only
 * to highlighters that carry backend sticky-scroll data. Adding one registers a sticky line and
 * stores it on the highlighter under a shared key, and removing one takes that stored line back
 * out. Every add, update or remove queues one merged update that later tells the model its lines
 * changed.
 */
package com.jetbrains.rider.editors.stickyLines

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.stickyLines.StickyLine
import com.intellij.openapi.editor.impl.stickyLines.StickyLinesModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.intellij.util.Alarm
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerAggregator
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager
import com.jetbrains.rider.daemon.util.canHandleComplexMarkup

/**
 * A highlighter keeps the sticky line made for it under this key, so that removal can find the
 * same line object again.
 */
private val RIDER_STICKY_LINE_KEY: Key<StickyLine> = Key.create("rider.editor.sticky.line")

class RiderStickyLinesModelSupport : IProtocolHighlighterModelSupport {
  // The editor overload returns null, so sticky lines are kept in sync only through the document
  // overload below.
  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, editor: Editor): IProtocolHighlighterModelHandler? {
    return null
  }

  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, document: Document): IProtocolHighlighterModelHandler {
    // Listens to markup model updates to keep sticky lines in sync
    MarkupListenerManager.getInstance().attachAggregator(lifetime, RiderStickyModelListenerAggregator(project, document))

    // The syncing itself is done by the aggregator attached above, which lives as long as the
    // given lifetime.
    return RiderStickyLinesModelHandler()
  }

  private class RiderStickyModelListenerAggregator(project: Project?, document: Document) : MarkupListenerAggregator(project, document) {

    override fun createListener(lifetime: Lifetime, editor: EditorImpl): FrontendMarkupAdapterListener {
      // The non-null assertion throws if the editor has no project, even though the aggregator
      // accepts a nullable project.
      val project = editor.project!!
      val document = editor.document
      return RiderStickyModelAdapter(lifetime, project, document)
    }

    override fun canHandleEditor(editor: EditorImpl): Boolean = editor.canHandleComplexMarkup()
  }

  private class RiderStickyModelAdapter(lifetime: Lifetime, private val project: Project,
                                        private val document: Document) : FrontendMarkupAdapterListener {

    /**
     * This is looked up once when the adapter is built. If it is null, add and remove log an error
     * and do nothing, but the queued update looks the model up again on each run.
     */
    private val stickyLinesModel: StickyLinesModel? = StickyLinesModel.getModel(project, document)
    /**
     * Shared by all adapter instances, so a line stored by one adapter is visible through another
     * adapter's key.
     */
    private val associatedStickyModelKey: Key<StickyLine> = RIDER_STICKY_LINE_KEY
    /**
     * The queue waits 50 ms, starts active, is disposed with a nested disposable of the lifetime
     * and runs on the Swing thread. Queuing the same Update instance several times within the
     * delay collapses into a single run.
     */
    private val myStickyModelAlarm = MergingUpdateQueue("RiderStickyModelAdapterUpdates", 50, true,
                                                        MergingUpdateQueue.ANY_COMPONENT, lifetime.createNestedDisposable("RiderStickyModelAdapterQueue"),
                                                        null, Alarm.ThreadToUse.SWING_THREAD)

    private val updateStickyLines = object : Update("RiderStickyModelUpdates") {
      override fun run() {
        ThreadingAssertions.assertEventDispatchThread()
        StickyLinesModel.getModel(project, document)?.notifyLinesUpdate()
      }
    }

    private fun RangeHighlighterEx.isStickyHighlighter(): Boolean {
      // A highlighter counts as sticky exactly when the backend has attached sticky-scroll data to
      // it.
      return getUserData(RiderStickyLinesModelHandler.BACKEND_STICKY_SCROLL_KEY) != null
    }

    private fun RangeHighlighterEx.getStickyDebugText(): String? {
      return getUserData(RiderStickyLinesModelHandler.BACKEND_STICKY_SCROLL_KEY)?.debugText
    }

    override fun afterAdded(highlighter: RangeHighlighterEx) {
      if (!highlighter.isStickyHighlighter())
        return

      highlighter.addStickyLineFor()

      scheduleStickyUpdate()
    }

    /**
     * An update registers no new line and leaves the stored line as it is; it only schedules a
     * notification to the model.
     */
    override fun afterUpdated(highlighter: RangeHighlighterEx) {
      if (!highlighter.isStickyHighlighter())
        return

      scheduleStickyUpdate()
    }

    override fun afterRemoved(highlighter: RangeHighlighterEx) {
      if (!highlighter.isStickyHighlighter())
        return

      highlighter.removeStickyLineFor()

      scheduleStickyUpdate()
    }

    private fun scheduleStickyUpdate() {
      myStickyModelAlarm.queue(updateStickyLines)
    }

    private fun RangeHighlighterEx.addStickyLineFor() {
      assert(this.isStickyHighlighter())
      if (stickyLinesModel == null) {
        logger.error("No sticky lines model for $document")
        return
      }
      // Prevents registering a second line for the same highlighter, also from another editor of
      // the document.
      if (getUserData(associatedStickyModelKey) != null) {
        return
      }
      val line = stickyLinesModel.addStickyLine(StickyLinesModel.SourceID.RIDER,
                                                startOffset,
                                                endOffset,
                                                getStickyDebugText())
      // The line is stored so that removeStickyLineFor can hand this exact object back to the
      // model.
      putUserData(associatedStickyModelKey, line)
    }

    private fun RangeHighlighterEx.removeStickyLineFor() {
      assert(this.isStickyHighlighter())
      if (stickyLinesModel == null) {
        logger.error("No sticky lines model for $document")
        return
      }
      // A sticky highlighter with no stored line is only warned about, and the model is left
      // unchanged.
      val line = getUserData(associatedStickyModelKey)
      if (line == null) {
        logger.warn("No associated sticky model for $document, highlighter: $this")
        return
      }
      stickyLinesModel.removeStickyLine(line)
    }

  }
}
