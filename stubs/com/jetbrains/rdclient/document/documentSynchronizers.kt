// Stand-in for the host client's lookup of the synchronizer that keeps a document equal to its protocol model.
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rdclient.client.getFrontendProjectSession
import java.util.concurrent.ConcurrentHashMap

private val SYNCHRONIZERS = Key.create<MutableMap<ClientAppSession, DocumentSynchronizer>>("rdclient.document.synchronizers")

/** The synchronizer of this document for [session], while the document is bound there. */
fun Document.getDocumentSynchronizer(session: ClientAppSession): DocumentSynchronizer? = getUserData(SYNCHRONIZERS)?.get(session)

fun Document.getDocumentSynchronizer(project: Project): DocumentSynchronizer? =
  getDocumentSynchronizer(project.getFrontendProjectSession().appSession)

/** Records [synchronizer] as this document's for [session] until it is removed. */
fun Document.putDocumentSynchronizer(session: ClientAppSession, synchronizer: DocumentSynchronizer?) {
  val map = getUserData(SYNCHRONIZERS) ?: ConcurrentHashMap<ClientAppSession, DocumentSynchronizer>().also { putUserData(SYNCHRONIZERS, it) }
  if (synchronizer == null) map.remove(session) else map[session] = synchronizer
}
