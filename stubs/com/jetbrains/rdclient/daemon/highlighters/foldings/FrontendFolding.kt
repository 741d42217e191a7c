// Stand-in for the front-end client layer's folding of the backend's markup: the folding highlighters of a document
// become fold regions of its editors, collapsed or not as the folding manager's callback says.
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener

/** A folding highlighter: its backend attribute id, placeholder, and whether it starts collapsed. */
class FoldingInfo(val attributeId: String, val placeholder: String, var collapsedByDefault: Boolean, val isInlineDoc: Boolean) {
  companion object {
    /** The folding of a highlighter of the backend's markup; null for one that is no folding. */
    fun of(highlighter: RangeHighlighterEx): FoldingInfo? =
      (highlighter.getUserData(FrontendMarkupAdapter.HIGHLIGHTER_MODEL) as? FoldingHighlighterModel)?.let {
        FoldingInfo(it.attributeId, it.placeholder, it.collapsedByDefault, it.isInlineDoc)
      }
  }
}

/** The application's folding manager: how it decides whether a region starts expanded. */
abstract class FrontendCodeFoldingManager {
  /** Makes a callback that tells whether the region of a folding starts expanded. */
  abstract val foldingExpandedCallbackFactory: () -> (FoldingInfo) -> Boolean

  companion object {
    @JvmStatic
    fun getInstance(): FrontendCodeFoldingManager = ApplicationManager.getApplication().getService(FrontendCodeFoldingManager::class.java)
  }
}

/** An editor's listener of folding highlighters: keeps a fold region for each. */
open class FrontendEditorFoldingModelAdapter(
  val editor: Editor,
  private val initializationCompleted: IOptProperty<Boolean>,
  private val isExpandedCallbackFactory: () -> (FoldingInfo) -> Boolean
) : FrontendMarkupAdapterListener {
  private val regions = LinkedHashMap<RangeHighlighterEx, Pair<FoldRegion, FoldingInfo>>()

  protected val foldingModel: FoldingModelEx get() = editor.foldingModel

  /** Whether the regions the backend has given so far are all made. */
  val isFoldingInitializationCompleted: Boolean get() = initializationCompleted.valueOrNull == true

  /** Whether a region reused for a new highlighter takes the expanded state the callback gives. */
  open val applyIsExpandedUpdatesFromBackend: Boolean get() = true

  /** Whether regions the user made stay when the backend's highlighters go. */
  open val isUserFoldRegionsSupported: Boolean get() = false

  open fun isCustomFoldRegion(rangeHighlighter: RangeHighlighter, foldingInfo: FoldingInfo): Boolean = false

  /** The regions already there that can stand for a folding of [start, end). */
  open fun getExistingFoldRegionsAtRange(start: Int, end: Int, foldingInfo: FoldingInfo): List<FoldRegion> =
    foldingModel.getRegionsOverlappingWith(start, end).filter { it.startOffset == start && it.endOffset == end }

  /** Makes the region of a folding of [start, end); null when none is made. */
  open fun createNewRegionOrIgnore(start: Int, end: Int, foldingInfo: FoldingInfo, isExpanded: Boolean, canBeRemovedWhenCollapsed: Boolean): FoldRegion? =
    foldingModel.addFoldRegion(start, end, foldingInfo.placeholder)?.also { it.isExpanded = isExpanded }

  override fun afterAdded(highlighter: RangeHighlighterEx) {
    val info = FoldingInfo.of(highlighter) ?: return
    val isExpanded = isExpandedCallbackFactory()(info)
    val start = highlighter.startOffset
    val end = highlighter.endOffset
    foldingModel.runBatchFoldingOperation {
      val existing = getExistingFoldRegionsAtRange(start, end, info).firstOrNull()
      if (existing != null && applyIsExpandedUpdatesFromBackend) existing.isExpanded = isExpanded
      val region = existing ?: createNewRegionOrIgnore(start, end, info, isExpanded, !isUserFoldRegionsSupported)
      if (region != null) regions[highlighter] = region to info
    }
  }

  override fun beforeRemoved(highlighter: RangeHighlighterEx) {
    val (region, _) = regions.remove(highlighter) ?: return
    foldingModel.runBatchFoldingOperation { foldingModel.removeFoldRegion(region) }
  }

  override fun afterInitialized() {
    initializationCompleted.set(true)
  }

  /** Collapses or expands each region anew as the callback says now (after the folding settings changed). */
  fun updateCollapsedStates() {
    val callback = isExpandedCallbackFactory()
    foldingModel.runBatchFoldingOperation {
      for ((region, info) in regions.values) if (region.isValid) region.isExpanded = callback(info)
    }
  }
}
