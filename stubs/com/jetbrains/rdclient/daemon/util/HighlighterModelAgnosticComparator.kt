// Stand-in for the front-end client layer's comparison of a backend highlighter model with a shown highlighter,
// whatever the model's kind: the same range on the same layer.
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HighlighterModel

object HighlighterModelAgnosticComparator {
  fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean =
    highlighter.startOffset == model.start && highlighter.endOffset == model.end && highlighter.layer == model.layer
}
