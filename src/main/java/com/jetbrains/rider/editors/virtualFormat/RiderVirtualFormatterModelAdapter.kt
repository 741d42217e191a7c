/*
 * Keeps an editor's virtual formatting in step with its markup: each highlighter added, bulk-added
 * or removed pushes a Unit signal into a one-slot shared flow. virtualFormatterUpdate recomputes
 * formatting for every EditorImpl showing the same document. It reads the regions and the document
 * stamp together under a read action, then applies them on the EDT only if the stamp has not
 * changed. makeFlowing builds the adapter and launches its work in the lifetime's coroutine scope
 * on Dispatchers.Default.
 */
package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RiderVirtualFormatterModelAdapter(
  val lifetime: Lifetime,
  val editor: EditorImpl
) : FrontendMarkupAdapterListener {
  private val myVirtualFormattingService = RiderVirtualFormattingService.getInstance()


  internal suspend fun virtualFormatterUpdate() {
    LOG.trace("Update alarm fired for ${editor}")
    // Editors without a project are rejected with IllegalArgumentException, since the session
    // lookup below needs one.
    val project = editor.project ?: throw IllegalArgumentException("Project cannot be null!")

    val frontendProjectSession = getFrontendProjectSession(project)
    val allEditors = FrontendTextControlHost.getInstance(frontendProjectSession.appSession).editors

    // Snapshot the editors sharing this document before any suspension
    val sameDocumentEditors = allEditors.filter { it.document == editor.document && it is EditorImpl }

    for (someEditor in sameDocumentEditors) {
      val someEditorFormattingInfo = readAction {
        collectFormattingRegions(someEditor)
      }

      withContext(Dispatchers.EDT) {
        // A stamp that has moved since the read action means the regions describe old text;
        // return@withContext then skips only this editor, and the loop goes on to the next.
        if (someEditor.document.modificationStamp != someEditorFormattingInfo.second) {
          return@withContext
        }

        writeIntentReadAction {
          applyFormatting(someEditor, someEditorFormattingInfo.first, this@RiderVirtualFormatterModelAdapter)
        }
      }
    }
  }


  /**
   * A replay of one with DROP_OLDEST keeps at most one pending signal, so a burst of markup
   * changes folds into a single update and tryEmit never fails, which the check calls below rely
   * on.
   */
  internal val myVirtualFormatterAlarmFlow =
    MutableSharedFlow<Unit>(1, 0, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  override fun afterBulkAdd(highlighters: MutableList<out RangeHighlighterEx>) {
    val successfully = myVirtualFormatterAlarmFlow.tryEmit(Unit)
    check(successfully)
  }

  override fun afterAdded(highlighter: RangeHighlighterEx) {
    val successfully = myVirtualFormatterAlarmFlow.tryEmit(Unit)
    check(successfully)
  }

  override fun afterRemoved(highlighter: RangeHighlighterEx) {
    val successfully = myVirtualFormatterAlarmFlow.tryEmit(Unit)
    check(successfully)
  }

  companion object {
    private fun collectFormattingRegions(editor: Editor): Pair<VirtualFormattingApplicationStrategy?, Long> {
      // Comparing with true sends both false and null to the branch with no strategy; the stamp is
      // returned either way so the caller can compare it.
      return if (isRiderVirtualFormattingEnabled(editor) == true) {
        Pair(
          calculateNonMaterializedVirtualFormattingRegions(editor as EditorImpl),
          editor.getDocument().getModificationStamp()
        )
      } else {
        Pair(null, editor.getDocument().getModificationStamp())
      }
    }

    private fun applyFormatting(
      editor: Editor,
      strategy: VirtualFormattingApplicationStrategy?,
      adapter: RiderVirtualFormatterModelAdapter
    ) {
      // A disabled setting, a null strategy or an empty strategy all clear existing virtual
      // formatting; after an empty one, the regions still there are applied again.
      if (isRiderVirtualFormattingEnabled(editor) != true || strategy == null || strategy.isEmpty) {
        // This is taken before the drop below, so it reflects the formatting that was on screen
        // when this call began.
        val shown = editor.virtualWhitespaces?.isNotEmpty() == true
        adapter.myVirtualFormattingService.dropAllVirtualFormatting(editor)
        // An empty strategy while formatting is shown only says that no region is new at this
        // stamp: the regions still there are taken again from an empty range set.
        if (strategy != null && shown) {
          editor.virtualFormatterRangeMarkerSet?.second?.clear()
          // Recomputes the regions with the same enabled check and feeds them back through this
          // method; the new stamp is not compared here.
          applyFormatting(editor, collectFormattingRegions(editor).first, adapter)
        }
      } else {
        adapter.myVirtualFormattingService.applyVirtualFormattingToEditor(
          editor as EditorImpl,
          strategy
        )
      }
    }


    /**
     * JvmStatic exposes this on the class for Java callers; the adapter is returned without
     * waiting for the launched work.
     */
    @JvmStatic
    fun makeFlowing(lifetime: Lifetime, editor: EditorImpl): RiderVirtualFormatterModelAdapter {
      val instance = RiderVirtualFormatterModelAdapter(lifetime, editor)

      lifetime.coroutineScope.launch(
        Dispatchers.Default,
        block = RiderVirtualFormatterModelAdapterCompanionMakeFlowingClosure1x1(instance)
      )

      return instance
    }
  }
}
