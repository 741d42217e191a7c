package com.jetbrains.rider.completion

import com.intellij.openapi.editor.Caret

/** Orders carets by their offset, so of several carets on the lookup's line the first in the text counts as synced. */
internal class ProtocolLookupItemGetSyncedCaretInlinedSortedByClosure<T : Caret> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues(a.offset, b.offset)
}
