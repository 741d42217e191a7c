/*
 * Builds the read-only document shown in a quick definition popup for a frontend implementation
 * element, and later positions the popup's editor. createDocument loads the containing file's
 * document, creates a document holding the element's text in the file's language, and registers it
 * as a sandbox whose context is the whole file with two header lines in front. It stores the
 * navigation target, relative to the element start, on the document under a per-instance key.
 * tuneEditorAfterShow reads that key to place the caret and scroll, so it finds a target only on
 * documents this instance created.
 */
package com.jetbrains.rider.editors

import com.intellij.codeInsight.hint.ImplementationViewDocumentFactory
import com.intellij.codeInsight.hint.ImplementationViewElement
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.LanguageTextField
import com.jetbrains.rd.ide.document.createDocumentId
import com.jetbrains.resharper.model.RdTextRange
import com.jetbrains.rd.lang.toRdLanguage
import com.jetbrains.rdclient.showImplementations.FrontendImplementationViewElement
import com.jetbrains.rdclient.util.idea.fromOffset
import com.jetbrains.rider.editors.sandboxes.SandboxManager
import com.jetbrains.rider.model.SandboxInfo

abstract class QuickDefinitionDocumentFactoryBase : ImplementationViewDocumentFactory {

  /**
   * The key is created per factory instance, so only this instance's tuneEditorAfterShow can read
   * the value it stored.
   */
  private val navigationOffset: Key<Int> = Key.create("navigationOffset")

  protected abstract val defaultLanguage: Language

  override fun createDocument(element: ImplementationViewElement): Document? {
    // Other element types, and elements without a file or document, produce no popup document.
    if (element !is FrontendImplementationViewElement) return null
    val nativeFile = element.containingFile ?: return null
    val nativeDocument = FileDocumentManager.getInstance().getDocument(nativeFile) ?: return null
    val sourceCode = nativeDocument.text.trimIndent()
    val elementPsiFile = PsiDocumentManager.getInstance(element.project).getPsiFile(nativeDocument)

    // Without a PSI file, the subclass's default language is used.
    val language = elementPsiFile?.language ?: defaultLanguage

    // Non-rd languages are not supported, so return null
    val rdLang = language.toRdLanguage() ?: return null

    val factory = LanguageTextField.SimpleDocumentCreator()
    val sandboxDocument = factory.createDocument(element.text?.trimIndent(), language, element.project)
    // The popup shows the definition for reading only.
    sandboxDocument.setReadOnly(true)

    val offset = RdTextRange.fromOffset(element.range.startOffset + 52) // to skip the prepended header lines
    val info = SandboxInfo("QuickDefinition", nativeFile.createDocumentId(),
                     "/* ReSharper disable All */\n#pragma warning disable\n" + sourceCode,
                     offset, true, null, listOf(), true, listOf(),
                     rdLang,
                     isFile = true, navigationOffset = null, isDynamic = false, isVirtual = true, questions = listOf())
    SandboxManager.getInstance().markAsSandbox(sandboxDocument, info)

    // Offsets are made relative to the element start and clamped at zero; with start 100 and
    // navigation 130 the caret goes to 30, and a navigation offset of 90 gives 0.
    sandboxDocument.putUserData(navigationOffset, Math.max(0, element.navigationOffset - element.range.startOffset))

    return sandboxDocument
  }

  override fun tuneEditorAfterShow(editor: EditorEx) {
    // Documents without a stored offset skip the caret move but still take focus.
    editor.document.getUserData(navigationOffset)
      ?.let { offset ->
        editor.caretModel.moveToOffset(offset)
        // Scrolling uses the logical position of the same offset, so the caret is visible when the
        // popup opens.
        editor.scrollingModel.scrollTo(editor.offsetToLogicalPosition(offset), ScrollType.MAKE_VISIBLE)
    }

    editor.contentComponent.requestFocus()
  }
}
