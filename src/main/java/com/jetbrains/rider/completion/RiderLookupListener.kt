package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.services.IdeBackend

/**
 * The project's lookup listener: besides the frontend handling, a shown backend lookup gets the listener that
 * vetoes local insertion of protocol items, focuses on SoftWhenEmpty, and asks the backend for better presentations.
 */
class RiderLookupListener(project: Project) : FrontendLookupListener(project) {
  override fun handleBackendLookupShown(lookup: LookupImpl, backend: IdeBackend) {
    super.handleBackendLookupShown(lookup, backend)
    lookup.addLookupListener(RiderLookupListenerHandleBackendLookupShownClosure(
      lookup, FrontendCompletionHost.getInstance(project), RiderLookupAsyncPresenter.getInstance(project)))
  }

  companion object {
    val logger: Logger = Logger.getInstance(RiderLookupListener::class.java)
  }
}
