// Stand-in for the host's SuggestionSeveritiesProvider: the backend's "suggestion" severity, between warning and information.
package com.jetbrains.rdclient.daemon

import com.intellij.lang.annotation.HighlightSeverity

object SuggestionSeveritiesProvider {
  @JvmField
  val SUGGESTION_SEVERITY = HighlightSeverity("SUGGESTION", 150)
}
