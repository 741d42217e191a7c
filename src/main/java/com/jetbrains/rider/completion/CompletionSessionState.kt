package com.jetbrains.rider.completion

/** Where the editor's backend completion session is: none, waiting for items, light items in, all items in, or nothing found. */
enum class CompletionSessionState {
  Inactive,
  InProgress,
  LightCompleted,
  Completed,
  EmptyResultsList;

  /** The place in the order above, later states having a higher one. */
  val order: Int get() = ordinal
}
