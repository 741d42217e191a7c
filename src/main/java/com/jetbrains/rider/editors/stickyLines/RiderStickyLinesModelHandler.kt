/*
 * Tags each highlighter that carries the backend's sticky-scroll model with that model under a
 * user-data key, so other code can reach the model from the highlighter alone. The handler accepts
 * only that model kind and stores it when the highlighter is initialized.
 */
package com.jetbrains.rider.editors.stickyLines

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rider.model.StickyScrollHighlighterModel

/**
 * The package's shared logger, named after RiderStickyLinesModelSupport.
 */
internal val logger = logger<RiderStickyLinesModelSupport>()

/** Marks the highlighters of the backend's sticky ranges with their model. */
class RiderStickyLinesModelHandler : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean = model is StickyScrollHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // The cast holds as long as initialize is called only for models that accept took.
    highlighter.putUserData(BACKEND_STICKY_SCROLL_KEY, model as StickyScrollHighlighterModel)
  }

  companion object {
    /**
     * A null read from this key means the highlighter is not a backend sticky range.
     */
    val BACKEND_STICKY_SCROLL_KEY: Key<StickyScrollHighlighterModel> = Key.create("rider.backend.sticky.scroll")
  }
}
