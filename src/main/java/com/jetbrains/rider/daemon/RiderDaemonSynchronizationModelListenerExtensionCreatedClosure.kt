/*
 * Waits until the frontend has caught up before a highlighter-processing request completes. It
 * first awaits pending speculative requests, then waits for the markup contributors of the given
 * document and of the given editor to report flushed. It is a suspend function value bound to one
 * client project session, whose app session supplies the executor and document host.
 */
package com.jetbrains.rider.daemon

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rider.model.EnsureHighlightersAreProcessedArgs
import kotlinx.coroutines.flow.first

internal class RiderDaemonSynchronizationModelListenerExtensionCreatedClosure(
    private val session: ClientProjectSession
) : suspend (Lifetime, EnsureHighlightersAreProcessedArgs) -> Unit {
    override suspend fun invoke(lf: Lifetime, args: EnsureHighlightersAreProcessedArgs) {
        val appSession = session.appSession
        FrontendAsyncRequestExecutor.getInstance(appSession).awaitSpeculativeRequests()
        // Wait until the markup of the document, then of the editor, has been flushed
        args.documentId?.let { documentId ->
            FrontendDocumentHost.getInstance(appSession).getSynchronizer(documentId)?.let { documentSynchronizer ->
                FrontendMarkupHost.getMarkupContributor(session.project, documentSynchronizer.document)?.isFlushedFlow()
                    ?.first { it }
            }
        }
        // A null id, editor or contributor skips that wait instead of failing, while first { it }
        // suspends until the flow emits true.
        args.editorId?.toEditorOrNull()?.let { editor ->
            FrontendMarkupHost.getMarkupContributor(editor)?.isFlushedFlow()?.first { it }
        }
    }
}
