// Stand-in for the host platform's BaseCompletionLookupArranger: the key that makes the lookup keep middle matches.
package com.intellij.codeInsight.completion

import com.intellij.openapi.util.Key

object BaseCompletionLookupArranger {
  /** Set on an element whose middle matches are kept in the list, as its prefix matches are. */
  @JvmField
  val FORCE_MIDDLE_MATCH: Key<Any> = Key.create("FORCE_MIDDLE_MATCH")
}
