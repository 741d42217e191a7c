package com.jetbrains.rider.completion

import com.intellij.openapi.editor.Document

/** A recorded document change moved to [newOffset], to be replayed at another caret. */
data class MyChange(
  val document: Document,
  val newOffset: Int,
  val oldFragment: CharSequence,
  val newFragment: CharSequence,
  val oldTimeStamp: Long,
  val isWholeTextReplaced: Boolean
)
