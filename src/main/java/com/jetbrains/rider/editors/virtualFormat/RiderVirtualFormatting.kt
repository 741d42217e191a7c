/*
 * Collects the backend's virtual-formatting highlighters of an editor and turns each one into
 * arguments for a fold that hides the real whitespace and an inlay that draws replacement spaces.
 * Per-editor state lives in user data: the list of applied virtual whitespaces, and a pair of a
 * document stamp and an interval set that records ranges already covered.
 * calculateNonMaterializedVirtualFormattingRegions runs under a read lock and returns a strategy
 * carrying the stamp, which the service applies later on the EDT.
 */
@file:JvmName("RiderVirtualFormatting")

package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.rd.util.userData
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Per-editor list of applied virtual whitespaces; it is null when none are applied.
 */
private val EDITOR_VIRTUAL_WHITESPACE_COLLECTION: Key<MutableList<VirtualWhitespace>> = Key.create("rider.editor.vws")

var Editor.virtualWhitespaces by userData(EDITOR_VIRTUAL_WHITESPACE_COLLECTION)

/**
 * Pairs the document modification stamp with the set of fold ranges recorded at that stamp.
 */
private val EDITOR_RIDER_VIRTUAL_FORMATTER_RANGE_MARKER_SET: Key<Pair<Long?, DisjointIntervalNonUpdatingArraySet?>> = Key.create("rider.virtual.formatter.rangeset")

internal var Editor.virtualFormatterRangeMarkerSet by userData(EDITOR_RIDER_VIRTUAL_FORMATTER_RANGE_MARKER_SET)

@Suppress("UnstableApiUsage")
private fun createRenderer(editor: Editor, vfi: VirtualFormattingInfo, offsetDelta: Int): RiderVirtualWhitespaceRenderer? {
  LOG.trace("creating renderer of line ${editor.document.getLineNumber(vfi.endOffset)}")
  // aligned whitespace gets no renderer
  return if (vfi.alignmentBaseOffset == null) {
    RiderVirtualWhitespaceRenderer(editor, vfi.relativeSpaces, 0, 0, offsetDelta)
  }
  else null
}

@RequiresReadLock
private fun addRegionCreationArgs(
  editor: EditorImpl,
  vfi: VirtualFormattingInfo,
  highlighter: RangeHighlighter,
  foldingCreationArgs: MutableCollection<FoldingArgs>,
  inlayCreationArgs: MutableCollection<InlayArgs>,
  highlightersWithCreation: MutableCollection<RangeHighlighter>
) {
  if (vfi.relativeSpaces == 0 && vfi.alignmentBaseOffset == null) return
  // Skips info that points past the end of the document.
  if (vfi.endOffset > editor.document.textLength) return
  // A renderer comes back here only for regions with no alignment base offset and non-zero
  // relative spaces, so the three collections grow in step, one entry per highlighter. For a
  // highlighter at 10..14, the fold covers 10..14, the inlay sits at 14 and the renderer gets
  // offsetDelta 4.
  createRenderer(editor, vfi, highlighter.endOffset - highlighter.startOffset)?.let { renderer ->
    highlightersWithCreation.add(highlighter)
    foldingCreationArgs.add(FoldingArgs(highlighter.startOffset, highlighter.endOffset))
    inlayCreationArgs.add(InlayArgs(highlighter.endOffset, renderer))
  }
}

@RequiresReadLock
fun calculateNonMaterializedVirtualFormattingRegions(editor: EditorImpl): VirtualFormattingApplicationStrategy {
  val project = editor.project ?: throw IllegalArgumentException("Cannot calculate virtual formatting for a non-project editor!")

  // Without stored state both values are null, so the stamp comparison below selects every region.
  val (existingStamp, rangeMarkerSet) = editor.virtualFormatterRangeMarkerSet ?: Pair(null, null)
  val stamp = editor.document.modificationStamp

  val foldingCreationArgs = mutableListOf<FoldingArgs>()
  val inlayCreationArgs = mutableListOf<InlayArgs>()
  val highlightersWithCreationArgs = mutableListOf<RangeHighlighter>()

  DocumentMarkupModel
    .forDocument(editor.document, project, false)
    .allHighlighters
    .asSequence()
    .filter { highlighter ->
      isBackendVirtualFormattingElement(highlighter) &&
      // on a stamp change every region is taken; otherwise only those with no recorded range
      (existingStamp != stamp || rangeMarkerSet?.findSingleRangeAt(highlighter.startOffset) == null)
    }
    .mapNotNull { highlighter ->
      highlighter
        .getVirtualFormattingInfo()
        ?.let { vfi -> VirtualFormattingRegion(highlighter, vfi) }
    }
    .forEach { region ->
      addRegionCreationArgs(editor, region.vfi, region.highlighter, foldingCreationArgs, inlayCreationArgs, highlightersWithCreationArgs)
    }

  return VirtualFormattingApplicationStrategy(
    highlighters = highlightersWithCreationArgs,
    foldingCreationArgs = foldingCreationArgs,
    inlayCreationArgs = inlayCreationArgs,
    stamp = stamp
  )
}
