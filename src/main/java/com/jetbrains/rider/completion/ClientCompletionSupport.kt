/*
 * Application service that decides how completion behaves at a file position. Identifier start and
 * part patterns come from the first language helper returning non-null, else an
 * IllegalStateException is thrown. Backend completion is enabled when a
 * ProtocolCompletionContributor for the language at the offset is available there; preemptive
 * completion also needs isPreemptive and no suppression. The file-level check scans every language
 * of the view provider at offset 0 and also accepts the patch engine contributor.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeWithMe.ClientId
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rider.completion.patchEngine.RiderPatchEngineCompletionContributor
import com.jetbrains.rider.editors.startOffset

@RiderOnly
open class ClientCompletionSupport {

  companion object {
    fun getInstance(): ClientCompletionSupport {
      val c = ClientCompletionSupport::class.java
      // A missing service throws with the class name, classloader and current client id instead of
      // returning null.
      return ApplicationManager.getApplication().getService(c)
             ?: throw RuntimeException("Cannot find service ${c.name} (classloader=${c.classLoader}, client=${ClientId.currentOrNull})")
    }
  }

  /**
   * Helpers are looked up per language, with allForLanguageOrAny also including language-agnostic
   * ones.
   */
  private val HELPERS =
    LanguageExtension<ICompletionHelper>(
      "com.intellij.frontend.completion.helper")

  open fun getIdentifierStart(element: PsiElement, offset: Int, document: Document, completionOffset: Int): ElementPattern<Char> {

    // Helper order matters: the first non-null pattern wins.
    for (helper in HELPERS.allForLanguageOrAny(element.language)) {
      val identifierStart = helper.getIdentifierStart(offset, document, element, completionOffset)
      if (identifierStart != null) return identifierStart
    }
    error("no suitable completion helper was found!")
  }

  open fun getIdentifierPart(element: PsiElement, offset: Int, document: Document, completionOffset: Int): ElementPattern<Char> {
    for (helper in HELPERS.allForLanguageOrAny(element.language)) {
      val identifierPart = helper.getIdentifierPart(offset, document, element, completionOffset)
      if (identifierPart != null) return identifierPart
    }
    error("no suitable completion helper was found!")
  }

  /**
   * The default offset is the editor's startOffset, or 0 without an editor; a null editor, project
   * or PSI file yields false.
   */
  open fun backendCompletionEnabled(editor: Editor?, offset: Int = editor?.startOffset ?: 0): Boolean {
    if (editor == null) return false

    val project = editor.project ?: return false
    val document = editor.document
    val file = PsiDocumentManager.getInstance(project).getPsiFile(document) ?: return false
    return backendCompletionEnabled(file, offset)
  }

  /**
   * returns true if frontend knows how to complete this language and it was set to round-trip to backend
   */
  open fun backendCompletionEnabled(file: PsiFile, offset: Int): Boolean {
    // The language is taken at the offset, so multi-language files are judged by the language at
    // that position.
    val language = PsiUtilCore.getLanguageAtOffset(file, offset)
    val completionContributors = CompletionContributor.forLanguage(language)

    return completionContributors
      .any { it is ProtocolCompletionContributor && it.isAvailable(file, offset) }
  }

  open fun preemptiveCompletionEnabled(file: PsiFile, offset: Int): Boolean {
    val language = PsiUtilCore.getLanguageAtOffset(file, offset)
    val completionContributors = CompletionContributor.forLanguage(language)

    // Because of short-circuiting, the suppressor is consulted only when a matching contributor
    // exists.
    return completionContributors
      .any { it is ProtocolCompletionContributor && it.isAvailable(file, offset) && it.isPreemptive }
      && !PreemptiveCompletionSuppressor.shouldSuppressPreemptiveCompletion(file.project)
  }

  open fun backendCompletionEnabledInFile(file: PsiFile): Boolean {
    // Returns true on the first language with an available contributor; availability is always
    // checked at offset 0.
    for (language in file.viewProvider.languages) {
      val completionContributors = CompletionContributor.forLanguage(language)
      if (completionContributors.any {
          it is ProtocolCompletionContributor && it.isAvailable(file, 0) ||
          it is RiderPatchEngineCompletionContributor && it.isAvailable(file, 0) }) return true
    }
    return false
  }
}
