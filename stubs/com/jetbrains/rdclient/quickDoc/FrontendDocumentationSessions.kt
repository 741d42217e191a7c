// Stand-in for the host client's quick documentation sessions: the data of a backend session (kept open by id, or
// lightweight) and the wrapper the documentation target holds until its popup closes.
package com.jetbrains.rdclient.quickDoc

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.LightweightQuickDocSession
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession

/** What a documentation target shows first. */
abstract class FrontendDocumentationSessionData(val project: Project) {
  abstract val initialInfo: QuickDocElementInfo
}

/** A session the backend keeps open under [sessionId]. */
class FrontendDocumentationFullSessionData(project: Project, val sessionId: Int, val session: QuickDocSession) : FrontendDocumentationSessionData(project) {
  override val initialInfo: QuickDocElementInfo get() = session.initialInfo
}

/** Documentation the backend answered one request with. */
class FrontendDocumentationLightweightSessionData(project: Project, val session: LightweightQuickDocSession) : FrontendDocumentationSessionData(project) {
  override val initialInfo: QuickDocElementInfo get() = session.initialInfo
}

/** Holds a session's data while a popup shows it. */
class FrontendDocumentationSessionWrapper(val data: FrontendDocumentationSessionData) : Disposable {
  val initialInfo: QuickDocElementInfo get() = data.initialInfo

  override fun dispose() {}
}
