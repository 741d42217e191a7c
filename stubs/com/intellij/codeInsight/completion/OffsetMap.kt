// Stand-in for the host platform's OffsetMap: named offsets of a document kept during a completion.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker

class OffsetMap(private val document: Document) {
  class Key(val name: String) {
    override fun toString() = name
  }

  private val markers = HashMap<Key, RangeMarker>()

  /** The offset kept under [key], -1 when none is. */
  fun getOffset(key: Key): Int = markers[key]?.takeIf { it.isValid }?.startOffset ?: -1

  fun addOffset(key: Key, offset: Int) {
    markers[key] = document.createRangeMarker(offset, offset)
  }
}
