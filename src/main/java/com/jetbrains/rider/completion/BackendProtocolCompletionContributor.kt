package com.jetbrains.rider.completion

import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiFile
import com.jetbrains.rdclient.document.getDocumentSynchronizer

/**
 * The backend's completion in the solution's files: a file the backend keeps in sync (its document has a synchronizer)
 * is completed from the backend's completion sessions, preemptively, through [ProtocolCompletionProvider].
 */
class BackendProtocolCompletionContributor : ProtocolCompletionContributor() {
  init {
    extend(null, PlatformPatterns.psiElement(), ProtocolCompletionProvider(this))
  }

  override val isPreemptive: Boolean get() = true

  override fun isAvailable(file: PsiFile, offset: Int): Boolean =
    file.viewProvider.document?.getDocumentSynchronizer(file.project) != null
}
