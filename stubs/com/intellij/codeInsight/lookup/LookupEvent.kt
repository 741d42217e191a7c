// Stand-in for the host platform's LookupEvent: an item of a lookup chosen, or the lookup closed.
package com.intellij.codeInsight.lookup

class LookupEvent(val lookup: Lookup, val item: LookupElement?, val completionChar: Char) {
  constructor(lookup: Lookup, canceled: Boolean) : this(lookup, null, 0.toChar()) {
    isCanceled = canceled
  }

  var isCanceled: Boolean = false
    private set

  /** Whether the user closed the lookup (Escape), not the lookup closing by itself. */
  val isCanceledExplicitly: Boolean get() = isCanceled

  companion object {
    /** The characters that choose an item without being typed themselves. */
    @JvmStatic
    fun isSpecialCompletionChar(c: Char): Boolean =
      c == Lookup.AUTO_INSERT_SELECT_CHAR || c == Lookup.REPLACE_SELECT_CHAR || c == Lookup.NORMAL_SELECT_CHAR || c == Lookup.COMPLETE_STATEMENT_SELECT_CHAR
  }
}
