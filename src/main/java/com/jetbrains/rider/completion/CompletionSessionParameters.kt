package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionType

/**
 * What a backend completion session is started with: the kind of completion, how many times it was
 * invoked in a row (0 for an auto-popup), and an optional prefix and custom backend host.
 */
data class CompletionSessionParameters(
  val type: CompletionType,
  val invocationCount: Int,
  val prefix: String? = null,
  val customHost: String? = null
) {
  val isAutoPopup: Boolean get() = invocationCount == 0
}
