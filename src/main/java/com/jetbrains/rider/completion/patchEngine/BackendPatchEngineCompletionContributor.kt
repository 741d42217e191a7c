package com.jetbrains.rider.completion.patchEngine

import com.intellij.psi.PsiFile
import com.jetbrains.rdclient.document.getDocumentSynchronizer

/**
 * The patch-engine completion in the solution's files: available only where the backend keeps the file's document in
 * sync (it has a synchronizer), so files of no backend language are not bound to the backend for it.
 */
class BackendPatchEngineCompletionContributor : RiderPatchEngineCompletionContributor() {
  override fun isAvailable(file: PsiFile, offset: Int): Boolean =
    file.viewProvider.document?.getDocumentSynchronizer(file.project) != null
}
