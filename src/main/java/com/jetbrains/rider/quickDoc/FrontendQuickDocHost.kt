/*
 * Project service that shows quick documentation for sessions published in the protocol model. It
 * also finds those sessions by id to fetch element info or navigate. MyListener subscribes once
 * the solution extension exists, and onQuickDocSession then handles each added session. When a
 * completion lookup is open, the session id is stored for it. If the session's text control maps
 * to an editor with a PSI file, a popup opens, and its wrapper is disposed when the popup closes.
 * fetchDocInfo and navigate look up element.sessionId in the current solution's map and do nothing
 * when it is absent.
 */
package com.jetbrains.rider.quickDoc

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.lang.documentation.ide.impl.DocumentationManagementHelper
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocHostModel
import com.jetbrains.rd.ide.model.QuickDocNavigationArgs
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.quickDoc.FrontendDocumentationFullSessionData
import com.jetbrains.rdclient.quickDoc.FrontendDocumentationSessionWrapper
import com.jetbrains.rider.projectView.solution

@Service(Service.Level.PROJECT)
class FrontendQuickDocHost(val project: Project) {
    private fun subscribeToSessions(lifetime: Lifetime, model: QuickDocHostModel) {
        // The callback runs for each session present or added later, with a lifetime that ends
        // when that session leaves the map.
        model.quickDocSessions.view(lifetime) { sessionLifetime, sessionId, session ->
            onQuickDocSession(this, sessionLifetime, sessionId, session)
        }
    }

    fun fetchDocInfo(element: QuickDocElementWithUrl): QuickDocElementInfo? {
        val session = findSession(element) ?: return null
        return fetchElementInfo(session, element.url)
    }

    private fun fetchElementInfo(session: QuickDocSession, url: String): QuickDocElementInfo? {
        // Blocks the calling thread until the closure returns, or stops when the current progress
        // is cancelled.
        return runBlockingCancellable(FrontendQuickDocHostFetchDocInfoClosure(session, url))
    }

    fun navigate(element: QuickDocFakeElement, quickDocNavigationArgs: QuickDocNavigationArgs) {
        val session = findSession(element) ?: return
        // A session without a navigate signal makes this a no-op.
        session.navigate?.fire(quickDocNavigationArgs)
    }

    private fun findSession(element: QuickDocFakeElement): QuickDocSession? {
        val solution = project.solution
        return solution.quickDocHostModel.quickDocSessions[element.sessionId]
    }

    class MyListener : SolutionExtListener<QuickDocHostModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: QuickDocHostModel) {
            getInstance(session.project).subscribeToSessions(lifetime, model)
        }
    }

    /**
     * Id of the newest session that started while a lookup was active, or null once that session
     * ends.
     */
    var quickDocSessionIdForLookup: Int? = null

    companion object {
        fun getInstance(project: Project): FrontendQuickDocHost = project.service()

        private fun resetLookupSessionId(quickDocHost: FrontendQuickDocHost) {
            quickDocHost.quickDocSessionIdForLookup = null
        }

        private fun disposeWrapper(wrapper: FrontendDocumentationSessionWrapper) = Disposer.dispose(wrapper)

        private fun onQuickDocSession(
            it: FrontendQuickDocHost,
            sessionLifetime: Lifetime,
            sessionId: Int,
            session: QuickDocSession
        ) {
            val lookupManager = LookupManager.getInstance(it.project)
            val lookup = lookupManager.activeLookup
            // Without an active lookup, the stored id is left as it is.
            if (lookup != null) {
                it.quickDocSessionIdForLookup = sessionId
                // Resets on session end; a newer session may already have overwritten the id,
                // which is then kept.
                sessionLifetime.onTermination {
                    if (it.quickDocSessionIdForLookup == sessionId) resetLookupSessionId(it)
                }
            }
            // Shows nothing when the session has no text control, no editor is found for it, or
            // the document has no PSI file.
            session.textControl?.let { textControl ->
                val control = FrontendTextControlHost.getInstance(it.project).getEditor(textControl)
                control?.document?.let { document ->
                    val psiFile = PsiDocumentManager.getInstance(it.project).getPsiFile(document)
                    if (psiFile != null) {
                        val data = FrontendDocumentationFullSessionData(
                            it.project,
                            sessionId,
                            session
                        )
                        val wrapper = FrontendDocumentationSessionWrapper(data)

                        DocumentationManagementHelper.getInstance(it.project).showQuickDoc(
                            control,
                            RiderDocumentationTarget(wrapper, it.project, psiFile),
                            null) {
                            // Runs when the popup is done, so each wrapper lives exactly as long
                            // as its popup.
                            disposeWrapper(wrapper)
                        }
                    }
                }
            }
        }
    }
}
