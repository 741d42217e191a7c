package com.jetbrains.rider.daemon.grave.filter

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.model.PlainHighlighterModel
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter

object RiderHighlightingGraveFilter {
  /**
   * Only the backend's plain colour highlighters are kept for a file's next opening; foldings and inlay hints are
   * made again by their own models.
   */
  fun shouldPutInGrave(highlighter: RangeHighlighterEx): Boolean =
    highlighter.getUserData(FrontendMarkupAdapter.HIGHLIGHTER_MODEL) is PlainHighlighterModel && highlighter.textAttributes != null
}
