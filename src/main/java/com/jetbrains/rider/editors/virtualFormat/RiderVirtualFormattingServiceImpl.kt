/*
 * Applies a precomputed strategy on the EDT: it rejects strategies made for another document
 * stamp, clears stale state, creates folds and then inlays in batches, and pairs them index by
 * index into VirtualWhitespace entries kept in the editor's user data. Fold ranges are also added
 * to the editor's interval set, which the calculation uses to skip regions already covered.
 * dropAllVirtualFormatting reverses this by disposing the inlays, removing the folds and clearing
 * the list.
 */
package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

open class RiderVirtualFormattingServiceImpl : RiderVirtualFormattingService {
  override fun applyVirtualFormattingToEditor(editor: EditorImpl, strategy: VirtualFormattingApplicationStrategy) {
    // the strategy was calculated for another document version
    if (strategy.stamp != editor.document.modificationStamp) return

    editor.project ?: throw IllegalArgumentException("Cannot calculate virtual formatting for a non-project editor!")

    val (existingStamp, rangeMarkerSet) = editor.virtualFormatterRangeMarkerSet ?: Pair(null, null)

    val (stamp, rms) =
      if (existingStamp != null && rangeMarkerSet != null) {
        Pair(existingStamp, rangeMarkerSet)
      }
      else {
        val newSet = Pair(editor.document.modificationStamp, DisjointIntervalNonUpdatingArraySet())
        editor.virtualFormatterRangeMarkerSet = newSet
        newSet
      }

    val newStamp = editor.document.modificationStamp

    // The set and the whitespace list belong to an older document version, so both are cleared
    // before new regions are added.
    if (stamp != newStamp) {
      rms.clear()
      dropAllVirtualFormatting(editor)
    }

    // Entries stay nullable because creation may return null; keeping the nulls preserves index
    // alignment with strategy.highlighters.
    val realInlaysWithCorrespondingFolds = mutableListOf<Inlay<EditorCustomElementRenderer>?>()
    val realFoldsCorrespondingToInlays = mutableListOf<FoldRegion?>()

    editor.foldingModel.runBatchFoldingOperation {
      addFoldings(strategy, editor, realFoldsCorrespondingToInlays)
    }
    editor.inlayModel.execute(true) {
      addInlays(strategy, editor, realInlaysWithCorrespondingFolds)
    }

    // The zipping below relies on index i of each list coming from the same highlighter.
    assert(
      realInlaysWithCorrespondingFolds.size == realFoldsCorrespondingToInlays.size &&
      realFoldsCorrespondingToInlays.size == strategy.highlighters.size,
      { "Inlays, foldings, and highlighters are zipable" }
    )

    realInlaysWithCorrespondingFolds
      .asSequence()
      .zip(realFoldsCorrespondingToInlays.asSequence())
      .map { it.toVirtualWhitespace() }
      .also {
        val currentVirtualWhitespaces = editor.virtualWhitespaces
        // On the first application the set is rebuilt from the new fold ranges; later applications
        // append to both the list and the set.
        if (currentVirtualWhitespaces == null) {
          with(it.toMutableList()) {
            rms.reinitFromSeq(
              asSequence()
                .mapNotNull { it.obscuringFoldRegion?.let { region -> Pair(region.startOffset, region.endOffset) } }
            )
            editor.virtualWhitespaces = this
          }
        }
        else {
          for (vws in it) {
            vws.obscuringFoldRegion?.let { region -> rms.add(region.startOffset, region.endOffset) }
            currentVirtualWhitespaces.add( vws)
          }
        }
      }
  }

  override fun dropAllVirtualFormatting(editor: Editor) {
    editor.project ?: throw IllegalArgumentException("Cannot calculate virtual formatting for a non-project editor!")
    val vwList = editor.virtualWhitespaces
    if (vwList == null || vwList.isEmpty()) return

    editor.inlayModel.execute(true) {
      vwList.disposePaddingInlays()
    }

    val model = editor.foldingModel
    model.runBatchFoldingOperation {
      vwList.removeObscuringFolds(model)
    }

    // Clearing the list makes the next apply treat itself as the first one and rebuild the
    // interval set.
    editor.virtualWhitespaces = null
  }

  private fun addFoldings(strategy: VirtualFormattingApplicationStrategy, impl: EditorImpl, list: MutableList<FoldRegion?>) {
    strategy.foldingCreationArgs
      .forEach {
        // Creates a fold with an empty placeholder over the real whitespace; a null result is
        // still appended so positions stay aligned.
        val fold = impl.foldingModel.createFoldRegion(it.start, it.end, "", null, true)
        fold?.setVirtualWhitespaceFolding(true);
        list.add(fold)
      }
  }

  private fun addInlays(strategy: VirtualFormattingApplicationStrategy, impl: EditorImpl, list: MutableList<Inlay<EditorCustomElementRenderer>?>) {
    strategy.inlayCreationArgs
      .forEach {
        // The inlay is bound to the preceding text at the fold's end offset, with priority 10000.
        list.add(impl.inlayModel.addInlineElement(it.position, true, 10000, it.renderer))
      }
  }

  /**
   * VirtualWhitespace takes the fold first and the inlay second, the reverse of the pair order.
   */
  private fun Pair<Inlay<EditorCustomElementRenderer>?, FoldRegion?>.toVirtualWhitespace() = this.let { (inlay, fold) -> VirtualWhitespace(fold, inlay) }

  private fun List<VirtualWhitespace>.disposePaddingInlays() = forEach { it.paddingInlay?.let { it1 -> Disposer.dispose(it1) } }

  private fun List<VirtualWhitespace>.removeObscuringFolds(model: FoldingModel) = forEach { it.obscuringFoldRegion?.let { it1 -> model.removeFoldRegion(it1) } }
}
