package com.jetbrains.rider.editors.inlineDoc

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key

/** A documentation comment of the backend's markup and the text it renders to; dirty once its highlighter is gone. */
class InlineDocInfo(val textToRender: String) {
  @Volatile
  var isDirty: Boolean = false
}

internal val INLINE_DOC_INFO: Key<InlineDocInfo> = Key.create("rider.inline.doc.info")

fun RangeHighlighter.getInlineDocInfo(): InlineDocInfo? = getUserData(INLINE_DOC_INFO)
