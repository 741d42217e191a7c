package com.jetbrains.rider.quickDoc

import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import kotlinx.coroutines.CoroutineScope

/** Asks the backend's session for the documentation of the element [url] names. */
internal class FrontendQuickDocHostFetchDocInfoClosure(
  private val session: QuickDocSession,
  private val url: String
) : suspend (CoroutineScope) -> QuickDocElementInfo? {
  override suspend fun invoke(scope: CoroutineScope): QuickDocElementInfo? = session.getElementInfo.startSuspending(url)
}
