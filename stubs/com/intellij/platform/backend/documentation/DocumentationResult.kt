// Stand-in for the host platform's DocumentationResult and DocumentationContent: documentation as HTML, with the
// contents that later replace it.
package com.intellij.platform.backend.documentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

sealed interface DocumentationResult {
  class Documentation internal constructor(val html: String, val updates: Flow<DocumentationContent>) : DocumentationResult {
    /** The same documentation, replaced by each content [updates] gives, in turn. */
    fun updates(updates: Flow<DocumentationContent>): Documentation = Documentation(html, updates)
  }

  companion object {
    @JvmStatic
    fun documentation(html: String): Documentation = Documentation(html, emptyFlow())
  }
}

/** A documentation content: its HTML. */
class DocumentationContent private constructor(val html: String) {
  companion object {
    @JvmStatic
    fun content(html: String): DocumentationContent = DocumentationContent(html)
  }
}
