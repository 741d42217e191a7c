// Stand-in for the host platform's CodeCompletionHandlerBase: the keys it reads from lookup items.
package com.intellij.codeInsight.completion

import com.intellij.openapi.util.Key

open class CodeCompletionHandlerBase {
  companion object {
    /** Set on an item that the handler inserts at once, without waiting for the lookup. */
    @JvmField
    val DIRECT_INSERTION: Key<Boolean> = Key.create("CodeCompletionHandlerBase.directInsertion")
  }
}
