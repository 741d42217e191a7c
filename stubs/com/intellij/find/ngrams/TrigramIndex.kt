// Stand-in for the host platform's trigram index: only its id.
package com.intellij.find.ngrams

import com.intellij.util.indexing.ID

object TrigramIndex {
  @JvmField
  val INDEX_ID: ID<Int, Void> = ID.create("Trigram.Index")
}
