/*
 * Decides whether an editor should be bound as a frontend text control by turning synthetic
 * outsider files into read-only sandboxes. shouldBind returns YES only after the editor has been
 * marked as a sandbox through SandboxManager. Every other outcome is UNSURE. When the outsider
 * file records an original path, the sandbox refers to the original document and carries the
 * editor's text. Otherwise it carries only a language.
 */
package com.jetbrains.rider.editors

import com.intellij.codeInsight.daemon.SyntheticPsiFileSupport
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.util.ThreeState
import com.jetbrains.rd.ide.document.createDocumentId
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.lang.toRdLanguage
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.editors.FrontendTextControlBindingPolicy
import com.jetbrains.rider.editors.sandboxes.SandboxManager
import com.jetbrains.rider.model.SandboxInfo

class DiffTextControlBindingPolicy : FrontendTextControlBindingPolicy {
  override fun shouldBind(editor: Editor): ThreeState {
    // Editors with no project or no PSI file are left undecided rather than refused.
    val project = editor.project ?: return ThreeState.UNSURE
    val psiFile = editor.getPsiFile() ?: return ThreeState.UNSURE

    if (!SyntheticPsiFileSupport.isOutsiderFile(psiFile)) {
      return ThreeState.UNSURE
    }

    val originalFilePath = SyntheticPsiFileSupport.getOriginalFilePath(psiFile.virtualFile)
    // A null original path selects the variant without original context.
    val sandboxInfo = if (originalFilePath != null) {
      createDiffSandboxInfo(originalFilePath, editor.document, project)
    } else {
      createSandboxInfoWithoutOriginal(psiFile)
    }
    // Either builder returns null when the language cannot be resolved, and the diff builder also
    // returns null when the original file is missing, so those editors stay UNSURE and unmarked.
    if (sandboxInfo != null) {
      SandboxManager.getInstance().markAsSandbox(editor, sandboxInfo)
      return ThreeState.YES
    }
    return ThreeState.UNSURE
  }

  private fun createDiffSandboxInfo(
    originalFilePath: String,
    document: Document,
    project: Project
  ): SandboxInfo? {
    // The original path must still resolve in the local file system.
    val originalFile = LocalFileSystem.getInstance().findFileByPath(originalFilePath) ?: return null
    // The language is taken from the original file's type, not from the synthetic file.
    val fileType = originalFile.fileType as? LanguageFileType ?: return null
    val language = toRdLanguage(fileType) ?: return null
    val originalFileDocument = FileDocumentManager.getInstance().getDocument(originalFile)
    // Fall back to a path-based id when the original document is not loaded or has no id
    val originalFileDocumentId = originalFileDocument?.getDocumentId(project)
      ?: createDocumentId(originalFilePath)
    // The editor's current text becomes the read-only source, and the original document id
    // supplies context; no fragments or context documents are passed.
    return SandboxInfo(
      caption = "Vcs Diff",
      originalDocument = originalFileDocumentId,
      sourceText = document.text,
      initialCaretOffset = null,
      readOnly = true,
      breadcrumbsInfo = null,
      fragments = emptyList(),
      highlightErrors = true,
      contextDocuments = emptyList(),
      language = language,
      passInsertedFragmentsToSourceFile = false,
      scriptDefinitionId = null,
      requiresLowCaretLifeSpanPolicy = true,
      requiredDocstringIds = emptyList()
    )
  }

  private fun createSandboxInfoWithoutOriginal(currentPsiFile: PsiFile): SandboxInfo? {
    val fileType = currentPsiFile.fileType as? LanguageFileType ?: return null
    val language = toRdLanguage(fileType) ?: return null
    // With no original, originalDocument and sourceText are both null, so only the language from
    // the current PSI file describes the content.
    return SandboxInfo(
      caption = "Vcs Diff Without Original Context",
      originalDocument = null,
      sourceText = null,
      initialCaretOffset = null,
      readOnly = true,
      breadcrumbsInfo = null,
      fragments = emptyList(),
      highlightErrors = true,
      contextDocuments = emptyList(),
      language = language,
      passInsertedFragmentsToSourceFile = false,
      scriptDefinitionId = null,
      requiresLowCaretLifeSpanPolicy = true,
      requiredDocstringIds = emptyList()
    )
  }

  /**
   * Adapts a file type to the imported Language-based toRdLanguage, and a null result makes both
   * builders return null.
   */
  private fun toRdLanguage(languageFileType: LanguageFileType): RdLanguage? {
    return toRdLanguage(languageFileType.language)
  }
}
