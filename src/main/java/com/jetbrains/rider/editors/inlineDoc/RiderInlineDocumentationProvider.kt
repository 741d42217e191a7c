/*
 * Turns the inline documentation highlighters stored on a file's document into inline
 * documentation items, each covering a highlighter's range and rendering its info's text. Entries
 * whose info is dirty are left out.
 */
package com.jetbrains.rider.editors.inlineDoc

import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.documentation.InlineDocumentation
import com.intellij.platform.backend.documentation.InlineDocumentationProvider
import com.intellij.psi.PsiFile

/** The documentation comments of a file are those the backend's markup marked in its document. */
class RiderInlineDocumentationProvider : InlineDocumentationProvider {
  override fun inlineDocumentationItems(file: PsiFile?): Collection<InlineDocumentation> {
    // A null file, or a file with no document, gives no items.
    val document = file?.viewProvider?.document ?: return emptyList()
    // A missing collection counts as empty. Dropping dirty entries means a document whose entries
    // are all dirty also gives an empty list.
    return document.inlineDocHighlighters.orEmpty().filter { !it.second.isDirty }.map { (range, info) ->
      object : InlineDocumentation {
        override val documentationRange: TextRange = range
        override fun renderText(): String = info.textToRender
      }
    }
  }
}
