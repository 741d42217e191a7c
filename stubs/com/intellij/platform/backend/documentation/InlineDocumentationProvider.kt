// Stand-in for the host platform's inline documentation: the documentation comments of a file, each with its range and
// the text it renders to, found by the registered providers (extension point com.intellij.platform.backend.documentation.inlineDocumentationProvider).
package com.intellij.platform.backend.documentation

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

interface InlineDocumentation {
  val documentationRange: TextRange

  fun renderText(): String?
}

interface InlineDocumentationProvider {
  fun inlineDocumentationItems(file: PsiFile?): Collection<InlineDocumentation>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<InlineDocumentationProvider>("com.intellij.platform.backend.documentation.inlineDocumentationProvider")
  }
}
