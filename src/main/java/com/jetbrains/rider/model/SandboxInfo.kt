package com.jetbrains.rider.model

import com.jetbrains.rd.ide.model.AbstractSandboxInfo
import com.jetbrains.rd.ide.model.CompletionItemType
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.resharper.model.RdTextRange
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print

/**
 * What the backend is told of a sandbox (text shown and analysed in place of a file, such as a diff side or a
 * quick-definition preview): its caption and language, the document whose context it borrows, its text, where
 * the caret starts, whether it is read-only and its errors are shown, and the completion item kinds it hides.
 */
data class SandboxInfo(
  val caption: String,
  val originalDocument: RdDocumentId?,
  val sourceText: String?,
  val initialCaretOffset: RdTextRange?,
  val readOnly: Boolean,
  val breadcrumbsInfo: String?,
  val fragments: List<RdTextRange>,
  val highlightErrors: Boolean,
  val contextDocuments: List<RdDocumentId>,
  val language: RdLanguage,
  val passInsertedFragmentsToSourceFile: Boolean = false,
  val scriptDefinitionId: String? = null,
  val requiresLowCaretLifeSpanPolicy: Boolean = false,
  val requiredDocstringIds: List<String> = emptyList(),
  val isFile: Boolean = false,
  val navigationOffset: Int? = null,
  val isDynamic: Boolean = false,
  val isVirtual: Boolean = false,
  val questions: List<String> = emptyList(),
  val disableCompletion: List<CompletionItemType> = emptyList()
) : AbstractSandboxInfo() {
  override fun print(printer: PrettyPrinter) {
    printer.println("SandboxInfo (")
    printer.indent {
      print("caption = "); caption.print(printer); println()
      print("originalDocument = "); originalDocument.print(printer); println()
      print("language = "); language.print(printer); println()
      print("readOnly = "); readOnly.print(printer); println()
    }
    printer.print(")")
  }
}
